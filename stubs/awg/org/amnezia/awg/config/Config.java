/*
 * Stand-in for the AmneziaWG library's Config: parses the wg-quick text of one [Interface] and
 * its [Peer] sections, with AmneziaWG's obfuscation fields, and throws on what is malformed.
 */
package org.amnezia.awg.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.amnezia.awg.crypto.Key;

public final class Config {
    private static final Set<String> KEYS = Set.of("privatekey", "publickey");
    private static final Set<String> NUMBERS = Set.of("mtu", "persistentkeepalive", "jc", "jmin", "jmax",
            "s1", "s2", "s3", "s4", "h1", "h2", "h3", "h4", "rekeyaftertime", "rekeytimeout",
            "rejectaftertime", "keepalivetimeout", "maxhandshakeattempts");
    /** Fields that may be left empty: AmneziaWG's optional ones. */
    private static final Set<String> OPTIONAL = Set.of("headerprotectionkey", "rekeyaftertime", "rekeytimeout",
            "rejectaftertime", "keepalivetimeout", "maxhandshakeattempts", "randomtrailers", "disablecookies");
    /**
     * ListenPort is not accepted in [Interface] here, so a config containing it is rejected,
     * unlike the library, which accepts it.
     */
    private static final Set<String> INTERFACE = Set.of("privatekey", "address", "dns", "mtu", "jc", "jmin",
            "jmax", "s1", "s2", "s3", "s4", "h1", "h2", "h3", "h4", "headerprotectionkey", "rekeyaftertime",
            "rekeytimeout", "rejectaftertime", "keepalivetimeout", "maxhandshakeattempts", "randomtrailers",
            "disablecookies");
    private static final Set<String> PEER = Set.of("publickey", "allowedips", "endpoint", "persistentkeepalive");

    private final Map<String, String> iface;
    private final List<Map<String, String>> peers;

    private Config(Map<String, String> iface, List<Map<String, String>> peers) {
        this.iface = iface;
        this.peers = peers;
    }

    /**
     * Throws IllegalArgumentException where the library throws BadConfigException. It keeps only
     * raw strings, so Address, DNS, Endpoint and AllowedIPs are not parsed or checked, while the
     * library rejects malformed ones. The result offers no accessors, while the library's Config
     * exposes its interface and peers.
     */
    public static Config parse(InputStream stream) throws IOException {
        Map<String, String> iface = null;
        List<Map<String, String>> peers = new ArrayList<>();
        Map<String, String> section = null;
        Set<String> allowed = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        for (String raw; (raw = reader.readLine()) != null; ) {
            int hash = raw.indexOf('#');
            String line = (hash < 0 ? raw : raw.substring(0, hash)).trim();
            if (line.isEmpty()) continue;
            if (line.equalsIgnoreCase("[Interface]")) {
                if (iface != null) throw new IllegalArgumentException("Второй раздел [Interface]");
                section = iface = new LinkedHashMap<>();
                allowed = INTERFACE;
            } else if (line.equalsIgnoreCase("[Peer]")) {
                section = new LinkedHashMap<>();
                peers.add(section);
                allowed = PEER;
            } else if (line.startsWith("[")) {
                throw new IllegalArgumentException("Неизвестный раздел " + line);
            } else {
                int eq = line.indexOf('=');
                if (section == null || eq < 0) throw new IllegalArgumentException("Строка вне раздела: " + line);
                String key = line.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(eq + 1).trim();
                if (!allowed.contains(key)) throw new IllegalArgumentException("Неизвестное поле " + key);
                if (section.put(key, value) != null) throw new IllegalArgumentException("Повтор поля " + key);
                if (value.isEmpty() && !OPTIONAL.contains(key)) throw new IllegalArgumentException("Пустое поле " + key);
                if (value.isEmpty()) continue;
                if (KEYS.contains(key)) Key.fromBase64(value);
                if (NUMBERS.contains(key)) {
                    try {
                        if (Long.parseLong(value) < 0) throw new NumberFormatException(value);
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Неверное число в поле " + key + ": " + value, e);
                    }
                }
            }
        }
        if (iface == null || !iface.containsKey("privatekey")) throw new IllegalArgumentException("Нет [Interface] с PrivateKey");
        for (Map<String, String> peer : peers) {
            if (!peer.containsKey("publickey")) throw new IllegalArgumentException("[Peer] без PublicKey");
        }
        return new Config(iface, peers);
    }
}

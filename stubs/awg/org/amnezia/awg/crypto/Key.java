/*
 * Stand-in for the AmneziaWG library's Key: a 32-byte Curve25519 key in Base64.
 */
package org.amnezia.awg.crypto;

import java.util.Base64;

public final class Key {
    public static final int LENGTH = 32;
    private final byte[] bytes;

    Key(byte[] bytes) {
        if (bytes.length != LENGTH) {
            throw new IllegalArgumentException("Key must be " + LENGTH + " bytes, not " + bytes.length);
        }
        this.bytes = bytes.clone();
    }

    /**
     * Malformed input throws IllegalArgumentException here, while the library throws
     * KeyFormatException.
     */
    public static Key fromBase64(String base64) {
        return new Key(Base64.getDecoder().decode(base64.trim()));
    }

    byte[] getBytes() {
        return bytes.clone();
    }

    public String toBase64() {
        return Base64.getEncoder().encodeToString(bytes);
    }
}

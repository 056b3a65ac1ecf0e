/*
 * Stand-in for the AmneziaWG library's KeyPair: an X25519 private key and its public key,
 * computed with Bouncy Castle.
 */
package org.amnezia.awg.crypto;

import java.security.SecureRandom;
import org.bouncycastle.math.ec.rfc7748.X25519;

public final class KeyPair {
    private final Key privateKey;
    private final Key publicKey;

    public KeyPair() {
        this(generatePrivateKey());
    }

    public KeyPair(Key privateKey) {
        this.privateKey = privateKey;
        byte[] pub = new byte[Key.LENGTH];
        X25519.scalarMultBase(privateKey.getBytes(), 0, pub, 0);
        this.publicKey = new Key(pub);
    }

    private static Key generatePrivateKey() {
        byte[] k = new byte[Key.LENGTH];
        X25519.generatePrivateKey(new SecureRandom(), k);
        return new Key(k);
    }

    public Key getPrivateKey() {
        return privateKey;
    }

    public Key getPublicKey() {
        return publicKey;
    }
}

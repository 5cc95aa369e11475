/*
 * Computes SHA-512 or SHA-256 digests and spells them as lower-case hex through one shared helper.
 */
package com.callalin.core.util.NXCrypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes as lower-case hex strings.
 */
public final class NXCrypto {
    private NXCrypto() {
    }

    public static String sha512(byte[] bytes) {
        return hex("SHA-512", bytes);
    }

    /**
     * Null for null input.
     */
    public static String sha256HexString(String text) {
        return text == null ? null : hex("SHA-256", text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(String algorithm, byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(bytes);
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff stops a negative byte from sign-extending, so -1 prints as
                // "ff"; SHA-256 gives 64 characters and SHA-512 gives 128.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Both names are standard Java algorithms, so their absence surfaces as an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}

package com.sysavio.neptune.usermgmt.ejb;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of passwords.
 */
public final class DigestUtil {

    private DigestUtil() {
    }

    /**
     * @param text The text to digest, read as UTF-8.
     * @param algorithm A MessageDigest algorithm, such as "SHA".
     * @return The digest in lower-case hexadecimal.
     */
    public static String Digest(String text, String algorithm) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Unknown digest algorithm: " + algorithm, e);
        }
    }
}

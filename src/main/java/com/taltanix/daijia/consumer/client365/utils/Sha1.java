/*
 * Hashes bytes with SHA-1 and renders the digest as hex text.
 */
package com.taltanix.daijia.consumer.client365.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1 {
    /**
     * The SHA-1 digest of the bytes as lowercase hex (40 characters).
     */
    public String getDigestOfString(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(bytes);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The mask drops sign extension: byte 0xAB (-85) gives high nibble 10 and low
                // nibble 11, written "ab".
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}

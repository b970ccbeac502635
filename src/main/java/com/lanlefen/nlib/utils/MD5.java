/*
 * Hashes a string with MD5 and returns the digest as lowercase hex, throwing only if the platform
 * lacks MD5.
 */
package com.lanlefen.nlib.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    /**
     * MD5 of the UTF-8 bytes as 32 lowercase hex chars; null is hashed as "".
     */
    public static String getMD5Code(String str) {
        if (str == null) str = "";
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The mask undoes sign extension of negative bytes, and forDigit yields lowercase
                // letters. Byte 0xAB (-85) becomes "ab", and the 16 digest bytes give 32 chars.
                sb.append(Character.forDigit((b >> 4) & 0x0f, 16));
                sb.append(Character.forDigit(b & 0x0f, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has MD5
            throw new IllegalStateException(e);
        }
    }
}

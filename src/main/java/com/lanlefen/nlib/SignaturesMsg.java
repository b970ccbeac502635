/*
 * Computes the SHA-1 fingerprint of an app's first signing certificate and renders it as
 * colon-separated upper-case hex.
 */
package com.lanlefen.nlib;

import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignaturesMsg {

    /**
     * SHA-1 of the first signing certificate as upper-case hex pairs joined by ':', e.g.
     * "AB:12:...". null when there is no signature.
     */
    public static String signatureSHA1(Signature[] signatures) {
        if (signatures == null || signatures.length == 0) return null;
        try {
            // Only signatures[0] is hashed, and any further certificates in the array are ignored.
            // SHA-1 gives 20 bytes, so the result has 20 pairs and 19 colons, 59 chars in all.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder(digest.length * 3);
            for (int i = 0; i < digest.length; i++) {
                if (i > 0) sb.append(':');
                // The mask drops the sign extension of the byte shift. Byte 0xAB is -85, >> 4
                // gives -6, and & 0x0f gives 10, which forDigit turns into 'a' and toUpperCase
                // into 'A'.
                sb.append(Character.toUpperCase(Character.forDigit((digest[i] >> 4) & 0x0f, 16)));
                sb.append(Character.toUpperCase(Character.forDigit(digest[i] & 0x0f, 16)));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}

/*
 * Hashes bytes with MD5 and returns 32 lowercase hex characters.
 */
package com.tencent.pandora.srp.util;

import java.security.MessageDigest;

public class SecurityUtil {
    /**
     * Hex MD5 of the bytes.
     */
    public static String encrypt(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            // b & 0xff maps a negative byte into 0–255, so -1 prints as ff.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}

/*
 * Helpers that give a random UUID string and a lowercase hex MD5 digest.
 */
package com.tencent.gcloud.transceivertool.util;

import java.security.MessageDigest;
import java.util.UUID;

public class CosSigUtil {
    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    public static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // The & 0xff makes each byte unsigned so it prints as two hex digits; for example,
                // -1 prints as "ff".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Returns "" when MD5 is not available.
            return "";
        }
    }
}

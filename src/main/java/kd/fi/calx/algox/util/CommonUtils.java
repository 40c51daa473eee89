/*
 * Hashes a string's UTF-8 bytes with SHA-256 and returns the 32-byte digest as standard Base64,
 * which is a 44-character string.
 */
package kd.fi.calx.algox.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class CommonUtils {

    /**
     * UTF-8 字节 SHA-256 摘要的 Base64
     */
    public static String getSHA256Base64Str(String str) {
        try {
            // A null str throws NullPointerException at getBytes.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(str.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this checked exception is rethrown
            // unchecked instead of being declared.
            throw new IllegalStateException(e);
        }
    }
}

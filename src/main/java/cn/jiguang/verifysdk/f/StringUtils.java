/*
 * Hex-encodes the MD5 digest of a string's UTF-8 bytes.
 */
package cn.jiguang.verifysdk.f;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class StringUtils {

    /**
     * Hex MD5 of the text, so a token is kept only as its hash; "" for null or empty.
     */
    public static String hash(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns each byte into 0–255, so it always prints as two hex
                // digits; byte -1 becomes ff and byte 10 becomes 0a.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }
}

/*
 * Turns a string into a lowercase hex MD5 digest after prefixing a fixed salt, plus an extra
 * segment that is added only for non-empty input when useDynamicSalt is set. md5Hex hashes raw
 * bytes and toHex prints each byte as exactly two hex digits.
 */
package tw.org.fennefen.phonereg;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    public static String md5WithSalt(String rawString, boolean useDynamicSalt) {
        // 密碼加鹽功能公式
        String dSalt = "";
        if (useDynamicSalt) {
            if (rawString != null && !rawString.equals("")) {
                dSalt = "?";
            } else {
                dSalt = "";
            }
        }
        // getBytes() uses the platform default charset, so non-ASCII input hashes alike only where
        // that default matches.
        return md5Hex(("SALT_PLACEHOLDER" + dSalt + rawString).getBytes()).toLowerCase();
    }

    public static String md5Hex(byte[] buf) {
        try {
            MessageDigest md;
            md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(buf);
            byte[] digest = md.digest();
            return toHex(digest, "");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static String toHex(byte[] bytes, String sep) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF maps a negative byte such as -1 to 255 ("ff"). Values below 16,
            // such as 10, print as the single digit "a" and get a leading "0".
            int bi = b & 0xFF;
            if (Integer.toHexString(bi).length() == 1) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(bi));
            sb.append(sep);
        }
        return sb.toString();
    }
}

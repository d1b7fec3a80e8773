package so.nice.pro.util;

import so.nice.pro.StringDecoder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests of text, and the names and paths that caches derive from a URL.
 */
public class UrlHashUtil {
    /** MD5 of the UTF-8 text, as 32 lower-case hex digits. */
    public static String md5(String text) {
        try {
            // UTF-8 is fixed so the same URL hashes alike whatever the default charset.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            // & 0xff turns the signed byte into 0-255, and %02x keeps a leading zero, so the
            // result is always 32 digits.
            for (byte b : digest) builder.append(String.format("%02x", b & 0xff));
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5.
            throw new IllegalStateException(e);
        }
    }

    /** A 16-digit name for the URL: the middle of its MD5. */
    public static String shortHash(String url) {
        // These are hex digits 8 to 23 of the 32.
        return md5(url).substring(8, 24);
    }

    /**
     * A relative cache path for the URL, "<sep>xx<sep><md5>" with xx its first two hex digits; the
     * separator is the one WebCodeGetter splits its cache paths at.
     */
    public static String urlToPath(String url) {
        String hash = md5(url);
        String separator = StringDecoder.decode("fA==");
        // The two-digit folder spreads entries over at most 256 folders. A hash starting "3f"
        // lands in separator, "3f", separator, then the full hash.
        return separator + hash.substring(0, 2) + separator + hash;
    }
}

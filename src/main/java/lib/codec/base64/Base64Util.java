package lib.codec.base64;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Standard Base64 of UTF-8 text, without line breaks. decode throws IllegalArgumentException on text
 * that is not Base64.
 */
public class Base64Util {
    /**
     * text must not be null; it is encoded as its UTF-8 bytes.
     */
    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String text) {
        // Bytes that are not valid UTF-8 become replacement characters instead of failing.
        return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
    }
}

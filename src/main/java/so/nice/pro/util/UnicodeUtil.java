/*
 * Two inverse string transforms; unescape finds each escape with a regex and rebuilds the text
 * around the matches.
 */
package so.nice.pro.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes characters outside ASCII as \\uXXXX escapes, and turns such escapes back into characters.
 */
public class UnicodeUtil {
    private static final Pattern ESCAPE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

    public static String escape(String text) {
        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Each UTF-16 unit is escaped on its own, so a character beyond the basic plane
            // becomes two escapes that unescape joins back together.
            if (c < 0x80) builder.append(c);
            else builder.append(String.format("\\u%04x", (int) c));
        }
        return builder.toString();
    }

    public static String unescape(String text) {
        Matcher matcher = ESCAPE.matcher(text);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement keeps a decoded "$" or backslash from being read as a group
            // reference.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(matcher.group(1), 16))));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }
}

package so.nice.pro.util;

/**
 * Cleans a video name before matching or searching: drops HTML tags and invisible characters (the
 * site's private-use marks among them), turns full-width letters, digits and spaces into plain ones
 * and folds runs of white space into one space.
 */
public class TextSanitizer {
    public static String sanitize(String text) {
        if (text == null) return null;
        StringBuilder builder = new StringBuilder(text.length());
        // Tags are removed first, so characters inside a tag are never kept.
        for (char c : text.replaceAll("<[^>]*>", "").toCharArray()) {
            if (c == '\u3000') c = ' ';
            else if (c >= '\uff01' && c <= '\uff5e' && Character.isLetterOrDigit(c)) c = (char) (c - 0xfee0);
            int type = Character.getType(c);
            // Tabs and line breaks are control characters but also white space. They are kept for
            // the fold below.
            if (type == Character.PRIVATE_USE || type == Character.FORMAT || (type == Character.CONTROL && !Character.isWhitespace(c))) continue;
            builder.append(c);
        }
        return builder.toString().replaceAll("\\s+", " ").trim();
    }
}

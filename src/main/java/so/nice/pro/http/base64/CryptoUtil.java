package so.nice.pro.http.base64;

import lib.codec.base64.Base64Util;

/**
 * Hides the fields of subscriptions marked "encrypted": Base64 of the UTF-8 text, written in the
 * app's own alphabet (the one Base64OutputStream writes). decrypt(encrypt(x)) equals x; decrypt
 * throws IllegalArgumentException on text that is not in that form.
 */
public class CryptoUtil {
    private static final String STANDARD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    /**
     * The same 64 characters as STANDARD in another order, so translating one way and back returns
     * the input. + and / keep their positions.
     */
    private static final String ALPHABET = "cdefghabijLMNklvwqrIJKWxyz012mnopXYZstu3456DEOPQRSTUV789ABCFGH+/";

    public static String encrypt(String text) {
        return translate(Base64Util.encode(text), STANDARD, ALPHABET);
    }

    public static String decrypt(String text) {
        return Base64Util.decode(translate(text, ALPHABET, STANDARD));
    }

    private static String translate(String text, String from, String to) {
        StringBuilder builder = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            int index = from.indexOf(c);
            // Characters in neither alphabet, such as '=' padding, pass through unchanged.
            builder.append(index == -1 ? c : to.charAt(index));
        }
        return builder.toString();
    }
}

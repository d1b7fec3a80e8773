package so.nice.pro;

/**
 * Stands for the decoder of the app's hidden string literals. The literals stay as they are written:
 * decode returns its argument unchanged.
 */
public class StringDecoder {
    /**
     * Returns its argument itself, so null stays null.
     */
    public static String decode(String text) {
        return text;
    }
}

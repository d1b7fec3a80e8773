package so.nice.pro.Activity;

import android.graphics.Color;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * StandardControlView parses colours written as hidden literals, which decode returns as they are and
 * Color.parseColor rejects; here any name that is not "#rrggbb"/"#aarrggbb" reads as grey, so the
 * player's jobs can be tested behind them.
 */
@Implements(Color.class)
public class ShadowHiddenColor {
    /**
     * Stands in for Color.parseColor: "#336699" becomes 0xff336699 (alpha added), a nine-character
     * "#aarrggbb" is kept as given, and anything else is grey.
     */
    @Implementation
    protected static int parseColor(String color) {
        if (!color.startsWith("#")) return Color.GRAY;
        // Parsed as a long so eight hex digits with the top bit set fit before the cast to int.
        long value = Long.parseLong(color.substring(1), 16);
        return (int) (color.length() == 7 ? value | 0xff000000L : value);
    }
}

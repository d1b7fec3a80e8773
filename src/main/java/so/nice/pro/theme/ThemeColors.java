/*
 * Lists the selectable themes as rows of four values: a display name, a main color int, a second
 * color int, and both hex codes joined by "--".
 */
package so.nice.pro.theme;

import android.graphics.Color;

public class ThemeColors {
    /**
     * The colors are parsed once, when the class loads. A malformed code would make
     * Color.parseColor throw IllegalArgumentException and fail that load. Readers must cast each
     * entry according to its index (0 to 3).
     */
    public static Object[][] themes = {
            {"默认蓝", Color.parseColor("#00a8f3"), Color.parseColor("#3bc1fc"), "#00a8f3--#3bc1fc"},
            {"水墨黑", Color.parseColor("#454545"), Color.parseColor("#676767"), "#454545--#676767"},
            {"经典橘", Color.parseColor("#ff7f27"), Color.parseColor("#ff9349"), "#ff7f27--#ff9349"},
            {"薄荷绿", Color.parseColor("#10c3a6"), Color.parseColor("#2ad7bb"), "#10c3a6--#2ad7bb"},
            {"柠檬黄", Color.parseColor("#fcc71c"), Color.parseColor("#fbd558"), "#fcc71c--#fbd558"},
            {"珊瑚红", Color.parseColor("#ff5c4d"), Color.parseColor("#fc766a"), "#ff5c4d--#fc766a"},
            {"少女粉", Color.parseColor("#e874e5"), Color.parseColor("#ff9bfc"), "#e874e5--#ff9bfc"},
    };
}

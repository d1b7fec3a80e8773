/*
 * Reports the display's width and height in pixels from the resources' display metrics, read on
 * each call.
 */
package so.nice.pro.util;

import android.content.Context;

public class ScreenSize {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}

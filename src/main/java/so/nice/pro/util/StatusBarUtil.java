package so.nice.pro.util;

import android.content.Context;
import android.content.res.Resources;

public class StatusBarUtil {
    /** The system's status bar height in pixels, 0 when the system names none. */
    public static float getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when no such resource exists.
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // The pixels are not rounded; round them before using as a view size.
        return id == 0 ? 0 : resources.getDimension(id);
    }
}

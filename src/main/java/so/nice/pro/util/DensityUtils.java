package so.nice.pro.util;

import android.content.Context;

public class DensityUtils {
    /** Pixels for the given density-independent pixels, rounded. */
    public static int dpToPx(Context context, float dp) {
        // For example, 8 dp at density 2.75 is 22 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}

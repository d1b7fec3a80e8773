package so.nice.pro.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;

/**
 * Box blur on a worker thread. The settings apply to the next blurAsync: the horizontal and vertical
 * radii in pixels, how many passes are made, and whether the bottom half of the picture is cut off
 * first.
 */
public class FastBlur {
    public static boolean cropBottom = false;
    public static float horizontalRadius = 5f;
    public static float verticalRadius = 5f;
    public static int iterations = 3;

    /** Blurs a copy of the bitmap and sends the handler a Message whose obj is the blurred Drawable. */
    public static void blurAsync(Bitmap bitmap, Handler handler) {
        int width = bitmap.getWidth();
        // Only the top half is kept. max(1, …) keeps a one-pixel-tall bitmap from giving zero
        // rows.
        int height = cropBottom ? Math.max(1, bitmap.getHeight() / 2) : bitmap.getHeight();
        int[] pixels = new int[width * height];
        // The worker only touches this copy, read on the calling thread.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The settings are copied here, so changing them later does not affect a blur already
        // running.
        int h = Math.round(horizontalRadius), v = Math.round(verticalRadius), passes = iterations;
        new Thread(() -> {
            int[] buffer = new int[pixels.length];
            for (int i = 0; i < passes; i++) {
                // Rows are blurred into buffer, then columns back into pixels, so pixels holds the
                // result after every pass.
                boxBlur(pixels, buffer, width, height, h, 1, width);
                boxBlur(buffer, pixels, height, width, v, width, 1);
            }
            Bitmap blurred = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            Message message = handler.obtainMessage();
            message.obj = new BitmapDrawable(Resources.getSystem(), blurred);
            // The message is handled on the handler's own thread.
            handler.sendMessage(message);
        }).start();
    }

    /** Averages each line of length n over 2r+1 neighbours (edges repeated); step walks a line, lineStep the lines. */
    private static void boxBlur(int[] in, int[] out, int n, int lines, int r, int step, int lineStep) {
        // For example, r 5 averages 11 pixels. Each channel sum is divided by size, truncating.
        int size = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int alpha = 0, red = 0, green = 0, blue = 0;
            // This seeds the window for x = 0. Positions before 0 or past n-1 are clamped to the
            // edge pixel.
            for (int k = -r; k <= r; k++) {
                int p = in[base + Math.min(Math.max(k, 0), n - 1) * step];
                // >>> keeps alpha unsigned; with >> an opaque pixel would give a negative sum.
                alpha += p >>> 24; red += (p >> 16) & 0xff; green += (p >> 8) & 0xff; blue += p & 0xff;
            }
            for (int x = 0; x < n; x++) {
                // The value is written first, then the window slides one step: position x+r+1 is
                // added and x-r dropped.
                out[base + x * step] = (alpha / size) << 24 | (red / size) << 16 | (green / size) << 8 | blue / size;
                int add = in[base + Math.min(x + r + 1, n - 1) * step];
                int remove = in[base + Math.max(x - r, 0) * step];
                alpha += (add >>> 24) - (remove >>> 24);
                red += ((add >> 16) & 0xff) - ((remove >> 16) & 0xff);
                green += ((add >> 8) & 0xff) - ((remove >> 8) & 0xff);
                blue += (add & 0xff) - (remove & 0xff);
            }
        }
    }
}

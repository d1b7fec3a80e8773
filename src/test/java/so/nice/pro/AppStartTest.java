/*
 * Drives AppStart without a device under Robolectric, on a fixed 360 by 760 dp xhdpi screen. It
 * opens the theme screen and captures its printed view tree in a byte buffer, then asks for a shot
 * into a temporary PNG. The test checks two things: the printout names every theme, and the
 * decoded PNG holds, for each theme, a pixel near the midpoint of that theme's two colours.
 */
package so.nice.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import so.nice.pro.theme.ThemeColors;

/**
 * Native graphics mode makes drawing and PNG decoding produce real pixels, which the colour checks
 * below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class AppStartTest {
    @Test
    public void startPrintsTheThemeScreenAndShotWritesItsPng() throws Exception {
        AppStart start = new AppStart();
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        // The output stream is set before start, so the first screen's printout goes into the
        // buffer.
        start.setOut(screen);
        start.start("ThemeActivity");
        File png = File.createTempFile("themes", ".png");
        start.step("shot " + png);
        String printed = screen.toString("UTF-8");
        assertTrue(printed, printed.startsWith("== ThemeActivity\n"));
        for (Object[] theme : ThemeColors.themes) {
            assertTrue(printed, printed.contains(" TextView \"" + theme[0] + "\"\n"));
        }
        byte[] bytes = Files.readAllBytes(png.toPath());
        Bitmap shot = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Matching the decor view's width shows the shot covers the whole window rather than one
        // view.
        assertEquals(start.top().getWindow().getDecorView().getWidth(), shot.getWidth());
        int[] pixels = new int[shot.getWidth() * shot.getHeight()];
        shot.getPixels(pixels, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
        for (Object[] theme : ThemeColors.themes) {
            // each theme's colour bar is drawn, its middle about halfway between its two colours
            assertTrue((String) theme[0], Arrays.stream(pixels).anyMatch(p -> near(p, (int) theme[1], (int) theme[2])));
        }
    }

    /**
     * Checks the low three bytes of pixel (shifts 0, 8 and 16; alpha is ignored) against the
     * integer midpoint of from and to, allowing 6 either way. Example: red bytes 0xFF and 0x00
     * give a mid of 127, so red values from 121 to 133 pass.
     */
    private static boolean near(int pixel, int from, int to) {
        for (int shift = 0; shift <= 16; shift += 8) {
            int mid = (((from >> shift) & 0xff) + ((to >> shift) & 0xff)) / 2;
            if (Math.abs(((pixel >> shift) & 0xff) - mid) > 6) {
                return false;
            }
        }
        return true;
    }
}

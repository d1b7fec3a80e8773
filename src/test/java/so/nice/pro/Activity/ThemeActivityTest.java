/*
 * Robolectric tests for the theme picker screen. Each row of the theme layout stands for one theme
 * index, and the chosen index is stored as "theme" in the "themeSetting" preferences. One case
 * picks a theme and resets it through the action-bar dialog. The other changes the preference
 * behind the screen's back and triggers a pull-to-refresh by dragging with real touch events, then
 * draws frames until the refresh runs.
 */
package so.nice.pro.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import so.nice.pro.R;

@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {
    /**
     * JUnit creates a new instance for each test method, so every case gets a freshly set-up
     * activity and its own preferences handle.
     */
    private final ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
    private final SharedPreferences prefs = activity.getSharedPreferences("themeSetting", 0);

    /**
     * Row i is child i of the theme layout; the tests rely on row i standing for theme index i.
     */
    private View row(int i) {
        return ((ViewGroup) activity.findViewById(R.id.activity_theme_layout)).getChildAt(i);
    }

    /**
     * A row counts as chosen when its tick view is visible.
     */
    private boolean ticked(int i) {
        return row(i).findViewById(R.id.item_theme_selected).getVisibility() == View.VISIBLE;
    }

    @Test
    public void chosenThemeIsSavedAndResetRestoresTheDefault() {
        row(3).findViewById(R.id.item_theme_linearlayout_onclick).performClick();
        assertEquals(3, prefs.getInt("theme", 0));
        assertTrue(ticked(3) && !ticked(0));

        // The refresh button asks for confirmation first; the positive button removes the "theme"
        // key instead of writing 0, and the looper must idle before the redraw and toast are seen.
        activity.findViewById(R.id.actionbar_refresh).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("theme"));
        assertTrue(ticked(0) && !ticked(3));
        assertEquals("主题已还原", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullToRefreshRedrawsFromThePrefs() {
        // The value is written after setup, so row 5 can only show as ticked if the refresh reads
        // the preferences again.
        prefs.edit().putInt("theme", 5).commit();
        View swipe = activity.findViewById(R.id.activity_theme_swipe);
        long t = SystemClock.uptimeMillis();
        // The drag starts at y=10 and moves in 20-pixel steps down to 600, far enough past the
        // pull distance for the release to start a refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 600; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        // Real view animations are switched on only for the release, because the refresh callback
        // fires when the spinner's animation ends.
        ShadowView.setUseRealViewAnimations(true);
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
        // the refresh is told when the spinner's view animation ends: draw frames as a display would
        Canvas canvas = new Canvas(Bitmap.createBitmap(swipe.getWidth(), swipe.getHeight(), Bitmap.Config.ARGB_8888));
        // About 62 frames of 16 ms cover one second; each frame advances the looper clock and then
        // stamps the window's drawing time with that clock, so the animation sees time passing
        // when it is drawn.
        for (int ms = 0; ms < 1000; ms += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            ReflectionHelpers.setField(ReflectionHelpers.getField(swipe, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            swipe.draw(canvas);
        }
        // This switch is static, so it is turned back off to keep it from carrying over into other
        // tests.
        ShadowView.setUseRealViewAnimations(false);
        assertTrue(ticked(5) && !ticked(0));
    }
}

/*
 * Robolectric tests of the application's start-up flags, calling onCreate a second time on the
 * same application object to act as a later start of the app.
 */
package so.nice.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import so.nice.pro.Activity.SettingActivity;

@RunWith(RobolectricTestRunner.class)
public class APPAplicationTest {
    @Test
    public void firstLaunchIsTrueOnlyOnTheFirstStart() {
        // Robolectric has already run onCreate once here, so these values describe the very first
        // start.
        APPAplication app = (APPAplication) RuntimeEnvironment.getApplication();
        assertTrue(APPAplication.firstLaunch);
        assertNotNull(APPAplication.userAgent);
        // apkSize must match the length of the installed package file.
        assertEquals(new java.io.File(app.getApplicationInfo().sourceDir).length(), APPAplication.apkSize);
        app.onCreate();
        assertFalse(APPAplication.firstLaunch);
    }

    @Test
    public void testServerComesFromSettings() {
        APPAplication app = (APPAplication) RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the value is stored before onCreate reads it.
        app.getSharedPreferences("setting", 0).edit().putBoolean("testServer", true).commit();
        app.onCreate();
        assertTrue(APPAplication.testServer);
    }

    @Test
    public void aSettingsResetDoesNotMakeTheNextStartAFirstLaunch() {
        APPAplication app = (APPAplication) RuntimeEnvironment.getApplication();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        activity.findViewById(R.id.actionbar_refresh).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the confirmed dialog posted to the main thread before the next start.
        shadowOf(Looper.getMainLooper()).idle();
        app.onCreate();
        // The reset must not bring back the first-launch state.
        assertFalse(APPAplication.firstLaunch);
    }
}

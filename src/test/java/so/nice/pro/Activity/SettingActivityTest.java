/*
 * Opens SettingActivity under Robolectric, finds its rows by numeric view id, and checks both the
 * text each row shows and the values it writes to the "setting" preferences. One test sets values
 * through clicks and the edit dialog, then resets them all through the refresh button; the other
 * checks that the error-log row copies the text of the most recently modified crash log to the
 * clipboard.
 */
package so.nice.pro.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import so.nice.pro.R;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private SettingActivity activity;

    private String state(int row) {
        // Each row is looked up by its numeric id, and its item_setting_state child holds the
        // value it shows.
        return ((TextView) activity.findViewById(row).findViewById(R.id.item_setting_state)).getText().toString();
    }

    /** Types into the edit dialog that a row opened and confirms it. */
    private void answer(String text) {
        // The edit dialog's custom view holds the EditText as its first child, so the text is set
        // there before the positive button is clicked.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowsShowAndChangeSettingsAndRefreshClearsThem() {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("setting", 0);
        // Stored before the activity is built, so the row for id 513 has to show 6 instead of the
        // default.
        prefs.edit().putInt("cacherThreadCount", 6).commit();
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("6", state(513));
        assertEquals("开", state(1025));

        // Row 1025 starts on, and a click turns matchYear false; row 1024 sets useSniffer and then
        // shows 解析.
        activity.findViewById(1025).performClick();
        activity.findViewById(1024).performClick();
        assertFalse(prefs.getBoolean("matchYear", true));
        assertTrue(prefs.getBoolean("useSniffer", false));
        assertEquals("解析", state(1024));

        activity.findViewById(257).performClick();
        assertTrue(prefs.getBoolean("speedMode", false));

        activity.findViewById(513).performClick();
        answer("8");
        // The text from the dialog is stored as an int, and the row's state text shows it.
        assertEquals(8, prefs.getInt("cacherThreadCount", 4));
        assertEquals("8", state(513));

        activity.findViewById(517).performClick();
        answer("/sdcard/video");
        assertEquals("/sdcard/video", prefs.getString("downloadPath", null));
        assertEquals("/sdcard/video", ((TextView) activity.findViewById(517).findViewById(R.id.item_setting_info)).getText().toString());

        activity.findViewById(R.id.actionbar_refresh).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the reset removes the stored keys, so the thread-count row falls back to 4.
        assertFalse(prefs.contains("useSniffer"));
        assertEquals("4", state(513));
    }

    @Test
    public void sendErrorLogCopiesTheNewestLogText() throws IOException {
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        for (int i = 0; i < 3; i++) {
            File log = new File(activity.getExternalFilesDir("log"), "crash-" + i + ".log");
            try (FileWriter writer = new FileWriter(log)) {
                writer.write(i == 1 ? "java.lang.NullPointerException" : "old");
            }
            // The modification times are 0, 3000000 and 2000000 ms, so crash-1 is the newest even
            // though crash-2 is written last; this shows the choice goes by modification time and
            // not by file order.
            log.setLastModified(i == 1 ? 3000000 : 1000000 * i);
        }
        activity.findViewById(774).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("java.lang.NullPointerException", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}

/*
 * Opens SubscribeEditorActivity under Robolectric for the analysisApi section and checks what it
 * writes into customData in the "subscribe" preferences. seed() stores one custom entry, "mine",
 * before each test. For a subscription's own entries, toggling and editing are written as
 * overrides and the refresh button restores the seeded data; in custom mode the same button adds
 * an entry from a template, and a long press deletes one.
 */
package so.nice.pro.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import so.nice.pro.R;

@RunWith(RobolectricTestRunner.class)
public class SubscribeEditorActivityTest {

    private SharedPreferences prefs;

    @Before
    public void seed() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("subscribe", 0);
        // Written before each activity is built; sourceEntriesSwitchEditAndRestore later expects
        // the reset to return exactly this analysisApi object.
        prefs.edit().putString("customData", "{\"targetVersion\":1,\"analysisApi\":{\"mine\":{\"url\":\"u0\"}}}").commit();
    }

    private SubscribeEditorActivity open(boolean isCustom, String code) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubscribeEditorActivity.class)
                .putExtra("name", "订阅A").putExtra("index", "analysisApi").putExtra("code", code).putExtra("isCustom", isCustom);
        return Robolectric.buildActivity(SubscribeEditorActivity.class, intent).setup().get();
    }

    private JSONObject customApi() throws Exception {
        // Reads the stored analysisApi object fresh each time, so every assertion sees what the
        // activity last committed.
        return new JSONObject(prefs.getString("customData", "")).getJSONObject("analysisApi");
    }

    @Test
    public void sourceEntriesSwitchEditAndRestore() throws Exception {
        SubscribeEditorActivity activity = open(false, "{\"a\":{\"url\":\"u1\"},\"b\":{\"url\":\"u2\"}}");
        ListView list = activity.findViewById(R.id.subscribe_edit_list);
        assertEquals(2, list.getAdapter().getCount());

        list.getAdapter().getView(0, null, list).findViewById(R.id.item_subscribe_edit_switch).performClick();
        // Turning off entry a writes usable false into customData, not into the listed code.
        assertFalse(customApi().getJSONObject("a").getBoolean("usable"));

        list.getAdapter().getView(1, null, list).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) edit.findViewById(R.id.dialog_subscribe_editor_text)).setText("{\"url\":\"u9\"}");
        edit.findViewById(R.id.dialog_subscribe_editor_finish).performClick();
        assertEquals("u9", customApi().getJSONObject("b").getString("url"));
        // After entry b is edited the list is expected to be empty.
        assertEquals(0, list.getAdapter().getCount());

        activity.findViewById(R.id.actionbar_refresh).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Confirming the reset puts analysisApi back to the seeded object, and the list shows the
        // two entries again.
        assertEquals("{\"mine\":{\"url\":\"u0\"}}", customApi().toString());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void customEntriesAddFromTemplateAndDelete() throws Exception {
        SubscribeEditorActivity activity = open(true, "{\"mine\":{\"url\":\"u0\"}}");
        activity.findViewById(R.id.actionbar_refresh).performClick();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        TextView text = add.findViewById(R.id.dialog_subscribe_editor_add_text);
        // The add dialog starts from a template, compared after parsing so spacing does not
        // matter.
        assertEquals(new JSONObject(text.getText().toString()).toString(), "{\"usable\":true}");
        ((TextView) add.findViewById(R.id.dialog_subscribe_editor_add_name)).setText("new");
        text.setText("{\"url\":\"u3\",\"usable\":true}");
        add.findViewById(R.id.dialog_subscribe_editor_add_finish).performClick();
        assertEquals("u3", customApi().getJSONObject("new").getString("url"));

        ListView list = activity.findViewById(R.id.subscribe_edit_list);
        list.getAdapter().getView(0, null, list).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Row 0 is the seeded "mine", so deleting it leaves only "new".
        assertEquals("[\"new\"]", customApi().names().toString());
    }
}

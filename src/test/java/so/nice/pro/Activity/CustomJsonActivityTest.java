/*
 * Tests the screen that edits one top-level entry of the stored "customData" JSON: it shows the
 * entry, refuses text that does not parse, and on a good save keeps the other entries and closes.
 */
package so.nice.pro.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import so.nice.pro.R;

@RunWith(RobolectricTestRunner.class)
public class CustomJsonActivityTest {

    @Test
    public void editsAUnitAndRefusesMalformedJson() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("subscribe", 0);
        prefs.edit().putString("customData", "{\"targetVersion\":1,\"searchConfig\":[],\"analysisApi\":{}}").commit();
        // The "index" extra names the key whose value the editor shows, here the empty search
        // list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomJsonActivity.class).putExtra("index", "searchConfig");
        CustomJsonActivity activity = Robolectric.buildActivity(CustomJsonActivity.class, intent).setup().get();
        EditText text = activity.findViewById(R.id.custom_json_text);
        assertEquals("[]", text.getText().toString());

        // The array is left unclosed, so parsing fails.
        text.setText("[{\"configName\":\"a\"");
        activity.findViewById(R.id.custom_json_save).performClick();
        assertEquals("格式异常，请检查！", ShadowToast.getTextOfLatestToast());
        // After the refusal the stored list is still empty.
        assertEquals(0, new JSONObject(prefs.getString("customData", "")).getJSONArray("searchConfig").length());

        text.setText("[{\"configName\":\"a\"}]");
        activity.findViewById(R.id.custom_json_save).performClick();
        JSONObject saved = new JSONObject(prefs.getString("customData", ""));
        assertEquals("a", saved.getJSONArray("searchConfig").getJSONObject(0).getString("configName"));
        // Saving replaces only searchConfig; targetVersion keeps its value of 1.
        assertEquals(1, saved.getInt("targetVersion"));
        // A successful save finishes the screen.
        assertTrue(activity.isFinishing());
    }
}

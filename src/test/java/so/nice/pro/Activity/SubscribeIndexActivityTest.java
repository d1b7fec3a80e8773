/*
 * Robolectric tests for the subscription index screen. Each case first writes a customData JSON
 * into the "subscribe" preferences and starts the activity with customInfo extras and an "info"
 * string. It then runs the main looper and inspects the grid of unit cards. The first case also
 * follows a card click to the editor activity and a long click to the JSON activity. The second
 * case passes an info value that is not JSON.
 */
package so.nice.pro.Activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import so.nice.pro.R;

@RunWith(RobolectricTestRunner.class)
public class SubscribeIndexActivityTest {

    @Test
    public void showsTheUnitsAndOpensTheirEditors() {
        // commit() writes the data synchronously, so it is in place before the activity is built
        // and reads it; besides the metadata fields, the data holds the two units searchConfig and
        // analysisApi.
        RuntimeEnvironment.getApplication().getSharedPreferences("subscribe", 0).edit().putString("customData",
                "{\"targetVersion\":1,\"author\":\"本机\",\"contact\":\"无\",\"message\":\"说明\",\"searchConfig\":[],\"analysisApi\":{\"a\":{}}}").commit();
        // The info extra's unit array lists only analysisApi, so only that card's switch is
        // expected to be on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubscribeIndexActivity.class).putExtra("dataIndex", "customInfo")
                .putExtra("name", "自定义数据").putExtra("url", "customInfo").putExtra("info", "{\"unit\":[\"analysisApi\"]}");
        SubscribeIndexActivity activity = Robolectric.buildActivity(SubscribeIndexActivity.class, intent).setup().get();
        // Work that the activity posts to the main looper during setup runs only when the looper
        // idles, so the grid is checked after this.
        shadowOf(getMainLooper()).idle();
        GridLayout grid = activity.findViewById(R.id.activity_subscribe_index_grid);
        // One card per unit: the searchConfig card comes first (its name and its long-click index
        // show this) and the analysisApi card second.
        assertEquals(2, grid.getChildCount());
        assertEquals("搜索配置", ((TextView) grid.getChildAt(0).findViewById(R.id.item_subscribe_index_name)).getText().toString());
        assertFalse(((SwitchCompat) grid.getChildAt(0).findViewById(R.id.item_subscribe_index_switch)).isChecked());
        assertTrue(((SwitchCompat) grid.getChildAt(1).findViewById(R.id.item_subscribe_index_switch)).isChecked());
        // The detail text is built from the metadata fields of customData, here the author field.
        assertTrue(((TextView) activity.findViewById(R.id.activity_subscribe_index_detail)).getText().toString().contains("订阅作者：本机"));

        // Clicking the analysisApi card starts the editor with that unit's key as "index", its
        // JSON value as "code", and isCustom set.
        grid.getChildAt(1).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubscribeEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("analysisApi", editor.getStringExtra("index"));
        assertEquals("{\"a\":{}}", editor.getStringExtra("code"));
        assertTrue(editor.getBooleanExtra("isCustom", false));

        // A long click starts the raw JSON activity for that card's unit instead of the editor.
        grid.getChildAt(0).performLongClick();
        Intent json = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomJsonActivity.class.getName(), json.getComponent().getClassName());
        assertEquals("searchConfig", json.getStringExtra("index"));
    }

    @Test
    public void infoThatIsNoJsonShowsEveryUnitUnsubscribed() {
        // This data holds only an analysisApi unit and no metadata fields, and the info value "x"
        // cannot be parsed.
        RuntimeEnvironment.getApplication().getSharedPreferences("subscribe", 0).edit().putString("customData", "{\"analysisApi\":{}}").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubscribeIndexActivity.class).putExtra("dataIndex", "customInfo")
                .putExtra("name", "自定义数据").putExtra("url", "customInfo").putExtra("info", "x");
        SubscribeIndexActivity activity = Robolectric.buildActivity(SubscribeIndexActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        GridLayout grid = activity.findViewById(R.id.activity_subscribe_index_grid);
        // Cards are still shown, and with no readable unit list none counts as subscribed.
        assertTrue(grid.getChildCount() > 0);
        assertFalse(((SwitchCompat) grid.getChildAt(0).findViewById(R.id.item_subscribe_index_switch)).isChecked());
    }
}

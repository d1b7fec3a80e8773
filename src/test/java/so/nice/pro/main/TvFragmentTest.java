/*
 * Tests TvFragment and supplies two helpers that the other fragment tests share. subscribe writes
 * a one-unit subscription into the web cache and the preferences, then drops the SubscribeManager
 * singleton so the next use reads them. show hosts a fragment in a bare activity and waits until a
 * chosen parent view holds children. The test feeds one EPG row and one NotEPG entry, checks the
 * rows, the chips and the source and definition texts, and checks the intent a row click starts.
 */
package so.nice.pro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.flexbox.FlexboxLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import so.nice.pro.Activity.PlayerActivity;
import so.nice.pro.R;
import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.data.repo.SubscribeManager;
import so.nice.pro.event.WebCodeGetterTest;

@RunWith(RobolectricTestRunner.class)
public class TvFragmentTest {
    /** Puts a subscription holding one unit in the cache and makes the shared SubscribeManager read it afresh. */
    static void subscribe(Context context, String unit, String json) throws Exception {
        // The unit name becomes the address path, so each unit gets its own cache entry and its
        // own key in subscribeInfo.
        String url = "http://127.0.0.1:1/" + unit;
        // The cached body gives targetVersion 1, a name, and the unit key holding the caller's
        // JSON array.
        WebCodeGetterTest.cache(context, url, "{\"targetVersion\":1,\"name\":\"s\",\"" + unit + "\":" + json + "}");
        // subscribeInfo maps the address to its name and list of units, and customData carries the
        // same targetVersion as the body.
        context.getSharedPreferences(StringDecoder.decode("IBoMGgAXSTIX"), Context.MODE_PRIVATE).edit()
                .putString("subscribeInfo", "{\"" + url + "\":{\"name\":\"s\",\"unit\":[\"" + unit + "\"]}}")
                .putString("customData", "{\"targetVersion\":1}").commit();
        // Nulling the private static instance forces the next SubscribeManager use to build a new
        // manager from the preferences just written; without this, a manager made earlier would
        // keep serving the old list, which the retry test depends on.
        Field instance = SubscribeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Shows the fragment in a bare activity as the home pager does: added, then made visible. */
    static AppCompatActivity show(Fragment fragment, int viewId) throws Exception {
        // setup takes the activity through create, start and resume, so a fragment transaction can
        // be committed at once.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so getView is not null on the next lines.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.setUserVisibleHint(true);
        // Polls up to 100 times at 50 ms each, about five seconds, and idles the main looper each
        // time so UI updates posted from background work are applied. It stops once the parent has
        // a child; on a timeout it still returns, and the caller's asserts fail.
        for (int i = 0; i < 100 && ((android.view.ViewGroup) fragment.getView().findViewById(viewId)).getChildCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void televisionListBecomesRowsAndChipsAndARowOpensThePlayerAsTv() throws Exception {
        // The name and sources keys are decoded at run time and spliced into the JSON as field
        // names.
        String name = StringDecoder.decode("JxkgCA4A"), sources = StringDecoder.decode("JxkiABAR");
        // The Normal entry has two source objects, only the first with tips; the NotEPG entry has
        // just a name.
        subscribe(org.robolectric.RuntimeEnvironment.getApplication(), "televisionList", "[{\"uiType\":\"Normal\",\"" + name + "\":\"CCTV-1\",\"tvLogo\":\"http://127.0.0.1:1/1.png\","
                + "\"epgIndex\":\"cctv1\",\"" + sources + "\":[{\"tvUrlTips\":\"高清\"},{}]},"
                + "{\"uiType\":\"NotEPG\",\"" + name + "\":\"本地台\"}]");
        TvFragment fragment = new TvFragment();
        AppCompatActivity activity = show(fragment, R.id.fragment_tv_linear_layout);
        View root = fragment.getView();
        LinearLayout rows = root.findViewById(R.id.fragment_tv_linear_layout);
        FlexboxLayout chips = root.findViewById(R.id.fragment_tv_flow_layout);
        // Only the Normal entry becomes a row; the NotEPG entry goes to the flexbox as a chip
        // instead.
        assertEquals(1, rows.getChildCount());
        assertEquals("CCTV-1", ((TextView) rows.findViewById(R.id.item_tv_normal_name)).getText().toString());
        // 2 counts the two source objects, and the definition text comes from the first source's
        // tvUrlTips.
        assertEquals("来源：2", ((TextView) rows.findViewById(R.id.item_tv_normal_source_info)).getText().toString());
        assertEquals("清晰度：高清", ((TextView) rows.findViewById(R.id.item_tv_definition_info)).getText().toString());
        assertEquals("本地台", ((TextView) chips.getChildAt(0)).getText().toString());

        rows.findViewById(R.id.item_tv_normal_parent).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // A row marks the intent as TV and passes the channel as JSON, which is why its epgIndex
        // value shows up in the extra.
        assertTrue(intent.getBooleanExtra("isTv", false));
        assertTrue(intent.getStringExtra("json").contains("cctv1"));
    }
}

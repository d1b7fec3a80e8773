package so.nice.pro.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import so.nice.pro.Activity.PresentationActivity;
import so.nice.pro.R;
import so.nice.pro.Widget.note.WebCodeLoader;
import so.nice.pro.event.WebCodeGetterTest;
import so.nice.pro.theme.AppLinks;

@RunWith(RobolectricTestRunner.class)
public class MoreFragmentTest {
    private static String card(String name, String year, int id) {
        return "{\"name\":\"" + name + "\",\"year\":\"" + year + "\",\"url\":\"/teleplay/" + id + ".html\",\"v_picurl\":\"\",\"doctype\":\"3\",\"score\":\"\"}";
    }

    @Test
    public void aListPageBecomesCardsLeavingOutShieldedOnesWithItsFiltersAndACardOpensTheDetailPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(WebCodeLoader.class, "instance", null);
        WebCodeGetterTest.cache(context, AppLinks.getDecodedValue(), "{\"shieldManager\":{\"屏蔽剧\":{\"year\":\"2020\",\"type\":\"剧集\"}}}");
        // an option button's background is a hidden colour literal, so the row holds only its 全部 button
        String state = "{\"search\":{\"searchData\":{\"$params\":{\"type\":\"teleplay\"},\"results\":[" + card("庆余年", "2019", 1) + "," + card("屏蔽剧", "2020", 2)
                + "],\"list\":{\"filter_list\":[{\"option_name\":\"sort\",\"selected\":\"-1\",\"option_list\":[]}]}}}}";
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("<script>window.__INITIAL_STATE__=" + state + ";(function(){})</script>"));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        MoreFragment fragment = new MoreFragment();
        Bundle args = new Bundle();
        args.putString("url", server.url("/list?type=teleplay").toString());
        args.putString("adObject", "{\"tips\":\"公告\",\"url\":\"about:blank\"}"); // HomeFragment puts it under a hidden key
        fragment.setArguments(args);
        AppCompatActivity activity = TvFragmentTest.show(fragment, R.id.fragment_main_recyclerview);
        server.shutdown();

        ViewGroup list = fragment.getView().findViewById(R.id.fragment_main_recyclerview);
        list.scrollBy(0, -10000);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> cards = new ArrayList<>();
        View first = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.video_card_name);
            if (name == null) continue;
            if (first == null) first = list.getChildAt(i);
            cards.add(name.getText() + " " + ((TextView) list.getChildAt(i).findViewById(R.id.video_card_info)).getText());
        }
        assertEquals(List.of("庆余年 未知"), cards);
        ViewGroup filters = list.findViewById(R.id.filtrate_layout);
        assertEquals(View.VISIBLE, filters.getVisibility());
        assertEquals(1, filters.getChildCount());
        assertEquals("全部", ((TextView) filters.findViewById(R.id.tips_button)).getText().toString());

        first.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PresentationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://wapv.sogou.com/teleplay/1.html", intent.getStringExtra("url"));
        assertEquals("庆余年", intent.getStringExtra("title"));
    }
}

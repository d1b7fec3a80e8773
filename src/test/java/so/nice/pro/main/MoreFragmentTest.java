/*
 * Hosts MoreFragment against a local MockWebServer serving list pages whose results sit as JSON in
 * a window.__INITIAL_STATE__ script, then reads the cards and filter row from its list. The config
 * note is seeded in the page cache, so its shieldManager entries decide which cards are hidden.
 * Each test resets the EventBus and WebCodeLoader singletons first so that it starts with a fresh
 * bus and loader.
 */
package so.nice.pro.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import so.nice.pro.Activity.PresentationActivity;
import so.nice.pro.Service.DownloadServiceTest;
import so.nice.pro.R;
import so.nice.pro.Widget.note.WebCodeLoader;
import so.nice.pro.event.WebCodeGetterTest;
import so.nice.pro.theme.AppLinks;

@RunWith(RobolectricTestRunner.class)
public class MoreFragmentTest {
    /**
     * One result entry whose url is the relative detail path /teleplay/<id>.html; its other fields
     * are fixed or empty.
     */
    private static String card(String name, String year, int id) {
        return "{\"name\":\"" + name + "\",\"year\":\"" + year + "\",\"url\":\"/teleplay/" + id + ".html\",\"v_picurl\":\"\",\"doctype\":\"3\",\"score\":\"\"}";
    }

    @Test
    public void aListPageBecomesCardsLeavingOutShieldedOnesWithItsFiltersAndACardOpensTheDetailPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Reflection clears both singletons so this test gets a fresh bus and a loader that
        // rereads the seeded note.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(WebCodeLoader.class, "instance", null);
        // The shield entry names 屏蔽剧 with year 2020 and category 剧集, matching the second card
        // below.
        WebCodeGetterTest.cache(context, AppLinks.getDecodedValue(), "{\"shieldManager\":{\"屏蔽剧\":{\"year\":\"2020\",\"type\":\"剧集\"}}}");
        // an option button's background is a hidden colour literal, so the row holds only its 全部 button
        String state = "{\"search\":{\"searchData\":{\"$params\":{\"type\":\"teleplay\"},\"results\":[" + card("庆余年", "2019", 1) + "," + card("屏蔽剧", "2020", 2)
                + "],\"list\":{\"filter_list\":[{\"option_name\":\"sort\",\"selected\":\"-1\",\"option_list\":[]}]}}}}";
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("<script>window.__INITIAL_STATE__=" + state + ";(function(){})</script>"));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        MoreFragment fragment = new MoreFragment();
        Bundle args = new Bundle();
        // The fragment loads this address; its type matches the page state's $params type.
        args.putString("url", server.url("/list?type=teleplay").toString());
        args.putString("adObject", "{\"tips\":\"公告\",\"url\":\"about:blank\"}"); // HomeFragment puts it under a hidden key
        fragment.setArguments(args);
        AppCompatActivity activity = TvFragmentTest.show(fragment, R.id.fragment_main_recyclerview);
        server.shutdown();

        ViewGroup list = fragment.getView().findViewById(R.id.fragment_main_recyclerview);
        // Scrolling far up puts the list at its top, so the first cards are laid out as children.
        list.scrollBy(0, -10000);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> cards = new ArrayList<>();
        View first = null;
        // Children without a card name, such as the filter row, are skipped; the first card is
        // kept for the click.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.video_card_name);
            if (name == null) continue;
            if (first == null) first = list.getChildAt(i);
            cards.add(name.getText() + " " + ((TextView) list.getChildAt(i).findViewById(R.id.video_card_info)).getText());
        }
        // The shielded 2020 series is left out, which leaves one card.
        assertEquals(List.of("庆余年 未知"), cards);
        ViewGroup filters = list.findViewById(R.id.filtrate_layout);
        assertEquals(View.VISIBLE, filters.getVisibility());
        assertEquals(1, filters.getChildCount());
        assertEquals("全部", ((TextView) filters.findViewById(R.id.tips_button)).getText().toString());

        first.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PresentationActivity.class.getName(), intent.getComponent().getClassName());
        // The relative detail path is resolved against a fixed site host, not the mock server's
        // address.
        assertEquals("https://wapv.sogou.com/teleplay/1.html", intent.getStringExtra("url"));
        assertEquals("庆余年", intent.getStringExtra("title"));
    }

    /**
     * Names of the card children currently laid out in the list.
     */
    private static List<String> cards(ViewGroup list) {
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.video_card_name);
            if (name != null) cards.add(name.getText().toString());
        }
        return cards;
    }

    /**
     * A MoreFragment given only the list address.
     */
    private static MoreFragment fragment(String url) {
        MoreFragment fragment = new MoreFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Test
    public void aCachedPageFollowedByTheRedirectedPageShowsEachCardOnceAndAPullUpAfterAFailedLoadKeepsTheErrorTips() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(WebCodeLoader.class, "instance", null);
        WebCodeGetterTest.cache(context, AppLinks.getDecodedValue(), "{\"shieldManager\":{}}");
        String page = "<script>window.__INITIAL_STATE__={\"search\":{\"searchData\":{\"$params\":{\"type\":\"teleplay\"},\"results\":[" + card("庆余年", "2019", 1)
                + "],\"list\":{\"filter_list\":[]}}}};(function(){})</script>";
        MockWebServer server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // the cached copy is posted first, then the page the network's script points to
        WebCodeGetterTest.cache(context, server.url("/list?type=teleplay").toString(), page);
        // The network first answers with a script redirect to /list2, which then serves the same
        // page.
        server.enqueue(new MockResponse().setBody("<script>window.location.href=\"" + server.url("/list2") + "\";</script>"));
        server.enqueue(new MockResponse().setBody(page));
        MoreFragment fragment = fragment(server.url("/list?type=teleplay").toString());
        TvFragmentTest.show(fragment, R.id.fragment_main_recyclerview);
        // Both network requests have been made once the count reaches 2.
        DownloadServiceTest.waitFor(() -> server.getRequestCount() == 2);
        // Each other thread running app code is joined for up to 10 s, so its results are posted
        // before the looper is idled.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread != Thread.currentThread() && java.util.Arrays.toString(thread.getStackTrace()).contains("so.nice.pro.")) thread.join(10000);
        }
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = fragment.getView().findViewById(R.id.fragment_main_recyclerview);
        list.scrollBy(0, -10000);
        shadowOf(Looper.getMainLooper()).idle();
        // The card that came from the cache and from the redirected page shows only once.
        assertEquals(List.of("庆余年"), cards(list));

        // the page fails, then the user pulls up at the end of the empty list (the config note's failed fetch switched its address)
        ReflectionHelpers.setStaticField(WebCodeLoader.class, "instance", null);
        WebCodeGetterTest.cache(context, AppLinks.getDecodedValue(), "{\"shieldManager\":{}}");
        // The movie list answers 404, so this fragment's load fails.
        server.enqueue(new MockResponse().setResponseCode(404));
        MoreFragment failed = fragment(server.url("/list?type=movie").toString());
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, failed).commitNow();
        failed.setUserVisibleHint(true);
        View tips = failed.getView().findViewById(R.id.fragment_more_error_tips);
        // Waits until the error tips show.
        DownloadServiceTest.waitFor(() -> tips.getVisibility() == View.VISIBLE);
        // With the server gone, any load the pull-up starts fails too.
        server.shutdown();
        View swipe = failed.getView().findViewById(R.id.more_swip_layout);
        long now = SystemClock.uptimeMillis();
        // A press at y 500 moved to y 100 is a 400-pixel upward drag, the pull-up gesture.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 500, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The error tips stay shown after the pull-up.
        assertEquals(View.VISIBLE, tips.getVisibility());
    }
}

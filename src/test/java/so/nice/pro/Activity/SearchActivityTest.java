/*
 * Drives SearchActivity under Robolectric against a local MockWebServer that serves one web-page
 * search site: /web answers with a list of hit anchors, /v/N.html with two episode anchors, and
 * any other path with 404. setUp resets the EventBus and two singletons, caches the config note
 * with one shielded title, and stores a site config whose regexes pull names and urls out of those
 * anchors. Tests either submit a query and wait for the background fetches, or post WebCodeSuccess
 * events built by page(...) onto the bus with a page's source. tearDown waits for the app's
 * threads before the bus is reset again.
 */
package so.nice.pro.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static so.nice.pro.Service.DownloadServiceTest.waitFor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import so.nice.pro.R;
import so.nice.pro.StringDecoder;
import so.nice.pro.Activity.download.EpisodeItem;
import so.nice.pro.Widget.data.repo.SubscribeManager;
import so.nice.pro.Widget.note.WebCodeLoader;
import so.nice.pro.database.HistoryDao;
import so.nice.pro.database.SearchDao;
import so.nice.pro.database.SearchHistoryItem;
import so.nice.pro.event.WebCodeGetterTest;
import so.nice.pro.event.WebCodeSuccess;
import so.nice.pro.main.StarSearchFragment;
import so.nice.pro.theme.AppLinks;

/** The app's config note answers from its cache; the one subscribed site is a page a local server gives. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private ActivityController<SearchActivity> controller;
    private SearchActivity activity;
    /**
     * Number of hit anchors in the /web answer, read on every request, so a test must set it
     * before start(); with the default 1 the only hit is 庆余年, with 12 the last one is 庆余年12.
     */
    private int hits = 1;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Taken per request so every href is an absolute url on this server, which the app
                // then fetches back.
                String base = server.url("/").toString();
                StringBuilder list = new StringBuilder();
                // Anchor i links to v/i.html, and only the first one has no number after its name:
                // with hits = 3 the names are 庆余年, 庆余年2 and 庆余年3.
                for (int i = 1; i <= hits; i++) list.append("<a class=\"n\" href=\"").append(base).append("v/").append(i).append(".html\">庆余年").append(i == 1 ? "" : i).append("</a>");
                if (request.getPath().startsWith("/web")) return new MockResponse().setBody(list.toString());
                // Keeps only the digits of the path: /v/12.html gives "12", so the first episode
                // reads 第012集 and links p/1.m3u8, while the second is always 第02集 at p/2.m3u8.
                String v = request.getPath().replaceAll("\\D", "");
                if (request.getPath().startsWith("/v/")) return new MockResponse().setBody("<a class=\"ep\" href=\"" + base + "p/1.m3u8\">第0" + v + "集</a><a class=\"ep\" href=\"" + base + "p/2.m3u8\">第02集</a>");
                return new MockResponse().setResponseCode(404);
            }
        });
        // Loopback address and port 0, so the server takes any free port; server.url() reports the
        // port it got.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // a fresh bus: one whose main-thread poster lost its message with an earlier test's looper delivers nothing more
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // Cleared together with the bus so this test gets new singleton instances and not ones
        // left from an earlier test.
        ReflectionHelpers.setStaticField(SubscribeManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WebCodeLoader.class, "instance", null);
        // The shield list names 屏蔽剧, which the star test expects to be left out; the first test
        // overwrites this cache with an empty object.
        WebCodeGetterTest.cache(context, AppLinks.getDecodedValue(), "{\"shieldManager\":{\"屏蔽剧\":{\"\":\"2020\",\"type\":\"剧集\"}}}");
        // The {SearchWord} placeholder sits in the query string of /web, and the dispatcher only
        // checks the path prefix, so any word gets the same hit list.
        JSONObject site = new JSONObject().put("configType", "WebPage").put("configName", "奈菲站").put("searchUrl", server.url("/web") + "?wd={SearchWord}")
                .put("searchNameRegex", "<a class=\"n\" href=\"[^\"]*\">(.*?)</a>").put("searchUrlRegex", "<a class=\"n\" href=\"([^\"]*)\">")
                .put("itemNameRegex", "<a class=\"ep\" href=\"[^\"]*\">(.*?)</a>").put("itemUrlRegex", "<a class=\"ep\" href=\"([^\"]*)\">");
        JSONObject data = new JSONObject().put("targetVersion", 1).put("searchConfig", new JSONArray().put(site)).put("searchManager", new JSONObject());
        // Written before any test calls start(), under customData in the preferences file whose
        // name StringDecoder returns.
        context.getSharedPreferences(StringDecoder.decode("IBoMGgAXSTIX"), 0).edit().putString("customData", data.toString()).commit();
    }

    @After
    public void tearDown() throws Exception {
        // controller stays null when a test fails before start().
        if (controller != null) controller.pause().stop().destroy();
        // the app's fetch threads end, and the next test gets a bus without the singletons' main-thread subscribers
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Each thread whose stack mentions the app package is joined for up to 10 s; the
            // current thread is skipped because joining itself would always wait the whole
            // timeout.
            if (thread != Thread.currentThread() && java.util.Arrays.toString(thread.getStackTrace()).contains("so.nice.pro.")) thread.join(10000);
        }
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        server.shutdown();
    }

    private void start() {
        controller = Robolectric.buildActivity(SearchActivity.class).setup();
        activity = controller.get();
    }


    /**
     * Passing true submits the query; idling the main looper then runs whatever the submit posted.
     */
    private void submit(String word) {
        ((SearchView) activity.findViewById(R.id.search_word)).setQuery(word, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * id 0 means each child is itself the TextView; otherwise the text is looked up by that id in
     * each child.
     */
    private List<String> texts(ViewGroup group, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            texts.add(((TextView) (id == 0 ? child : child.findViewById(id))).getText().toString());
        }
        return texts;
    }

    private List<String> history() {
        return texts(activity.findViewById(R.id.search_history_search), R.id.item_history_search_info);
    }

    /**
     * Fragments are in the manager's order; the tests treat index 0 as the star page and index 1
     * as the site list.
     */
    private Fragment page(int i) {
        return activity.getSupportFragmentManager().getFragments().get(i);
    }

    /**
     * Builds the event as if a page load had finished: owner goes in data, the request code
     * selects the handler, the url is the request id and source is the page body.
     */
    public static WebCodeSuccess page(Object owner, int code, String url, String source) {
        WebCodeSuccess success = new WebCodeSuccess();
        success.setData(owner);
        success.setRequestCode(code);
        success.setRequestId(url);
        success.setSource(source);
        return success;
    }

    @Test
    public void aPullAfterTheShieldListFailedStopsTheSpinnerOfBothPages() throws Exception {
        // Replacing the cache with an empty object leaves the config note with no shieldManager,
        // so the search runs without a shield list.
        WebCodeGetterTest.cache(context, AppLinks.getDecodedValue(), "{}");
        start();
        submit("庆余年");
        for (int i = 0; i < 2; i++) {
            SwipeRefreshLayout refresh = page(i).getView().findViewById(R.id.search_swipe_layout);
            refresh.setRefreshing(true);
            // refreshData is private, so it is called by reflection on each page with its spinner
            // forced on; the spinner has to be off afterwards.
            ReflectionHelpers.callInstanceMethod(page(i), "refreshData");
            assertFalse(refresh.isRefreshing());
        }
    }

    @Test
    public void searchWordsAreKeptNewestFirstOnceEachAndCanBeDeletedOrClearedAfterConfirmation() {
        SearchDao dao = new SearchDao(context);
        for (String word : new String[]{"繁花", "狂飙"}) {
            SearchHistoryItem item = new SearchHistoryItem();
            // Ids count up from maxId, so 狂飙 is the newer word and shows first.
            item.setId(dao.maxId() + 1);
            item.setInfo(word);
            dao.add(item);
        }
        start();
        assertEquals(List.of("狂飙", "繁花"), history());

        // Resubmitting a stored word moves it to the front without adding a second row, so the
        // count stays 2.
        submit("繁花");
        ((SearchView) activity.findViewById(R.id.search_word)).setQuery("", false);
        assertEquals(List.of("繁花", "狂飙"), history());
        assertEquals(2, dao.count());

        ((ViewGroup) activity.findViewById(R.id.search_history_search)).getChildAt(1).findViewById(R.id.search_history_delete).performClick();
        assertEquals(List.of("繁花"), history());

        activity.findViewById(R.id.search_remove_all_history).performClick();
        // Clearing all words asks for confirmation first; idling runs the work posted by the
        // positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, dao.count());
        assertEquals(View.GONE, activity.findViewById(R.id.search_history_layout).getVisibility());
    }

    @Test
    public void aSiteHitLoadsItsEpisodesAndAnEpisodeIsRecordedAndOpensThePlayer() throws Exception {
        start();
        submit("庆余年");
        ViewPager pager = activity.findViewById(R.id.search_activity_viewpager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // waitFor is used because the hit list arrives from background fetches, not on the main
        // looper.
        waitFor(() -> activity.getSupportFragmentManager().getFragments().size() == 2);
        pager.setCurrentItem(1);
        ViewGroup list = page(1).getView().findViewById(R.id.fragment_search_recyclerview);
        // The hit row is read at child 1 of the list, so the wait is for more than one child.
        waitFor(() -> list.getChildCount() > 1);
        View row = list.getChildAt(1);
        assertEquals("庆余年", ((TextView) row.findViewById(R.id.item_search_source_name)).getText().toString());
        assertEquals("来源：奈菲站", ((TextView) row.findViewById(R.id.item_search_source_info_a)).getText().toString());

        // A click expands the row and fetches /v/1.html; 第01集 and 第02集 are expected as labels 1
        // and 2.
        row.performClick();
        ViewGroup grid = row.findViewById(R.id.item_search_source_grid);
        waitFor(() -> grid.getChildCount() == 2);
        assertEquals(List.of("1", "2"), texts(grid, R.id.item_label));

        // The second label is the p/2.m3u8 episode, which becomes the url extra of the player
        // intent.
        grid.getChildAt(1).findViewById(R.id.item_label).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("庆余年 2 " + server.url("/p/2.m3u8") + " 奈菲站", intent.getStringExtra("name") + " " + intent.getStringExtra("item") + " "
                + intent.getStringExtra("url") + " " + intent.getStringExtra("source"));
        // The expected Referer is a fixed address, not the local server that served the page.
        assertEquals("https://www.nfmovies.com/", new JSONObject(intent.getStringExtra("header")).getString("Referer"));
        assertEquals("2", new HistoryDao(context).findByName("庆余年").getItem());

        // next episode once the row's grid is collapsed: nothing to find, and the next request is still taken
        row.performClick();
        // Posting twice checks that a second request for the next episode still gets a toast after
        // the first found nothing.
        for (int i = 0; i < 2; i++) {
            EventBus.getDefault().post(new EpisodeItem(intent.getStringExtra("from"), "2", null));
            assertEquals("没有下一集了！", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aRowFarDownTheListShowsItsOwnEpisodes() throws Exception {
        hits = 12;
        start();
        submit("庆余年");
        waitFor(() -> activity.getSupportFragmentManager().getFragments().size() == 2);
        ((ViewPager) activity.findViewById(R.id.search_activity_viewpager)).setCurrentItem(1);
        RecyclerView list = page(1).getView().findViewById(R.id.fragment_search_recyclerview);
        // For 12 hits the adapter is expected to hold 13 items, which puts 庆余年12 at position 12.
        waitFor(() -> list.getAdapter().getItemCount() == 13);
        list.scrollToPosition(12);
        // The view holder only exists after the scroll has been laid out, so the test waits for
        // it.
        waitFor(() -> list.findViewHolderForAdapterPosition(12) != null);
        View row = list.findViewHolderForAdapterPosition(12).itemView;
        assertEquals("庆余年12", ((TextView) row.findViewById(R.id.item_search_source_name)).getText().toString());
        row.performClick();
        ViewGroup grid = row.findViewById(R.id.item_search_source_grid);
        waitFor(() -> grid.getChildCount() == 2);
        // Label 12 comes from 第012集, which shows the grid loaded /v/12.html for this row and not
        // the episodes of the first row.
        assertEquals(List.of("12", "2"), texts(grid, R.id.item_label));
    }

    @Test
    public void hotWordsAndSuggestionsAreReadFromTheirPagesAndALinklessSecondHotWordPageEndsTheLoad() {
        start();
        // Code 0 with a hot-word page url: each anchor's text becomes one item in the hot-search
        // flow.
        EventBus.getDefault().post(page(activity, 0, "https://waptv.sogou.com/frags/search_hot_word.html", "<a href=\"/a\">庆余年</a> <a href=\"/b\">繁花</a>"));
        assertEquals(List.of("庆余年", "繁花"), texts(activity.findViewById(R.id.hot_search), R.id.item_flow_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_hot_search_parent).getVisibility());

        androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe = activity.findViewById(R.id.search_swipe_layout_hot_search);
        swipe.setRefreshing(true);
        // A second hot-word page with no anchors ends the load, which stops the spinner.
        EventBus.getDefault().post(page(activity, 0, "https://wapv.sogou.com/frags/search_hot_word.html", "<p>维护中</p>"));
        assertFalse(swipe.isRefreshing());

        // Code 1 carries suggestions as a JSON array whose second element lists them; the looper
        // is idled so the list gets drawn.
        EventBus.getDefault().post(page(activity, 1, "http://vs.sugg.sogou.com/sugg/ajaj_json.jsp?type=vc&key=x", "[\"庆余\",[\"庆余年\",\"庆余年第二季\"]]"));
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup index = activity.findViewById(R.id.activity_search_index);
        assertEquals(List.of("庆余年", "庆余年第二季"), texts(index, R.id.item_search_index_text));
        // Clicking a suggestion stores it as the newest search word, which listRange(0, 1) reads
        // first.
        index.getChildAt(1).findViewById(R.id.item_search_index_text).performClick();
        assertEquals("庆余年第二季", new SearchDao(context).listRange(0, 1).get(0).getInfo());
    }

    @Test
    public void theStarPageShowsTheStarAndTheirWorksLeavingOutShieldedOnesAndOtherKinds() throws Exception {
        start();
        submit("张三");
        waitFor(() -> activity.getSupportFragmentManager().getFragments().size() == 2);
        StarSearchFragment star = (StarSearchFragment) page(0);
        String film = "{\"name\":\"庆余年\",\"year\":\"2019\",\"tiny_url\":\"/teleplay/1.html\",\"score\":\"\",\"style\":\"古装\",\"director\":\"孙皓\",\"v_picurl\":\"\"}";
        String shielded = "{\"name\":\"屏蔽剧\",\"year\":\"2020\",\"tiny_url\":\"/teleplay/2.html\"}";
        // work is split on ";" and shown joined by a space; the assertions expect 未知 where the
        // place and score fields are blank.
        String state = "{\"search\":{\"pagetype\":\"star\",\"\":{\"detail\":{\"name\":\"张三\",\"work\":\"演员;歌手\",\"birth_place\":\"\"}},"
                + "\"starEntity\":{\"entity\":[{\"doctype\":\"teleplay\",\"\":[" + film + "," + shielded + "]},{\"doctype\":\"music\",\"\":[{\"name\":\"歌\"}]}]}}}";
        // The state JSON sits in a script tag followed by more script, the way a page would carry
        // it.
        EventBus.getDefault().post(page(star, 1122867, "https://waptv.sogou.com/star?query=x", "<script>window.__INITIAL_STATE__=" + state + ";(function(){})</script>"));
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup list = star.getView().findViewById(R.id.fragment_search_recyclerview);
        assertEquals("张三", ((TextView) list.findViewById(R.id.activity_search_star_name)).getText().toString());
        assertEquals(List.of("职业：演员 歌手", "地区：未知"), texts(list.findViewById(R.id.activity_search_star_layout), 0));
        List<String> names = new ArrayList<>();
        // Only rows that have a video name are works; the header rows are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.item_search_video_name);
            if (name != null) names.add(name.getText() + " " + ((TextView) list.getChildAt(i).findViewById(R.id.item_search_video_info_a)).getText());
        }
        // Only 庆余年 is expected: the shielded 屏蔽剧 and the music entry are both left out.
        assertEquals(List.of("庆余年 评分：未知"), names);
    }
}

/*
 * Drives PresentationActivity, the detail page, under Robolectric against a MockWebServer on
 * 127.0.0.1. Its dispatcher serves the detail page, a cover PNG, a searchable web site with an
 * episode page, a list and info API, and a resolve endpoint. Tests shape what is served through
 * the episodes and jiexiFails fields and write subscription configs into shared preferences. They
 * then start the activity and use waitFor until views fill in. setUp resets the SubscribeManager
 * singleton and points the "meitianHost" setting at the server, and tearDown cancels download
 * tasks, unregisters from EventBus, destroys the activity, shuts the server down and drains the
 * main looper.
 */
package so.nice.pro.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static so.nice.pro.Service.DownloadServiceTest.waitFor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Arrays;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import so.nice.pro.R;
import so.nice.pro.Activity.download.EpisodeItem;
import so.nice.pro.Service.DownloadService;
import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.data.repo.SubscribeManager;
import so.nice.pro.database.EnshrineDao;
import so.nice.pro.database.HistoryDao;
import so.nice.pro.http.image.RoundedBitmapDisplayer;

/** The detail page on a page, pictures and subscribed sites that MockWebServer serves on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PresentationActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * pageLoads counts fetches of the detail page, which the refresh checks use. episodes sets how
     * many links the web site's episode page lists, 2 unless a test changes it before start.
     */
    private int pageLoads, episodes = 2;
    /**
     * When set, the resolve endpoint answers 500, so resolving an episode fails.
     */
    private boolean jiexiFails;
    /**
     * Set by onBinder when DownloadService posts its binder; tearDown cancels whatever tasks it
     * holds.
     */
    private DownloadService.DownloadBinder binder;
    private PresentationActivity activity;
    /**
     * Kept so that tearDown can destroy the activity that start() created.
     */
    private ActivityController<PresentationActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Requests are routed by path. Order matters for /jiexi/, where the failure branch has to
        // come first, and any other path gets 404, which a site searching /none relies on.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath(), base = server.url("/").toString();
                if (path.equals("/teleplay/1.html")) {
                    // Counted on each fetch so the refresh tests can tell each reload apart.
                    pageLoads++;
                    return new MockResponse().setBody("<script>window.__INITIAL_STATE__=" + detail() + ";(function(){})();</script>");
                }
                if (path.equals("/cover.png")) return new MockResponse().setBody(new Buffer().write(png()));
                // The search result page has one title link to /v/1.html, which webPage's
                // searchNameRegex and searchUrlRegex match.
                if (path.startsWith("/web")) return new MockResponse().setBody("<a class=\"n\" href=\"" + base + "v/1.html\">庆余年</a>");
                if (path.equals("/v/1.html")) {
                    StringBuilder page = new StringBuilder();
                    // Writes one link per episode from 1 to episodes, pointing to /p/i.html. With
                    // episodes = 90 the grid gets 90 labels.
                    for (int i = 1; i <= episodes; i++) page.append("<a class=\"ep\" href=\"").append(base).append("p/").append(i).append(".html\">第").append(i).append("集</a>");
                    return new MockResponse().setBody(page.toString());
                }
                if (path.contains("type=list")) return new MockResponse().setBody("{\"code\":\"1\",\"list\":[{\"vod_id\":\"7\",\"vod_name\":\"庆余年\",\"type_name\":\"国产剧\",\"vod_pic\":\"p\",\"vod_remarks\":\"全46集\"}]}");
                // The episode list for id 7, with entries separated by '#' and each name separated
                // from its URL by '$': two episodes at /m/1.html and /m/2.html.
                if (path.contains("type=info&ids=7")) return new MockResponse().setBody("{\"code\":\"1\",\"list\":[{\"vod_play_url\":\"第1集$" + base + "m/1.html#第2集$" + base + "m/2.html\"}]}");
                if (path.startsWith("/jiexi/") && jiexiFails) return new MockResponse().setResponseCode(500);
                // Answers /m/2.m3u8 when the encoded path names m/2.html and /m/1.m3u8 otherwise;
                // the batch test checks its second task against this.
                if (path.startsWith("/jiexi/")) return new MockResponse().setBody("{\"code\":\"200\",\"url\":\"" + base + "m/" + (path.contains("m%2F2.html") ? 2 : 1) + ".m3u8\",\"type\":\"m3u8\"}");
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // Clears SubscribeManager's static instance so that each test reads the subscription data
        // it writes, instead of a manager kept from an earlier test.
        Field instance = SubscribeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // commit writes at once, before the activity reads the host.
        app.getSharedPreferences("setting", 0).edit().putString("meitianHost", server.getHostName() + ":" + server.getPort()).commit();
    }

    @Subscribe
    public void onBinder(DownloadService.DownloadBinder binder) {
        // Receives the binder that DownloadService posts. It arrives only while this test object
        // is registered, which happens in the batch test.
        this.binder = binder;
    }

    @After
    public void tearDown() throws Exception {
        // Cancels tasks left by the batch test before the activity is destroyed and the server
        // shuts down.
        if (binder != null) for (DownloadService.DownloadTask task : binder.getTasks()) task.cancel();
        EventBus.getDefault().unregister(this);
        if (controller != null) controller.pause().stop().destroy();
        server.shutdown();
        // leaves no event queued for the main looper: EventBus's main poster would wait on it in later tests
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The page's data: its keys are hidden literals (blank here), so one array serves cast and recommendations. */
    private String detail() {
        try {
            // One object carries both a cast member's fields (image, star, cate, role) and a
            // recommendation's fields (v_picurl, name, url), so a single entry fills the role row
            // and the recommendation row.
            JSONObject person = new JSONObject().put("image", server.url("/cover.png").toString()).put("star", "张若昀").put("cate", "actor").put("role", "范闲")
                    .put("v_picurl", server.url("/cover.png").toString()).put("name", "赘婿").put("", "2021").put("url", "/teleplay/2.html");
            // Nests the array under detail, itemData and the blank key, which is the path the page
            // data takes.
            return new JSONObject().put("detail", new JSONObject().put("itemData", new JSONObject().put("", new JSONArray().put(person)))).toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] png() {
        // An 8x8 solid PNG made at run time gives the cover and blur views a decodable image.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Sites as the custom subscription data that SubscribeManager reads. */
    private void subscribe(JSONObject... configs) throws Exception {
        // Stored as customData with targetVersion 1, the given configs as searchConfig and an
        // empty searchManager.
        JSONObject data = new JSONObject().put("targetVersion", 1).put("searchConfig", new JSONArray(Arrays.asList(configs))).put("searchManager", new JSONObject());
        // The preferences file name is produced by StringDecoder, the same way the app reaches it,
        // and commit writes before start.
        app.getSharedPreferences(StringDecoder.decode("IBoMGgAXSTIX"), 0).edit().putString("customData", data.toString()).commit();
    }

    private JSONObject webPage(String name) throws Exception {
        // A WebPage site: searchUrl carries the {SearchWord} placeholder. The four regexes take a
        // title and its link from the search page, and an episode name and its link from the
        // episode page, matching the HTML the dispatcher serves.
        return new JSONObject().put("configType", "WebPage").put("configName", name).put("searchUrl", server.url("/web") + "?wd={SearchWord}")
                .put("searchNameRegex", "<a class=\"n\" href=\"[^\"]*\">(.*?)</a>").put("searchUrlRegex", "<a class=\"n\" href=\"([^\"]*)\">")
                .put("itemNameRegex", "<a class=\"ep\" href=\"[^\"]*\">(.*?)</a>").put("itemUrlRegex", "<a class=\"ep\" href=\"([^\"]*)\">");
    }

    private void start() {
        // The intent carries the detail page URL, title, cover image and year; the year also forms
        // part of the key for block rules.
        Intent intent = new Intent(app, PresentationActivity.class).putExtra("url", server.url("/teleplay/1.html").toString())
                .putExtra("title", "庆余年").putExtra("src", server.url("/cover.png").toString()).putExtra("year", "2019");
        controller = Robolectric.buildActivity(PresentationActivity.class, intent).setup();
        activity = controller.get();
    }


    private ViewGroup group(int id) {
        return activity.findViewById(id);
    }

    private TextView label(int index) {
        // Returns the label of one grid cell; index 59 is the 60th episode.
        return group(R.id.presentation_grid).getChildAt(index).findViewById(R.id.item_label);
    }

    @Test
    public void pageShowsItsDataAndPullToRefreshLoadsItAgain() throws Exception {
        start();
        ImageView cover = activity.findViewById(R.id.presentation_picture), blur = activity.findViewById(R.id.presentation_blur);
        // Waits for the role row and both images: the blurred backdrop has to be set and the cover
        // drawn as a rounded drawable.
        waitFor(() -> group(R.id.presentation_role_layout).getChildCount() == 1 && blur.getDrawable() != null
                && cover.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
        assertEquals("庆余年", ((TextView) activity.findViewById(R.id.presentation_actionbar_name)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.presentation_intro_text)).getText().toString().startsWith("简介："));
        TextView more = activity.findViewById(R.id.presentation_intro_more);
        // Expanding the intro turns the toggle's text into ︿.
        more.performClick();
        assertEquals("︿", more.getText().toString());
        assertEquals(9, group(R.id.presentation_flag_Layout).getChildCount());
        View role = group(R.id.presentation_role_layout).getChildAt(0);
        assertEquals("范闲", ((TextView) role.findViewById(R.id.item_role_portray)).getText().toString());
        assertEquals("赘婿", ((TextView) group(R.id.presentation_recommend).getChildAt(0).findViewById(R.id.video_card_name)).getText().toString());

        // Clicking a role opens SearchActivity with that actor's name as searchName.
        role.performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("张若昀", search.getStringExtra("searchName"));

        SwipeRefreshLayout refresh = activity.findViewById(R.id.presentation_swipe_layout);
        waitFor(() -> !refresh.isRefreshing());
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true); // the pull's end: its spinner animation calls this listener, and nothing is drawn here
        // The spinner is set first, as a real pull would set it, before the listener is called.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The second load arrives and the flag row is rebuilt to the same nine views, not added
        // to.
        waitFor(() -> pageLoads == 2 && group(R.id.presentation_flag_Layout).getChildCount() == 9);

        // a pull while choosing downloads is turned away, and the page still refreshes after the choice
        waitFor(() -> !refresh.isRefreshing());
        View download = activity.findViewById(R.id.presentation_download_layout);
        // This click enters episode choosing, which turns the pull below away with a toast.
        download.performClick();
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertEquals("完成嗅探选择后重试！", ShadowToast.getTextOfLatestToast());
        assertFalse(refresh.isRefreshing());
        // A second click leaves choosing, and the next pull loads the page a third time.
        download.performClick();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitFor(() -> pageLoads == 3);
    }

    @Test
    public void matchModePlaysAnEpisodeKeepsFavouriteAndJumpsToTheLastPlayed() throws Exception {
        // With 90 episodes the 60th label lies far down the grid, so jumping to it needs a scroll.
        episodes = 90;
        subscribe(webPage("网页站"));
        start();
        waitFor(() -> group(R.id.presentation_grid).getChildCount() == 90);
        assertEquals("网页站", ((TextView) group(R.id.presentation_source_layout).getChildAt(0).findViewById(R.id.item_source_name)).getText().toString());

        // Clicking label 59 plays episode 60; the item extra is the number "60", and playing also
        // records it in history under the title.
        label(59).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(server.url("/p/60.html").toString(), play.getStringExtra("url"));
        assertEquals("60 网页站", play.getStringExtra("item") + " " + play.getStringExtra("source"));
        assertEquals("60", new HistoryDao(app).findByName("庆余年").getItem());

        View favourite = activity.findViewById(R.id.presentation_enshirne_layout);
        // The first click saves the favourite with the current item, and the second removes it.
        favourite.performClick();
        assertEquals("60", new EnshrineDao(app).findByName("庆余年").getItem());
        favourite.performClick();
        assertNull(new EnshrineDao(app).findByName("庆余年"));

        ScrollView scroll = activity.findViewById(R.id.presentation_scroll);
        activity.findViewById(R.id.presentation_jump_last_time).performClick();
        View last = group(R.id.presentation_grid).getChildAt(59);
        // The expected scroll is the grid's top plus the label's top inside the grid.
        int target = group(R.id.presentation_grid).getTop() + last.getTop();
        waitFor(() -> {
            // computeScroll moves the smooth scroll forward, because no frames are drawn here.
            scroll.computeScroll();
            return scroll.getScrollY() == target;
        });
    }

    @Test
    public void sniffModeBuildsTheSourcesFromThePagesOwnData() throws Exception {
        // searchUrl points at /none, which returns 404, so no site finds the title.
        subscribe(webPage("网页站").put("searchUrl", server.url("/none").toString()));
        start();
        // no site has the title: the page switches to its own data
        waitFor(() -> ShadowToast.showedToast("切换为解析嗅探模式"));
        // the data's keys are hidden literals (blank here), so the sites are handed to the parser as the page would hold them
        JSONArray episodes = new JSONArray();
        // Three entries with index 0 to 2, each with its path under the blank key.
        for (int i = 0; i < 3; i++) episodes.put(new JSONObject().put("index", i).put("", "/play/" + i));
        JSONObject site = new JSONObject().put("site", "优酷").put("info", episodes);
        // Nests the site list under blank keys in the same way as the page data.
        activity.parseSources(new JSONObject().put("", new JSONObject().put("", new JSONArray().put(site))));
        waitFor(() -> group(R.id.presentation_grid).getChildCount() == 2);
        assertEquals("优酷", ((TextView) group(R.id.presentation_source_layout).getChildAt(0).findViewById(R.id.item_source_name)).getText().toString());
        assertEquals("1", label(0).getText().toString());
    }

    @Test
    public void batchDownloadAddsTasksUnderNameSourceAndItem() throws Exception {
        // A MeiMei site uses the list and info API on the meitianHost that setUp points at the
        // server.
        subscribe(new JSONObject().put("configType", "MeiMei").put("configName", "美天"));
        // opened over another detail page, which has no batch and leaves the service's reply alone
        ActivityController<PresentationActivity> under = Robolectric.buildActivity(PresentationActivity.class, new Intent(app, PresentationActivity.class)
                .putExtra("url", server.url("/teleplay/1.html").toString()).putExtra("title", "庆余年").putExtra("year", "2019")).setup();
        start();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.presentation_swipe_layout);
        waitFor(() -> group(R.id.presentation_grid).getChildCount() == 2 && !refresh.isRefreshing());
        View download = activity.findViewById(R.id.presentation_download_layout);
        // Enters choosing, picks both episodes, and a second click on download confirms the batch.
        download.performClick();
        label(0).performClick();
        label(1).performClick();
        download.performClick();
        Intent service = shadowOf(app).getNextStartedService();
        // The batch reaches DownloadService as a command number in startId.
        assertEquals(1192227, service.getIntExtra("startId", 0));
        // onStartCommand reads the command under a hidden key (StringDecoder), not "startId": sent under both
        EventBus.getDefault().register(this);
        Robolectric.buildService(DownloadService.class, service.putExtra(StringDecoder.decode("IBsPGxcsRA=="), 1192227)).create().startCommand(0, 1);
        // Once started, the service posts its binder to onBinder, and both chosen episodes become
        // tasks.
        waitFor(() -> binder.getTasks().size() == 2);
        // Task 1 is the second episode, resolved through /jiexi/ to /m/2.m3u8.
        DownloadService.DownloadTask task = binder.getTasks().get(1);
        assertEquals("庆余年 美天 2", task.getName() + " " + task.getSource() + " " + task.getItem());
        assertEquals(server.url("/m/2.m3u8").toString(), task.getUrl());
        // EventBus reports a subscriber that throws as a SubscriberExceptionEvent, and onFailure
        // keeps it; none must have arrived.
        assertNull(failure);
        // tearDown destroys only controller, so the page underneath is destroyed here.
        under.pause().stop().destroy();
    }

    /**
     * Set by onFailure while this test object is registered with EventBus.
     */
    private SubscriberExceptionEvent failure;

    @Subscribe
    public void onFailure(SubscriberExceptionEvent event) {
        failure = event;
    }

    @Test
    public void longPressOnASourceSavesABlockRule() throws Exception {
        subscribe(webPage("网页站"), webPage("影视站"));
        start();
        waitFor(() -> group(R.id.presentation_source_layout).getChildCount() == 2);
        View first = group(R.id.presentation_source_layout).getChildAt(0);
        String name = ((TextView) first.findViewById(R.id.item_source_name)).getText().toString();
        // A long press opens a dialog, and item 0 blocks the source, which leaves one source.
        first.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(1, group(R.id.presentation_source_layout).getChildCount());
        // the prefs key, the unit and the separators are hidden literals: read back through the same ones
        String href = server.url("/teleplay/1.html") + StringDecoder.decode("") + "剧集" + StringDecoder.decode("") + "2019";
        JSONObject saved = new JSONObject(app.getSharedPreferences("subscribe", 0).getString(StringDecoder.decode(""), "{}"));
        // The rule is keyed by the page href joined with the type and the year, and it records the
        // blocked source's name under minus.
        assertEquals(name, saved.getJSONObject(StringDecoder.decode("")).getJSONObject(href).getString("minus"));

        // the last source, now the current one, can be removed too
        group(R.id.presentation_source_layout).getChildAt(0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(0, group(R.id.presentation_source_layout).getChildCount());
    }

    @Test
    public void nextEpisodeIsTriedAgainAfterAFailedResolve() throws Exception {
        subscribe(new JSONObject().put("configType", "MeiMei").put("configName", "美天"));
        start();
        waitFor(() -> group(R.id.presentation_grid).getChildCount() == 2);
        label(0).performClick();
        // Playing resolves the URL first, so the test waits for the player's intent to be started.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // from names this page as the opener, so the EpisodeItem events below are handled by it.
        String from = shadowOf(activity).getNextStartedActivity().getStringExtra("from");
        // an episode that the grid does not list has no next one
        for (int i = 0; i < 2; i++) {
            // The request is posted twice, and each time the same toast must appear.
            EventBus.getDefault().post(new EpisodeItem(from, "9", null));
            assertEquals("没有下一集了！", ShadowToast.getTextOfLatestToast());
        }
        // With resolving failing, the request for the episode after 1 tries to fetch episode 2 and
        // fails with a toast.
        jiexiFails = true;
        int requests = server.getRequestCount();
        EventBus.getDefault().post(new EpisodeItem(from, "1", null));
        waitFor(() -> "获取失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
        // A second request right after the failure must not be refused as a task still running.
        EventBus.getDefault().post(new EpisodeItem(from, "1", null));
        assertNotEquals("任务未完成，请稍后重试！", ShadowToast.getTextOfLatestToast());
        // Both attempts reach the server, so the request count rises by two from the count taken
        // before them.
        waitFor(() -> server.getRequestCount() == requests + 2);
    }
}

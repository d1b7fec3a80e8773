/*
 * Runs VideoSearcher against a local MockWebServer whose dispatcher serves each kind of site by
 * path. WebPage sites get HTML search and episode pages, MacCMS sites get JSON lists, the MeiMei
 * site gets list, info and parse JSON, and there are also an HDWebPage play page and an
 * Analysis360 detail page. Each test writes its site configs as custom subscription data and
 * builds a searcher whose collector counts onReady calls and gathers hits. After waiting for ready
 * to rise, the tests compare the sorted matchKey:title list, drive startSearch and resolvePlayUrl
 * through listeners, and check which paths were requested. setUp clears the SubscribeManager
 * singleton so each test reads its own data, and tearDown releases the searcher.
 */
package so.nice.pro.Widget.callback;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static so.nice.pro.Service.DownloadServiceTest.waitFor;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.FormBody;
import okhttp3.Request;
import org.greenrobot.eventbus.EventBus;
import so.nice.pro.Activity.SearchActivityTest;
import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.api.Kunyu77Item;
import so.nice.pro.Widget.api.Kunyu77Playlist;
import so.nice.pro.Widget.api.Tyun77Parse;
import so.nice.pro.event.WebCodeSuccess;
import so.nice.pro.Widget.data.repo.SubscribeManager;
import so.nice.pro.Widget.e.html.SearchItem;
import so.nice.pro.Widget.match.VideoTask;
import so.nice.pro.Widget.scrape.MengmianItem;
import so.nice.pro.Widget.scrape.MengmianSearch;
import so.nice.pro.Widget.scrape.MengmianConfig;
import so.nice.pro.event.WebCodeGetter;

/** Sites are pages and JSON that a local server gives; the configs reach VideoSearcher as custom subscription data. */
@RunWith(RobolectricTestRunner.class)
public class VideoSearcherTest {
    private final MockWebServer server = new MockWebServer();
    private final String sep = StringDecoder.decode("fA==");
    /**
     * Every requested path, in arrival order. The list is synchronized because server threads add
     * to it while the test thread reads it.
     */
    private final List<String> paths = Collections.synchronizedList(new ArrayList<>());
    private final List<VideoTask> hits = new ArrayList<>();
    /**
     * Counts onReady calls. It is never reset, so a second searcher in the same test must push it
     * past 1.
     */
    private int ready;
    /**
     * The cookie header of the latest request under /play/, so the HDWebPage test can see which
     * cookies the episode fetch sent.
     */
    private String playCookie;
    /**
     * When set, the MeiMei list query answers with code 0 and a message instead of a list, which
     * makes that site fail.
     */
    private boolean meitianDown;
    /**
     * When set, this replaces the MeiMei info answer for id 7, so a test can feed an odd or
     * failing episode list.
     */
    private String info;
    private Activity activity;
    private VideoSearcher searcher;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                paths.add(path);
                String base = server.url("/").toString();
                // Delays its body by 500 ms, so the search can only end after a late answer has
                // come in.
                if (path.startsWith("/slow")) return new MockResponse().setBodyDelay(500, java.util.concurrent.TimeUnit.MILLISECONDS).setBody("<a class=\"n\" href=\"" + base + "v/1.html\">庆余年</a>");
                // Three n-class anchors whose titles all contain the search word; the WebPage
                // regexes take their names and links.
                if (path.startsWith("/web")) return new MockResponse().setBody("<ul><li><a class=\"n\" href=\"" + base + "v/1.html\">庆余年</a></li>"
                        + "<li><a class=\"n\" href=\"" + base + "v/2.html\">庆余年第二季</a></li><li><a class=\"n\" href=\"" + base + "v/3.html\">庆余年之番外</a></li></ul>");
                if (path.startsWith("/v/1.html")) return new MockResponse().setBody("<a class=\"ep\" href=\"http://p/1.m3u8\">第01集</a><a class=\"ep\" href=\"http://p/2.m3u8\">第02集</a>");
                if (path.startsWith("/play/")) {
                    playCookie = request.getHeader("cookie");
                    return new MockResponse().setBody("<div class=\"tab-pane fade in clearfix\"><ul><li><a href=\"" + base + "play/9/1.html\"><span>第01集</span></a></li>"
                            + "<li><a href=\"" + base + "play/9/2.html\"><span>第02集</span></a></li></ul></div>");
                }
                if (path.startsWith("/cms2")) return new MockResponse().setBody("{\"list\":[{\"vod_name\":\"庆余年\",\"vod_play_from\":\"zuidam3u8\",\"vod_play_url\":\"第1集$http://c/1.m3u8\"}]}");
                // The root page has episode names wrapped in b tags and relative hrefs joined by
                // sep; it is used when a WebPage item's keyword is the bare server root.
                if (path.equals("/")) return new MockResponse().setBody("<a class=\"ep\" href=\"" + sep + "p" + sep + "1.m3u8\"><b>第01集</b></a><a class=\"ep\" href=\"" + sep + "p" + sep + "2.m3u8\"><b>第02集</b></a>");
                if (path.startsWith("/s360")) return new MockResponse().setBody("<div><h3><a href=\"" + base + "d/1.html\">庆余年</a></h3></div>");
                // The detail page lists three episodes as anchors holding two spans each, which is
                // the Analysis360 episode layout.
                if (path.startsWith("/d/1.html")) return new MockResponse().setBody("<div>" + series(base, 1) + series(base, 2) + series(base, 3) + "</div>");
                if (path.startsWith("/cms")) return new MockResponse().setBody("{\"list\":[" + vod("庆余年", "2019") + "," + vod("庆余年", "2020") + "," + vod("大庆余年传", "2019") + "]}");
                if (path.contains("type=list") && meitianDown) return new MockResponse().setBody("{\"code\":\"0\",\"msg\":\"维护中\"}");
                if (path.contains("type=list")) return new MockResponse().setBody("{\"code\":\"1\",\"list\":[{\"vod_id\":\"7\",\"vod_name\":\"庆余年\",\"type_name\":\"国产剧\",\"vod_pic\":\"p\",\"vod_remarks\":\"全46集\"}]}");
                if (path.contains("type=info&ids=7") && info != null) return new MockResponse().setBody(info);
                // Parse answers for the MeiMei play links: p/3 gets a failing JSON code, p/4 gets
                // plain text, and further down p/2 gets a JSON url and type.
                if (path.startsWith("/jiexi/4kjiexi.php/?url=http%3A%2F%2Fp%2F3.html")) return new MockResponse().setBody("{\"code\":\"404\",\"msg\":\"解析失败\"}");
                if (path.startsWith("/jiexi/4kjiexi.php/?url=http%3A%2F%2Fp%2F4.html")) return new MockResponse().setBody("维护中");
                if (path.contains("type=info&ids=7")) return new MockResponse().setBody("{\"code\":\"1\",\"list\":[{\"vod_play_url\":\"第1集$http://p/1.html#第2集$http://p/2.html\"}]}");
                if (path.startsWith("/jiexi/4kjiexi.php/?url=http%3A%2F%2Fp%2F2.html")) return new MockResponse().setBody("{\"code\":\"200\",\"url\":\"http://p/2.m3u8\",\"type\":\"m3u8\"}");
                // Any other path, such as /down, gets a 404, and that is how the failing sites
                // fail.
                return new MockResponse().setResponseCode(404);
            }
        });
        // Port 0 picks a free port on loopback, and server.url builds every URL with it.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // Clearing the private static instance by reflection means the next manager is built anew
        // from the data this test writes.
        Field instance = SubscribeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The MeiMei site takes its host from this setting, so its list, info and parse calls come
        // to the mock server.
        activity.getSharedPreferences("setting", 0).edit().putString("meitianHost", server.getHostName() + ":" + server.getPort()).commit();
    }

    @After
    public void tearDown() throws Exception {
        if (searcher != null) searcher.release();
        server.shutdown();
    }

    /**
     * Builds one Analysis360 episode anchor. For example, n = 2 gives href base + e/2.html and the
     * spans 第02集 and 名2.
     */
    private static String series(String base, int n) {
        return "<a href=\"" + base + "e/" + n + ".html\" class=\"single-series js-single-series show\"> <span class=\"zydate\">第0" + n + "集</span> <span class=\"zyname\">名" + n + "</span> </a>";
    }

    /**
     * One MacCMS list entry with two m3u8 episodes. Name and year are parameters so entries can
     * differ, as 庆余年 2019 against 大庆余年传 2019.
     */
    private static String vod(String name, String year) {
        return "{\"vod_name\":\"" + name + "\",\"type_name\":\"国产剧\",\"vod_play_from\":\"m3u8\",\"vod_play_url\":\"第1集$http://c/1.m3u8#第2集$http://c/2.m3u8\",\"vod_year\":\"" + year + "\",\"vod_pic\":\"p\",\"vod_remarks\":\"全46集\"}";
    }

    /**
     * Builds a WebPage config. {SearchWord} in searchUrl takes the encoded title, the search
     * regexes read n-class anchors, and the item regexes read ep-class anchors. For example, path
     * /web is fetched as /web?wd=%E5%BA%86%E4%BD%99%E5%B9%B4 for the test title.
     */
    private JSONObject webPage(String name, String path) throws Exception {
        return new JSONObject().put("configType", "WebPage").put("configName", name).put("searchUrl", server.url(path) + "?wd={SearchWord}")
                .put("searchNameRegex", "<a class=\"n\" href=\"[^\"]*\">(.*?)</a>").put("searchUrlRegex", "<a class=\"n\" href=\"([^\"]*)\">")
                .put("itemNameRegex", "<a class=\"ep\" href=\"[^\"]*\">(.*?)</a>").put("itemUrlRegex", "<a class=\"ep\" href=\"([^\"]*)\">");
    }

    /** Stores the configs as the custom subscription data that SubscribeManager reads. */
    private void subscribe(JSONObject searchManager, JSONObject... configs) throws Exception {
        // targetVersion 1 marks the data as current. searchManager holds per-title settings, such
        // as the sites to hide.
        JSONObject data = new JSONObject().put("targetVersion", 1).put("searchConfig", new JSONArray(java.util.Arrays.asList(configs))).put("searchManager", searchManager);
        activity.getSharedPreferences(StringDecoder.decode("IBoMGgAXSTIX"), 0).edit().putString("customData", data.toString()).commit();
    }

    /**
     * Each searcher reports to this callback: onReady bumps ready, and onItem keeps every hit.
     */
    private ItemCallback collector() {
        return new ItemCallback() {
            public void onReady() { ready++; }
            public void onItem(VideoTask item) { hits.add(item); }
        };
    }


    /**
     * Each hit becomes matchKey:title, and the list is sorted so the assertion does not depend on
     * which site answered first.
     */
    private List<String> keys() {
        List<String> keys = new ArrayList<>();
        for (VideoTask hit : hits) keys.add(hit.getMatchKey() + ":" + hit.getTitle());
        Collections.sort(keys);
        return keys;
    }

    @Test
    public void freeSearchListsEveryHitOfWebPageAndMacCmsSitesAndEndsDespiteFailingSites() throws Exception {
        // Makes the MeiMei site fail its list query.
        meitianDown = true;
        // Five sites: two that work, one whose search gets a 404, one with no search URL, and the
        // failing MeiMei site. The search must still end.
        subscribe(new JSONObject(), webPage("网页站", "/web"), new JSONObject().put("configType", "MacCMS").put("configName", "苹果站")
                .put("searchUrl", server.url("/cms") + "?wd={SearchWord}").put("matchSource", "anySource"), webPage("坏站", "/down"),
                webPage("无址站", "/none").put("searchUrl", null), new JSONObject().put("configType", "MeiMei").put("configName", "美天"));
        searcher = new VideoSearcher(activity, false, collector());
        searcher.setTitle("庆余年");
        waitFor(() -> ready > 0);
        assertEquals(1, ready);
        // Free search keeps every title containing the word: all three web hits, plus both 庆余年
        // entries and 大庆余年传 from the MacCMS list. A site's later hits carry numeric suffixes on
        // its key.
        assertEquals("[网页站1:庆余年第二季, 网页站2:庆余年之番外, 网页站:庆余年, 苹果站2:庆余年, 苹果站3:大庆余年传, 苹果站:庆余年]", keys().toString());
        // The title goes into the {SearchWord} slot URL-encoded as UTF-8.
        assertTrue(paths.contains("/web?wd=%E5%BA%86%E4%BD%99%E5%B9%B4"));
    }

    @Test
    public void matchSearchKeepsOneHitPerSiteAndSkipsHiddenSites() throws Exception {
        // The searchManager key is title@type@year, and its hide value names a site to leave out
        // for that match.
        subscribe(new JSONObject().put("庆余年@剧集@2019", new JSONObject().put("hide", "坏站")), webPage("网页站", "/web"),
                new JSONObject().put("configType", "MacCMS").put("configName", "苹果站").put("searchUrl", server.url("/cms") + "?wd={SearchWord}").put("matchSource", "anySource"),
                webPage("坏站", "/down"));
        // This constructor takes title, type and year and turns matching on. Only one hit per site
        // survives, the one titled exactly 庆余年.
        searcher = new VideoSearcher(activity, "庆余年", "剧集", "2019", true, collector());
        searcher.setTitle("庆余年");
        waitFor(() -> ready > 0);
        assertEquals("[网页站:庆余年, 苹果站:庆余年]", keys().toString());
        // Each hit carries the year it was searched for.
        assertEquals("2019", hits.get(0).getSearchYear());
        // The hidden site is never even fetched.
        for (String path : paths) assertTrue(path, !path.startsWith("/down"));
    }

    @Test
    public void startSearchGivesEpisodesAndResolvePlayUrlGivesThePlayUrl() throws Exception {
        subscribe(new JSONObject(), webPage("网页站2", "/web"), new JSONObject().put("configType", "MeiMei").put("configName", "美天"));
        searcher = new VideoSearcher(activity, false, collector());
        searcher.setTitle("庆余年");
        waitFor(() -> ready > 0);
        List<SearchResult> results = new ArrayList<>();
        ResultListener listener = into(results);
        // Hits are picked by match key because they may arrive in any order.
        VideoTask web = null, mei = null;
        for (VideoTask hit : hits) {
            if (hit.getMatchKey().equals("网页站2")) web = hit;
            if (hit.getMatchKey().equals("美天")) mei = hit;
        }
        searcher.startSearch(web, listener);
        // Episodes come back as a map from episode number to link, in page order.
        waitFor(() -> results.size() == 1);
        searcher.startSearch(mei, listener);
        waitFor(() -> results.size() == 2);
        assertEquals("WebPage 网页站2 {1=http://p/1.m3u8, 2=http://p/2.m3u8}", line(results.get(0)));
        assertEquals("MeiMei 美天 {1=http://p/1.html, 2=http://p/2.html}", line(results.get(1)));

        String[] played = new String[2];
        // For MeiMei, the p/2 link goes to the parse endpoint, whose answer supplies the url as
        // realUrl and the type as resKey.
        searcher.resolvePlayUrl(mei, results.get(1), "http://p/2.html", new ValueListener() {
            public void onValue(String realUrl, Object resKey) { played[0] = realUrl; played[1] = (String) resKey; }
            public void onError(Exception ex) { throw new AssertionError(ex); }
        });
        waitFor(() -> played[0] != null);
        assertEquals("http://p/2.m3u8 m3u8", played[0] + " " + played[1]);
    }

    @Test
    public void searchEndsWhenNoSiteSearchesAndAnHdWebPageSiteFetchesNoSearchPage() throws Exception {
        // A site with no search URL sends no request, yet the search must still end with onReady.
        subscribe(new JSONObject(), webPage("无址站", "/none").put("searchUrl", null));
        searcher = new VideoSearcher(activity, false, collector());
        searcher.setTitle("庆余年");
        waitFor(() -> ready > 0);
        searcher.release();
        // The HDWebPage site's searchUrl points at /down, yet the last assertion shows that path
        // is never requested; the slow site's late hit must still be listed.
        subscribe(new JSONObject(), webPage("慢站", "/slow"), new JSONObject().put("configType", "HDWebPage").put("configName", "蒙面").put("searchUrl", server.url("/down").toString()));
        // getInstance keeps one manager here, so it is told to reload the data just written.
        SubscribeManager.getInstance(activity).reloadWith(false);
        searcher = new VideoSearcher(activity, false, collector());
        searcher.setTitle("庆余年");
        // The check is ready > 1 because ready still holds the first searcher's onReady.
        waitFor(() -> ready > 1);
        assertEquals("[慢站:庆余年]", keys().toString());
        assertTrue(!paths.contains("/down"));
    }

    @Test
    public void failedEpisodeListsAndPlayUrlsReachTheListener() throws Exception {
        subscribe(new JSONObject(), new JSONObject().put("configType", "MeiMei").put("configName", "美天"));
        searcher = new VideoSearcher(activity, false, collector());
        searcher.setTitle("庆余年");
        waitFor(() -> ready > 0);
        List<String> got = new ArrayList<>();
        ResultListener listener = new ResultListener() {
            public void onError(Exception ex) { got.add("error " + ex.getMessage()); }
            public void onResult(SearchResult result) { got.add(line(result)); }
            public void onFinish() { got.add("finish"); }
        };
        // The second episode lacks a name$ prefix, yet the expected line still numbers it 2.
        info = "{\"code\":\"1\",\"list\":[{\"vod_play_url\":\"第1集$http://p/1.html#http://p/2.html\"}]}";
        searcher.startSearch(hits.get(0), listener);
        waitFor(() -> got.size() == 1);
        // Code 0 fails the info fetch, and the listener gets the msg as the error message.
        info = "{\"code\":\"0\",\"msg\":\"维护中\"}";
        searcher.startSearch(hits.get(0), listener);
        waitFor(() -> got.size() == 2);
        ValueListener values = new ValueListener() {
            public void onValue(String realUrl, Object resKey) { got.add(realUrl); }
            public void onError(Exception ex) { got.add("play error"); }
        };
        // The server answers p/3 with a JSON error code and p/4 with plain text, and both end in
        // the value listener's onError.
        SearchResult mei = new SearchResult("MeiMei", "美天", new LinkedHashMap<>(), null);
        searcher.resolvePlayUrl(hits.get(0), mei, "http://p/3.html", values);
        waitFor(() -> got.size() == 3);
        searcher.resolvePlayUrl(hits.get(0), mei, "http://p/4.html", values);
        waitFor(() -> got.size() == 4);

        // The playlist and parse objects are fed page text directly through onGetWebCodeSuccess,
        // with themselves as the event data, so their failure handling runs without a fetch.
        Kunyu77Playlist playlist = new Kunyu77Playlist(searcher, new Kunyu77Item("t", "剧集", null, null, null, "庆余年", "p", "全46集", null, "9"), listener);
        playlist.onGetWebCodeSuccess(source(playlist, "{\"code\":\"0\",\"msg\":\"无此视频\"}"));
        Tyun77Parse parse = new Tyun77Parse(mei, "http://p/5.html", searcher, values);
        parse.onGetWebCodeSuccess(source(parse, "{\"code\":\"404\",\"msg\":\"失败\"}"));
        parse = new Tyun77Parse(mei, "http://p/6.html", searcher, values);
        parse.onGetWebCodeSuccess(source(parse, "维护中"));
        // Idling the main looper lets any callbacks queued on it run before the final check.
        shadowOf(getMainLooper()).idle();
        // Order: the good list, the info error, the two served parse failures, then the playlist's
        // msg and the two direct parse failures.
        assertEquals("[MeiMei 美天 {1=http://p/1.html, 2=http://p/2.html}, error 维护中, play error, play error, error 无此视频, play error, play error]", got.toString());
    }

    @Test
    public void macCmsEntryWithoutYearPictureOrRemarksIsListedAndNoSourceNamedByTheFilterEndsWithFinish() throws Exception {
        // matchSource m3u8 names a source the cms2 entry lacks, since it only offers zuidam3u8, so
        // the episode search yields no result, only finish.
        subscribe(new JSONObject(), new JSONObject().put("configType", "MacCMS").put("configName", "苹果站")
                .put("searchUrl", server.url("/cms2") + "?wd={SearchWord}").put("matchSource", "m3u8"));
        searcher = new VideoSearcher(activity, false, collector());
        searcher.setTitle("庆余年");
        waitFor(() -> ready > 0);
        // The entry has no year, picture or remarks, yet it is still listed.
        assertEquals("[苹果站:庆余年]", keys().toString());
        List<String> got = new ArrayList<>();
        searcher.startSearch(hits.get(0), new ResultListener() {
            public void onError(Exception ex) { got.add("error"); }
            public void onResult(SearchResult result) { got.add(line(result)); }
            public void onFinish() { got.add("finish"); }
        });
        waitFor(() -> !got.isEmpty());
        assertEquals("[finish]", got.toString());
    }

    /**
     * Builds the event a finished fetch carries: data is the fetcher that asked, and source is the
     * page text.
     */
    private static WebCodeSuccess source(Object fetcher, String text) {
        WebCodeSuccess success = new WebCodeSuccess();
        success.setData(fetcher);
        success.setSource(text);
        return success;
    }

    @Test
    public void hdWebPageSearchPostsThePageTokenWithTheLoginCookiesEndsOnceAndListsTaggedEpisodes() throws Exception {
        subscribe(new JSONObject(), new JSONObject().put("configType", "HDWebPage").put("configName", "萌站"));
        // the cookies that the login's WebView saved for the site
        activity.getSharedPreferences("cookies", 0).edit().putString("https://www.mengmiandaxia.com", "sid=1").commit();
        int[] done = new int[1];
        // onDone is counted so the test can show the search ends exactly once.
        searcher = new VideoSearcher(activity, false, collector()) {
            @Override
            public void onDone() { done[0]++; super.onDone(); }
        };
        searcher.setTitle("庆余年");
        waitFor(() -> ready > 0);
        MengmianSearch search = new MengmianSearch((MengmianConfig) searcher.findSite("萌站"), searcher);
        List<Request> sent = new ArrayList<>();
        // Replaces SiteFetchThread's private helper by reflection with a getter that only records
        // requests. Nothing reaches the network, and the test posts the pages itself.
        Field helper = SiteFetchThread.class.getDeclaredField("helper");
        helper.setAccessible(true);
        helper.set(search, new WebCodeGetter(search, activity) {
            @Override
            public void fetchRequestWithData(int reqCode, Request request, Object extra, int delay) { sent.add(request); }
        });
        search.run();
        int doneBefore = done[0];
        // Page 1 carries the hidden _token, and the next request must post it together with the
        // saved cookie.
        EventBus.getDefault().post(SearchActivityTest.page(search, 1, "", "<input type=\"hidden\" name=\"_token\" value=\"tok\">"));
        assertEquals("sid=1", sent.get(0).header("cookie"));
        assertEquals("_token=tok", ((FormBody) sent.get(0).body()).name(0) + "=" + ((FormBody) sent.get(0).body()).value(0));
        // A page 2 with no results ends the search, and onDone must rise by exactly one.
        EventBus.getDefault().post(SearchActivityTest.page(search, 2, "", "<p>无结果</p>"));
        assertEquals(doneBefore + 1, done[0]);
        search.cancelFetch();

        // The episode fetch goes to the mock /play/ page, and the cookie sent there puts
        // recente=%5B%5D before the saved sid=1.
        MengmianItem item = new MengmianItem(null, null, null, null, null, "庆余年", null, null, null, server.url("/play/9/1.html").toString());
        item.setMatchKey("萌站");
        List<SearchResult> results = new ArrayList<>();
        searcher.startSearch(item, into(results));
        waitFor(() -> results.size() == 1);
        assertEquals("recente=%5B%5D; sid=1", playCookie);
        assertEquals("HDWebPage 萌站 {1=" + server.url("/play/9/1.html") + ", 2=" + server.url("/play/9/2.html") + "}", line(results.get(0)));
    }

    @Test
    public void episodeListsKeepEveryAnchorOfALineTitlesInTagsAndLinksUnderAShortKeyword() throws Exception {
        // The Analysis360 search page links to /d/1.html, whose three series anchors become
        // episodes 1 to 3.
        subscribe(new JSONObject(), webPage("网页站", "/web"), new JSONObject().put("configType", "Analysis360").put("configName", "三六").put("searchUrl", server.url("/s360") + "?wd={SearchWord}"));
        searcher = new VideoSearcher(activity, false, collector());
        searcher.setTitle("庆余年");
        waitFor(() -> ready > 0);
        List<SearchResult> results = new ArrayList<>();
        ResultListener listener = into(results);
        for (VideoTask hit : hits) if (hit.getMatchKey().equals("三六")) searcher.startSearch(hit, listener);
        waitFor(() -> results.size() == 1);
        String base = server.url("/").toString();
        assertEquals("Analysis360 三六 {1=" + base + "e/1.html, 2=" + base + "e/2.html, 3=" + base + "e/3.html}", line(results.get(0)));
        // a keyword with no marker after its scheme is the whole base of a marked link
        String root = "http://" + server.getHostName() + ":" + server.getPort();
        SearchItem item = new SearchItem(null, null, null, null, null, "庆余年", null, null, null, root);
        item.setMatchKey("网页站");
        searcher.startSearch(item, listener);
        waitFor(() -> results.size() == 2);
        // Each relative href joined by sep is appended to the root, giving, for example, root +
        // sep + p + sep + 1.m3u8.
        assertEquals("WebPage 网页站 {1=" + root + sep + "p" + sep + "1.m3u8, 2=" + root + sep + "p" + sep + "2.m3u8}", line(results.get(1)));
    }

    /**
     * Any error fails the test at once. onFinish does nothing because the tests wait on the number
     * of results.
     */
    private static ResultListener into(List<SearchResult> results) {
        return new ResultListener() {
            public void onError(Exception ex) { throw new AssertionError(ex); }
            public void onResult(SearchResult result) { results.add(result); }
            public void onFinish() { }
        };
    }

    /**
     * Renders a result as its source type, match key and episode map in insertion order, for
     * example WebPage 网页站2 {1=..., 2=...}.
     */
    private static String line(SearchResult result) {
        LinkedHashMap<String, String> params = result.getParams();
        return result.getSourceType() + " " + result.getMatchKey() + " " + params;
    }
}

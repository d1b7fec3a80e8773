/*
 * Drives PlayerActivity under Robolectric against media served by a MockWebServer on a free port
 * of 127.0.0.1. Each URL is registered with ShadowMediaPlayer as a 600000 ms clip so that the
 * shadow player can prepare and play it. Each test builds the activity from an episode intent and
 * idles the main looper so that posted work runs. It then checks the VideoView, partly by
 * reflection on private BaseVideoView fields, or checks the services, activities, toasts and
 * dialogs that clicks produce. setUp starts the server and reports an active Wi-Fi network,
 * tearDown shuts the server down, and tests that wait on background work poll with short sleeps
 * and looper idles up to a bounded count.
 */
package so.nice.pro.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import com.duma.ld.mylibrary.SwitchView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import so.nice.pro.APPAplication;
import so.nice.pro.R;
import so.nice.pro.Activity.download.EpisodeItem;
import so.nice.pro.Activity.download.GridItem;
import so.nice.pro.Service.DownloadService;
import so.nice.pro.event.WebCodeSuccess;
import so.nice.pro.m3u8.M3u8ServerTest;
import so.nice.pro.Widget.DKVideoPlayer.DKPlayerFactory;
import so.nice.pro.Widget.Dlna.ui.UpnPActivity;
import so.nice.pro.database.PlayerDao;
import so.nice.pro.database.SkipDao;
import so.nice.pro.database.SkipItem;
import xyz.doikki.videoplayer.player.VideoView;

/**
 * The player's jobs, on media that MockWebServer serves on 127.0.0.1 and that the host's MediaPlayer
 * is told about.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSpeedMediaPlayer.class, ShadowHiddenColor.class})
public class PlayerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    // JUnit makes a fresh test instance for each test, so each test gets its own server, which
    // setUp starts and tearDown shuts down.
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // A connected Wi-Fi network is reported, so the player shows no mobile-data warning unless
        // a test replaces it, as aTvChannelOnMobileDataAsksFirst does.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    // Returns the server URL for path and registers it with ShadowMediaPlayer as a 600000 ms
    // source with a preparation delay of 0. Without this the shadow player has no info for the
    // data source, and the server itself never has to answer.
    private String media(String path) {
        String url = server.url(path).toString();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
        return url;
    }

    // Builds the extras PlayerActivity reads for one episode, with an empty header. playType
    // chooses the path: "mp4" plays directly, and "unknown" opens the sniffer, as
    // anUnknownPlayTypeStartsTheSniffer shows.
    private Intent episode(String url, String playType) {
        return new Intent(app, PlayerActivity.class).putExtra("name", "山海").putExtra("item", "第1集")
                .putExtra("url", url).putExtra("source", "站点").putExtra("playType", playType).putExtra("header", "");
    }

    private PlayerActivity start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, and the idle then
        // runs the player's posted prepare and start callbacks so that the VideoView reaches its
        // playing state.
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void playsTheEpisodeWithSettingsSkipTimeAndSavedPosition() throws Exception {
        // These settings are stored before launch: speed 1.5 and scale "4:3". The assertions below
        // read them back as speed 1.5 and screen scale type 2.
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
                .putFloat("playerSpeed", 1.5f).putString("playerScale", "4:3").apply();
        // A skip row under a different name, so the player has to match skips by the show's name
        // and not take whatever row exists.
        SkipItem otherShow = new SkipItem();
        otherShow.setId(1);
        otherShow.setName("别的剧");
        otherShow.setTime(5000);
        new SkipDao(app).add(otherShow);
        String url = media("/ep1.mp4");
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, episode(url, "mp4")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        PlayerActivity activity = controller.get();
        assertEquals(VideoView.STATE_PLAYING, activity.videoView.getCurrentPlayState());
        assertEquals(1.5f, activity.videoView.getSpeed(), 0.001);
        // Reflection is used because the scale type and player factory sit in private fields; 2 is
        // the scale type that the "4:3" setting must produce.
        assertEquals(2, getField(activity.videoView, "mCurrentScreenScaleType"));
        assertTrue(getField(activity.videoView, "mPlayerFactory") instanceof DKPlayerFactory);

        // the intro skip set in the settings panel gets its own row in table skip and is played from
        activity.findViewById(R.id.setting).performClick();
        ((EditText) activity.findViewById(R.id.skip_minutes)).setText("1");
        ((EditText) activity.findViewById(R.id.skip_seconds)).setText("30");
        // Closing the panel applies the skip: 1 minute and 30 seconds gives 60000 + 30000 = 90000
        // ms, which is stored under the show's name and seeked to at once.
        activity.findViewById(R.id.player_close_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(90000), new SkipDao(app).findTimeByName("山海"));
        assertNear(90000, activity.videoView.getCurrentPosition());

        // Seeks past the intro and then destroys the activity, which saves the position under a
        // label of name, source and item joined with no separator.
        activity.videoView.seekTo(200000);
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        assertNear(200000, new PlayerDao(app).findPositionByLabel("山海站点第1集"));
        // A fresh activity for the same episode resumes from the saved 200000 ms and not from the
        // 90000 ms skip.
        assertNear(200000, start(episode(url, "mp4")).videoView.getCurrentPosition());
        // an episode with no saved position starts after the intro
        assertNear(90000, start(episode(url, "mp4").putExtra("item", "第2集")).videoView.getCurrentPosition());
    }

    @Test
    public void aDownloadedEpisodePlaysFromItsLocalPlaylist() throws Exception {
        // An empty playlist is placed where a download of this name, source and item lives under
        // external files. Its presence makes the player switch from the server URL to the local
        // file and to the m3u8 type.
        File local = new File(app.getExternalFilesDir("下载"), "山海/站点/第1集/local.m3u8");
        local.getParentFile().mkdirs();
        local.createNewFile();
        String file = "file://" + local.getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(600000, 0));
        PlayerActivity activity = start(episode(media("/ep1.mp4"), "mp4"));
        assertEquals(file, getField(activity.videoView, "mUrl"));
        assertEquals("m3u8", activity.playType);
    }

    // Plays the part of the page that opened the player. The player posts EpisodeItem and GridItem
    // events on EventBus and relies on a subscriber to answer them.
    public static class Opener {
        String url2;
        EpisodeItem next;
        GridItem menu;

        /**
         * Answers a next-episode request by handing the player episode 2 at url2; the item in the
         * event is the episode that was playing.
         */
        @Subscribe
        public void onNext(EpisodeItem item) {
            next = item;
            item.getPlayer().setPlayInfo("第2集", url2, url2, null, "mp4");
        }

        /**
         * Fills the player's episode grid with two labels, inflated from the player's
         * item_menu_label layout with the player as context.
         */
        @Subscribe
        public void onMenu(GridItem item) {
            menu = item;
            for (String name : new String[]{"第1集", "第2集"}) {
                View label = View.inflate(item.getPlayer(), R.layout.item_menu_label, null);
                ((TextView) label.findViewById(R.id.item_menu_label)).setText(name);
                item.getGrid().addView(label);
            }
        }
    }

    @Test
    public void nextAndEpisodeMenuAskTheOpenerWhichPlaysTheNewEpisode() throws Exception {
        Opener opener = new Opener();
        opener.url2 = media("/ep2.mp4");
        PlayerActivity activity = start(episode(media("/ep1.mp4"), "mp4").putExtra("from", "detail"));
        // Registered after start so that only the clicks below reach it. It is unregistered in
        // finally because EventBus.getDefault() is shared by all tests, and a failed assertion
        // must not leave it subscribed.
        EventBus.getDefault().register(opener);
        try {
            activity.findViewById(R.id.item_menu).performClick();
            // The menu event carries the "from" extra given in the intent.
            assertEquals("detail", opener.menu.getFrom());
            GridLayout grid = activity.findViewById(R.id.item_menu_grid);
            assertEquals(2, grid.getChildCount());

            activity.findViewById(R.id.iv_next).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The event names the episode that was playing, while the activity now holds the one
            // the opener supplied and plays its URL.
            assertEquals("第1集", opener.next.getItem());
            assertEquals("第2集", activity.item);
            assertEquals(opener.url2, getField(activity.videoView, "mUrl"));
            assertEquals(VideoView.STATE_PLAYING, activity.videoView.getCurrentPlayState());
        } finally {
            EventBus.getDefault().unregister(opener);
        }
    }

    @Test
    public void downloadShareAndPushToTv() {
        String url = media("/ep1.mp4");
        PlayerActivity activity = start(episode(url, "mp4"));
        // The download button starts DownloadService, with the command number carried in the
        // "startId" extra.
        activity.findViewById(R.id.player_add_download_task).performClick();
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals(4547670, download.getIntExtra("startId", 0));

        // Sharing puts the episode's URL on the clipboard as the first clip item.
        activity.findViewById(R.id.player_share).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        activity.findViewById(R.id.player_push_to_tv).performClick();
        Intent cast = shadowOf(activity).getNextStartedActivity();
        // Other activities may be started before the cast screen, so started intents are skipped
        // until one names UpnPActivity. An intent with no component counts as no match.
        while (cast != null && !UpnPActivity.class.getName().equals(cast.getComponent() == null ? null : cast.getComponent().getClassName())) {
            cast = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(url, cast.getStringExtra("url"));
        // The duration comes from the 600000 ms media info registered in media().
        assertEquals(600000, cast.getIntExtra("duration", 0));
    }

    @Test
    public void anUnknownPlayTypeStartsTheSniffer() throws Exception {
        // The page is not registered as media. The "unknown" type hides the video view and shows
        // the web agent, which loads the page.
        String page = server.url("/play/1.html").toString();
        PlayerActivity activity = start(episode(page, "unknown"));
        ViewGroup web = activity.findViewById(R.id.webPlayer_agent_web);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, activity.videoView.getVisibility());
        // The WebView is attached to the container after start, so the test polls up to 50 times
        // 100 ms apart, about five seconds, idling the looper each time.
        for (int i = 0; i < 50 && webView(web) == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(page, shadowOf(webView(web)).getLastLoadedUrl());
    }

    /** Robolectric's player runs on while the looper idles: a position is right within a second. */
    private static void assertNear(long expected, long actual) {
        // The range is half-open: an expected 90000 accepts 90000 to 90999, and any position below
        // expected fails.
        assertTrue(expected + " ~ " + actual, actual >= expected && actual < expected + 1000);
    }

    @Test
    public void liveTvFillsTheProgrammeGuide() {
        Intent tv = new Intent(app, PlayerActivity.class).putExtra("isTv", true).putExtra("playType", "unknown")
                .putExtra("json", "{\"tvName\":\"CCTV-1\",\"tvList\":\"[]\"}");
        PlayerActivity activity = start(tv);
        // The guide's times are in epoch seconds. The first programme ended an hour ago, and the
        // second runs from ten minutes ago to twenty minutes ahead, so it covers now.
        long now = System.currentTimeMillis() / 1000;
        WebCodeSuccess guide = new WebCodeSuccess();
        // setData ties the reply to this activity, so its subscriber takes the guide as its own.
        guide.setData(activity);
        guide.setSource("{\"EPG\":[{\"startTime\":\"" + (now - 7200) + "\",\"endTime\":\"" + (now - 3600) + "\",\"title\":\"早间新闻\"},"
                + "{\"startTime\":\"" + (now - 600) + "\",\"endTime\":\"" + (now + 1200) + "\",\"title\":\"新闻联播\"}]}");
        // Posted as if a web request had returned the guide, and the idle lets the main-thread
        // subscriber lay out the rows.
        EventBus.getDefault().post(guide);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup epg = activity.findViewById(R.id.activity_epg_container);
        // Only the programme airing now is listed, and the one that has ended is dropped.
        assertEquals(1, epg.getChildCount());
        assertEquals("新闻联播", ((TextView) epg.getChildAt(0).findViewById(R.id.item_epg_name)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_player_scroll_view).getVisibility());
    }

    @Test
    public void aTvChannelOnMobileDataAsksFirst() {
        // Replaces the Wi-Fi from setUp with mobile data, so the channel waits behind the network
        // warning.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        APPAplication.adEnabled = true;
        // a channel's shortcut keeps the type its stream was sniffed as
        Intent tv = new Intent(app, PlayerActivity.class).putExtra("isTv", true).putExtra("playType", "m3u8")
                .putExtra("json", "{\"tvName\":\"CCTV-1\",\"tvList\":\"[]\"}");
        PlayerActivity activity = start(tv);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_net_warning).getVisibility());
        // The continue button hides the warning and lets the channel play.
        activity.findViewById(R.id.player_continue).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.player_net_warning).getVisibility());
        APPAplication.adEnabled = true;
    }

    @Test
    public void aCancelledPressGivesNoSpeedBoost() throws Exception {
        PlayerActivity activity = start(episode(media("/ep1.mp4"), "mp4"));
        // The video controller is the view's touch listener, so events are fed to it directly
        // rather than dispatched through the view tree.
        View.OnTouchListener controller = (View.OnTouchListener) getField(activity.videoView, "mVideoController");
        controller.onTouch(activity.videoView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The press is cancelled 100 ms after the down event.
        controller.onTouch(activity.videoView, MotionEvent.obtain(0, 100, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        // After an 800 ms sleep and an idle, any delayed work from the press has had its chance to
        // run, and the speed must still be 1.
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, activity.videoView.getSpeed(), 0.001);
    }

    @Test
    public void speedModeCachesTheM3u8AndPlaysTheLocalPlaylist() throws Exception {
        // M3u8ServerTest's dispatcher serves a master playlist and its segments.
        server.setDispatcher(M3u8ServerTest.videoDispatcher());
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putBoolean("speedMode", true).apply();
        String url = server.url("/v/master.m3u8").toString();
        // This is the URL the player must switch to: a local HTTP server on port 5555, serving a
        // directory under the cache's .video folder that is named by a short hash of the source
        // URL.
        String local = "http://0.0.0.0:5555" + new java.io.File(new java.io.File(app.getExternalCacheDir(), ".video"),
                so.nice.pro.util.UrlHashUtil.shortHash(url)).getAbsolutePath() + "/local.m3u8";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(600000, 0));
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, episode(url, "m3u8")).setup();
        PlayerActivity activity = controller.get();
        // Confirms the dialog that speed mode shows at start; the next test suppresses it through
        // the "speedModeGuide" flag.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls up to 100 times, about ten seconds, until the video view's URL becomes the local
        // playlist.
        for (int i = 0; i < 100 && !local.equals(getField(activity.videoView, "mUrl")); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(VideoView.STATE_PLAYING, activity.videoView.getCurrentPlayState());
        String playlist = new OkHttpClient().newCall(new Request.Builder().url(local.replace("0.0.0.0", "127.0.0.1")).build()).execute().body().string();
        assertTrue(playlist, playlist.contains("rename0.ts"));
        // The activity was built with a controller here, so it is torn down explicitly.
        controller.pause().stop().destroy();
    }

    @Test
    public void speedModeThatCannotTellTheTypeTurnsItselfOff() throws Exception {
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putBoolean("speedMode", true).apply();
        app.getSharedPreferences("dialog", Context.MODE_PRIVATE).edit().putBoolean("speedModeGuide", false).apply();
        // The only queued response is a 404, so probing the URL cannot tell its type.
        server.enqueue(new MockResponse().setResponseCode(404));
        PlayerActivity activity = start(episode(server.url("/play?id=7").toString(), "m3u8"));
        SwitchView speedSwitch = activity.findViewById(R.id.switch_view);
        // Polls up to about five seconds for the switch to turn itself off.
        for (int i = 0; i < 50 && speedSwitch.isChecked(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(speedSwitch.isChecked());
        assertEquals("启动失败！", ShadowToast.getTextOfLatestToast());
    }

    // Searches depth first for the first WebView under v. It returns null when there is none,
    // which the sniffer test treats as not yet attached.
    private static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = webView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    private static Object getField(Object o, String name) throws Exception {
        // The field is looked up on BaseVideoView, where these private fields are declared, so it
        // works on a VideoView instance. An unknown name throws NoSuchFieldException.
        java.lang.reflect.Field f = xyz.doikki.videoplayer.player.BaseVideoView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}

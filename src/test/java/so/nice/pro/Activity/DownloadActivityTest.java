package so.nice.pro.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static so.nice.pro.Service.DownloadServiceTest.waitFor;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import so.nice.pro.R;
import so.nice.pro.Service.DownloadService;
import so.nice.pro.database.LocalDao;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer origin = new MockWebServer();
    /**
     * This is the folder VideoFileUtil uses when the downloadPath setting does not apply; entries
     * made here are what the screen lists.
     */
    private final File downloads = app.getExternalFilesDir("下载");
    private ActivityController<DownloadActivity> controller;
    private DownloadActivity activity;
    private ServiceController<DownloadService> service;
    private Intent serviceIntent;
    /**
     * It is set by onBinder when the service posts its binder on EventBus, and stays null until
     * the first refresh.
     */
    private DownloadService.DownloadBinder binder;

    @Subscribe
    public void onBinder(DownloadService.DownloadBinder binder) {
        this.binder = binder;
    }

    /** "/slow*" 200 kB of video at 20 kB a second, anything else at once. */
    @Before
    public void setUp() throws Exception {
        origin.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every response is the same 200 kB of zero bytes, typed video/mp4.
                MockResponse video = new MockResponse().setHeader("Content-Type", "video/mp4").setBody(new okio.Buffer().write(new byte[200_000]));
                // 2000 bytes per 100 ms is 20 kB a second, so a slow file takes about 10 s, long
                // enough to pause and resume it midway.
                return request.getPath().startsWith("/slow") ? video.throttleBody(2000, 100, TimeUnit.MILLISECONDS) : video;
            }
        });
        // Port 0 takes any free port; origin.url gives the full address.
        origin.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // Registering before the activity starts means no binder post is missed.
        EventBus.getDefault().register(this);
        controller = Robolectric.buildActivity(DownloadActivity.class).setup();
        activity = controller.get();
        // The screen starts the service on creation. That intent is kept and replayed by refresh.
        serviceIntent = shadowOf(app).getNextStartedService();
        assertEquals(7903113, serviceIntent.getIntExtra("startId", 0));
        // onStartCommand reads the command under a hidden key (StringDecoder), not "startId" as the
        // screen writes it: the test copies it there so that the service answers with its binder.
        serviceIntent.putExtra("IBsPGxcsRA==", 7903113);
    }

    @After
    public void tearDown() throws Exception {
        // Cancelling running tasks stops throttled downloads with the test. Every test calls
        // refresh, so binder and service are set here.
        for (DownloadService.DownloadTask task : binder.getTasks()) task.cancel();
        controller.destroy();
        service.destroy();
        EventBus.getDefault().unregister(this);
        origin.shutdown();
    }

    /** The service answers the screen's start command: its binder redraws both lists. */
    void refresh() {
        // The service is built once; later calls send the start command to that same service.
        if (service == null) service = Robolectric.buildService(DownloadService.class, serviceIntent).create();
        // Each start command makes the service post its binder, and the screen redraws both lists
        // from it.
        service.withIntent(serviceIntent).startCommand(0, 1);
    }

    ViewGroup layout(int id) {
        return activity.findViewById(id);
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Returns the child whose TextView with the given id shows exactly text, and fails naming the
     * text when none does.
     */
    View child(ViewGroup parent, String text, int id) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i).findViewById(id);
            if (((TextView) view).getText().toString().equals(text)) return view;
        }
        throw new AssertionError(text);
    }

    @Test
    public void runningTasksAreListedWithProgressAndDrivenByTheirButtonAndMenu() throws Exception {
        refresh();
        // Both tasks use the throttled path, so they are still running when the buttons are
        // pressed.
        binder.addTask("mp4", false, "源", "名", "1", origin.url("/slow1").toString(), null, null);
        binder.addTask("mp4", false, "源", "名", "2", origin.url("/slow2").toString(), null, null);
        // Redraws the list so it shows the two new tasks.
        refresh();
        ViewGroup rows = layout(R.id.activity_downloading_layout);
        assertEquals(2, rows.getChildCount());
        View row = rows.getChildAt(0);
        assertEquals("名", text(row, R.id.item_download_parent_name));
        assertEquals("来源：源", text(row, R.id.item_downloading_source_info));
        assertEquals("选集：1", text(row, R.id.item_downloading_item_info));

        DownloadService.DownloadTask task = binder.getTasks().get(0);
        View button = row.findViewById(R.id.item_download_button);
        button.performClick();
        // Each press toggles the task between two states. Waiting for progress before the second
        // press shows that the first one really started the download.
        assertEquals(1193046, task.getState());
        waitFor(() -> ((ProgressBar) row.findViewById(R.id.item_download_progressbar)).getProgress() > 0);
        button.performClick();
        assertEquals(1193865, task.getState());
        button.performClick();
        assertEquals(1193046, task.getState());

        longPress(row); // opens the menu only: the row's click would play the task
        assertNull(ShadowToast.getLatestToast());
        // Item 0 removes this task's file, the task and its saved entry, and leaves the other
        // task.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 删除此任务
        assertEquals(1, binder.getTasks().size());
        assertFalse(task.getFile().exists());
        // getTaskJson holds one entry per remaining task.
        assertEquals(1, binder.getTaskJson().length());
        refresh();
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // 清空所有任务
        refresh();
        assertTrue(binder.getTasks().isEmpty());
        // With no tasks left, the running list is hidden.
        assertEquals(View.GONE, rows.getVisibility());
    }

    @Test
    public void typedUrlGoesToTheSnifferAndWhatItFindsBecomesATask() throws Exception {
        refresh();
        // Opens the dialog for a download typed by hand.
        activity.findViewById(R.id.download_user_download_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String media = origin.url("/play?id=7").toString();
        ((EditText) dialog.findViewById(R.id.dialog_user_download_url)).setText(media);
        ((EditText) dialog.findViewById(R.id.dialog_user_download_folder_name)).setText("剧");
        ((EditText) dialog.findViewById(R.id.dialog_user_download_source_name)).setText("源");
        ((EditText) dialog.findViewById(R.id.dialog_user_download_save_name)).setText("第1集");
        dialog.findViewById(R.id.dialog_user_download_start).performClick();
        // The indicator shows while the sniffer looks for the media, and hides once the task is
        // added.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.user_download_indicator).getVisibility());

        // The sniffer loads the address in its WebView, which loads nothing here: the test makes
        // the request the WebView would make, through the sniffer's own WebViewClient.
        WebView web = (WebView) field(field(activity, "videoSniffer"), "webView");
        // Waits until the sniffer has asked its WebView for the address before replaying that
        // request.
        waitFor(() -> media.equals(shadowOf(web).getLastLoadedUrl()));
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(media));
        // The task is added off the test thread, so the test waits for it.
        waitFor(() -> binder.getTasks().size() == 1);
        DownloadService.DownloadTask task = binder.getTasks().get(0);
        assertEquals("剧", task.getName());
        assertEquals("源", task.getSource());
        assertEquals("第1集", task.getItem());
        // The task keeps the address the sniffer was given.
        assertEquals(media, task.getUrl());
        assertEquals("添加完成！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.user_download_indicator).getVisibility());
    }

    /** A finger held on the view past the long-press timeout, then lifted. */
    static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Idling past the timeout runs the long-press callback posted on ACTION_DOWN before the
        // finger lifts. (1,1) lies inside the view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        // Runs whatever the up event posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void episodesNamedWithATextPrefixAreOrderedByNumber() throws Exception {
        // The expected order is numeric. A plain string sort would put 第10集 and 第100集 before 第2集.
        String[] episodes = {"第1集", "第2集", "第3集", "第9集", "第10集", "第11集", "第12集", "第20集", "第100集"};
        // These are folders only, without local.* files, and they still show as episodes.
        for (String episode : episodes) new File(downloads, "名/源/" + episode).mkdirs();
        refresh();
        View entry = layout(R.id.activity_download_finish_layout).getChildAt(0);
        entry.performClick();
        ViewGroup grid = entry.findViewById(R.id.item_local_grid);
        for (int i = 0; i < episodes.length; i++) assertEquals(episodes[i], text(grid.getChildAt(i), R.id.item_label));
    }

    @Test
    public void finishedDownloadsAreListedByNameSourceEpisodeAndPlayedOrDeleted() throws Exception {
        Files.write(new File(downloads, "说明.txt").toPath(), new byte[1]); // a file beside the entries is no entry
        for (String episode : new String[]{"源1/10", "源1/2", "源2/1"}) {
            File dir = new File(downloads, "名/" + episode);
            dir.mkdirs();
            Files.write(new File(dir, "local.mp4").toPath(), new byte[1]);
        }
        refresh();
        ViewGroup list = layout(R.id.activity_download_finish_layout);
        // Three episodes under one name make a single entry.
        assertEquals(1, list.getChildCount());
        View entry = list.getChildAt(0);
        assertEquals("名", text(entry, R.id.item_local_name));
        // Two sources and three episodes in all.
        assertEquals("来源：2", text(entry, R.id.item_local_source_info));
        assertEquals("视频：3", text(entry, R.id.item_local_item_info));

        entry.performClick();
        child(entry.findViewById(R.id.item_local_source_layout), "源1", R.id.item_source_name).performClick();
        ViewGroup grid = entry.findViewById(R.id.item_local_grid);
        // Within 源1, "2" sorts before "10" by number.
        assertEquals("2", text(grid.getChildAt(0), R.id.item_label));
        assertEquals("10", text(grid.getChildAt(1), R.id.item_label));
        grid.getChildAt(1).findViewById(R.id.item_label).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("file://" + new File(downloads, "名/源1/10/local.mp4").getAbsolutePath(), play.getStringExtra("url"));
        assertEquals("mp4", play.getStringExtra("playType"));
        assertEquals("源1", play.getStringExtra("source"));
        assertEquals("10", play.getStringExtra("item"));
        // Playing records the item in LocalDao under the name.
        assertEquals("10", new LocalDao(app).findByName("名").getItem());

        entry.performLongClick();
        // Confirming deletes the name's folder and its LocalDao record. The looper is idled so the
        // posted work runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(downloads, "名").exists());
        assertNull(new LocalDao(app).findByName("名"));
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void mergeJoinsTheSegmentsOfACachedM3u8() throws Exception {
        // An episode as M3u8Cacher leaves it: a playlist naming the segments beside it.
        File episode = new File(downloads, "名/源/1");
        episode.mkdirs();
        StringBuilder playlist = new StringBuilder("#EXTM3U\n");
        for (int i = 0; i < 3; i++) {
            // Segment names are relative to the episode folder, each after its #EXTINF tag.
            playlist.append("#EXTINF:2.0,\nrename").append(i).append(".ts\n");
            Files.write(new File(episode, "rename" + i + ".ts").toPath(), ("data of seg" + i).getBytes());
        }
        Files.write(new File(episode, "local.m3u8").toPath(), playlist.append("#EXT-X-ENDLIST\n").toString().getBytes());
        refresh();
        View entry = layout(R.id.activity_download_finish_layout).getChildAt(0);
        entry.performClick();
        // A long press on episode "1" opens its menu, where the neutral button merges.
        child(entry.findViewById(R.id.item_local_grid), "1", R.id.item_label).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The merge finishes off the main thread, and the toast carries the callback's message.
        waitFor(() -> "合并完成".equals(ShadowToast.getTextOfLatestToast()));
        // The segments are joined in playlist order with nothing between them, inside the
        // episode's own folder.
        assertEquals("data of seg0data of seg1data of seg2", new String(Files.readAllBytes(new File(episode, "local.mp4").toPath())));
        // The playlist is removed once the merge succeeds.
        assertFalse(new File(episode, "local.m3u8").exists());
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField only sees fields of the object's own class, not inherited ones.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Only members the sniffer's client may read need answers. Referer is set to the address
     * itself.
     */
    static WebResourceRequest request(String url) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", url);
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }
}

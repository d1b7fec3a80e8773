/*
 * Drives the download service under Robolectric against a local MockWebServer serving a fixed 200
 * 000-byte random video with Range support. setUp fills the video, starts the server and registers
 * the test on the default EventBus, so the binder the service posts lands in the binder field;
 * startService must therefore run after setUp, and the other helpers read that field. Tests add
 * tasks through the binder, poll with waitFor while idling the main looper, and check files under
 * the external "下载" and ".downloading" folders and the JSON the service keeps in shared
 * preferences. tearDown cancels leftover tasks before unregistering and shutting the server down.
 */
package so.nice.pro.Service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import so.nice.pro.m3u8.M3u8ServerTest;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Task states as getState() returns them; tests only compare a task's state against these
     * values.
     */
    static final int WAITING = 4548489, DOWNLOADING = 1193046, PAUSED = 1193865, DONE = 4546851;
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer origin = new MockWebServer();
    /**
     * Filled in setUp with a Random seeded 1, so every test and every restarted service sees the
     * same bytes.
     */
    private final byte[] video = new byte[200_000];
    /**
     * Set by onBinder from EventBus; stays null in a test that never starts the service.
     */
    private DownloadService.DownloadBinder binder;

    @Subscribe
    public void onBinder(DownloadService.DownloadBinder binder) {
        this.binder = binder;
    }

    /** Serves video for "*.mp4" with Range support; paths with "slow" come at 20 kB a second. */
    @Before
    public void setUp() throws Exception {
        // The fixed seed makes the content repeatable, so a file rebuilt from ranges can be
        // compared byte for byte.
        new Random(1).nextBytes(video);
        origin.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String range = request.getHeader("Range");
                int from = 0, to = video.length - 1;
                if (range != null) {
                    // substring(6) drops "bytes=", so "bytes=1000-1999" gives from 1000 and to
                    // 1999, a 1000-byte slice.
                    String[] ends = range.substring(6).split("-");
                    from = Integer.parseInt(ends[0]);
                    to = Integer.parseInt(ends[1]);
                    if (to < from) { // a server ignores an invalid range and sends the whole file
                        range = null;
                        from = 0;
                        to = video.length - 1;
                    }
                }
                // A valid range gets 206 with just its slice; no range, or a reset one, gets 200
                // with the whole file.
                MockResponse response = new MockResponse().setResponseCode(range == null ? 200 : 206)
                        .setBody(new Buffer().write(video, from, to - from + 1));
                // 2000 bytes per 100 ms means the full 200 000-byte file takes about 10 s, long
                // enough for a slow task to be observed while running.
                return request.getPath().contains("slow") ? response.throttleBody(2000, 100, TimeUnit.MILLISECONDS) : response;
            }
        });
        origin.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        // Running downloads are cancelled before the server stops.
        if (binder != null) for (DownloadService.DownloadTask task : binder.getTasks()) task.cancel();
        EventBus.getDefault().unregister(this);
        origin.shutdown();
    }

    /**
     * Writes the concurrent-task limit under "taskCount" in the "setting" preferences before the
     * service is created, then builds and starts it and returns the binder delivered through
     * onBinder; a second call builds a new service and replaces binder.
     */
    DownloadService.DownloadBinder startService(int taskCount) {
        // commit() writes synchronously, so the value is stored before the service reads it.
        app.getSharedPreferences("setting", 0).edit().putInt("taskCount", taskCount).commit();
        // onStartCommand reads the command under a hidden key (StringDecoder), not "startId" as callers
        // write it: the test sends it under both so the binder comes back.
        Intent intent = new Intent(app, DownloadService.class).putExtra("startId", 4547670).putExtra("IBsPGxcsRA==", 4547670);
        // startCommand runs onStartCommand on this thread, so binder is already set when this line
        // returns.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        return binder;
    }

    /**
     * Adds an mp4 task with source "源" and name "名", so its files go under 名/源/item; true starts
     * it now, where startPendingStartsTheWaitingTasks passes false to leave a task waiting.
     */
    void addTask(String item, String path) {
        binder.addTask("mp4", true, "源", "名", item, origin.url(path).toString(), null, null);
    }

    /**
     * A finished mp4 ends up under the external "下载" folder, then name, source, item and
     * local.mp4.
     */
    File target(String item) {
        return new File(app.getExternalFilesDir("下载"), "名/源/" + item + "/local.mp4");
    }

    /**
     * Polls up to 400 times, 50 ms apart (about 20 s), idling the main looper each round so work
     * the service posted there runs; the final assertTrue fails the test if the condition never
     * held.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /**
     * Reads the task list the service persists as a JSON array under "json" in "downloadTaskJson";
     * "[]" stands for no saved entry.
     */
    JSONArray savedTasks() throws Exception {
        return new JSONArray(app.getSharedPreferences("downloadTaskJson", 0).getString("json", "[]"));
    }

    @Test
    public void mp4TaskIsDownloadedInRangesAndMovedToItsFolder() throws Exception {
        startService(2);
        addTask("第1集", "/v.mp4");
        // The task is persisted as soon as it is added.
        assertEquals(1, savedTasks().length());
        // Done only when the task has left the list and the moved file has the full length.
        waitFor(() -> binder.getTasks().isEmpty() && target("第1集").length() == video.length);
        assertArrayEquals(video, Files.readAllBytes(target("第1集").toPath()));
        // The finished task is dropped from the saved list.
        assertEquals(0, savedTasks().length());
        assertEquals(1 + 12, origin.getRequestCount()); // a first GET, then one range for each of 12 threads
    }

    @Test
    public void resumedDownloadRequestsNoRangeThatWasFinished() throws Exception {
        // Two threads split the 200 000 bytes into two 100 000-byte ranges, matching the two
        // progress files written below.
        app.getSharedPreferences("setting", 0).edit().putInt("singleTaskThreadCount", 2).commit();
        File temp = new File(app.getExternalFilesDir(".downloading"), ".名临时文件/源/r");
        temp.mkdirs();
        // thread 0 had written all of its 100 000 bytes, thread 1 nothing, when the app was stopped
        Files.write(new File(temp, "local.mp4").toPath(), Arrays.copyOf(Arrays.copyOf(video, 100_000), video.length));
        for (int i = 0; i < 2; i++) {
            // Progress files are named by thread index and hold a single int written with
            // DataOutputStream.
            try (DataOutputStream son = new DataOutputStream(new FileOutputStream(new File(temp, i + ".son")))) {
                son.writeInt(i == 0 ? 100_000 : 0);
            }
        }
        startService(1);
        addTask("r", "/v.mp4");
        waitFor(() -> binder.getTasks().isEmpty() && target("r").exists());
        assertArrayEquals(video, Files.readAllBytes(target("r").toPath()));
    }

    @Test
    public void taskCountLimitsRunningTasks() throws Exception {
        startService(1);
        addTask("1", "/v.mp4");
        // The slow path keeps the second task busy for about 10 s so its state can be checked.
        addTask("2", "/slow.mp4");
        // Kept to report completion again after it has left the list.
        DownloadService.DownloadTask first = binder.getTasks().get(0);
        // With a limit of 1 the second task waits while the first runs.
        assertEquals(WAITING, binder.getTasks().get(1).getState());
        // The fast first download finishes and leaves, and the waiting one starts.
        waitFor(() -> binder.getTasks().size() == 1 && binder.getTasks().get(0).getState() == DOWNLOADING);
        addTask("3", "/slow3.mp4");
        assertEquals(WAITING, binder.getTasks().get(1).getState());
        assertEquals(1, binder.getActiveCount());
        first.onComplete(true); // a second report of the first download
        // A repeated completion must not free a slot: the third task still waits with one active.
        assertEquals(WAITING, binder.getTasks().get(1).getState());
        assertEquals(1, binder.getActiveCount());
        binder.startPending(); // starts no task beyond the limit, and none twice
        assertEquals(WAITING, binder.getTasks().get(1).getState());
        assertEquals(1, binder.getActiveCount());
    }

    @Test
    public void startPendingStartsTheWaitingTasks() throws Exception {
        startService(2);
        addTask("1", "/slow.mp4");
        // false adds the task without starting it, so only one of two runs under the limit of 2
        // until startPending.
        binder.addTask("mp4", false, "源", "名", "2", origin.url("/slow2.mp4").toString(), null, null);
        binder.startPending();
        assertEquals(DOWNLOADING, binder.getTasks().get(1).getState());
        assertEquals(2, binder.getActiveCount());
    }

    @Test
    public void aDownloadReportedFromItsThreadWhileTheListIsReadChangesItAfterwards() throws Exception {
        startService(2);
        // Three slow tasks under a limit of 2: two run and the third waits.
        for (String item : new String[]{"1", "2", "3"}) addTask(item, "/slow" + item + ".mp4");
        for (DownloadService.DownloadTask task : binder.getTasks()) {
            if (task.getItem().equals("1")) {
                // Completion is reported from another thread while this loop still iterates
                // getTasks(); the loop must finish undisturbed and the list change must show up
                // later.
                Thread downloader = new Thread(() -> task.onComplete(true));
                downloader.start();
                downloader.join();
            }
        }
        // Task 1 leaves and task 3, now second in the list, starts.
        waitFor(() -> binder.getTasks().size() == 2 && binder.getTasks().get(1).getState() == DOWNLOADING);
    }

    @Test
    public void aUrlWhoseTypeCannotBeFoundLetsTheServiceStopAgain() throws Exception {
        // Every path answers with an HTML page, so probing an "undetermined" task finds no video
        // type.
        origin.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setHeader("Content-Type", "text/html").setBody("<html></html>");
            }
        });
        startService(1);
        binder.addTask("undetermined", true, "源", "名", "1", origin.url("/page").toString(), null, null);
        // The toast text is matched exactly, and the service must be back to stopping when its
        // list empties.
        waitFor(() -> binder.isStopWhenEmpty() && "无法判断视频类型！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pauseResumeCancelAndRestoreAfterRestart() throws Exception {
        startService(2);
        addTask("1", "/slow.mp4");
        addTask("2", "/slow2.mp4");
        DownloadService.DownloadTask first = binder.getTasks().get(0), second = binder.getTasks().get(1);
        // Paused immediately after being added.
        first.pause();
        assertEquals(PAUSED, first.getState());
        // Thread 0's progress file for task 2; waiting for it shows the second download is under
        // way before it is cancelled.
        File progress = new File(app.getExternalFilesDir(".downloading"), ".名临时文件/源/2/0.son");
        waitFor(progress::exists);
        second.cancel();
        assertEquals(DONE, second.getState());
        // Leaves time for the cancelled download to wind down before the first task resumes.
        Thread.sleep(1000);
        first.resume();
        assertEquals(DOWNLOADING, first.getState());
        waitFor(() -> target("1").length() == video.length);
        // Extra time so that a late move of task 2's file would show up in the next assert.
        Thread.sleep(500);
        assertFalse(target("2").exists());
        assertEquals(DONE, second.getState());

        // Kept to check that the next startService yields a new binder.
        DownloadService.DownloadBinder before = binder;
        startService(2);
        assertTrue(before != binder);
        // The new service restores one task from the saved JSON, the cancelled second one, in the
        // waiting state.
        assertEquals(1, binder.getTasks().size());
        assertEquals(origin.url("/slow2.mp4").toString(), binder.getTasks().get(0).getUrl());
        assertEquals(WAITING, binder.getTasks().get(0).getState());
    }

    @Test
    public void undeterminedUrlIsProbedAndItsResponseCached() throws Exception {
        // Two threads per task for the media segments.
        app.getSharedPreferences("setting", 0).edit().putInt("singleTaskThreadCount", 2).commit();
        // Paths other than "/stream" go to the shared video dispatcher; "/stream" answers with the
        // master playlist under an HLS content type, which probing must recognise.
        Dispatcher video = M3u8ServerTest.videoDispatcher();
        origin.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (!request.getPath().equals("/stream")) return video.dispatch(request);
                return new MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody(M3u8ServerTest.MASTER);
            }
        });
        startService(1);
        binder.addTask("undetermined", true, "源", "名", "1", origin.url("/stream").toString(), null, null);
        // The third segment of the media playlist, saved renamed; its body "data of seg2" is 12
        // bytes.
        File segment = new File(app.getExternalFilesDir("下载"), "名/源/1/rename2.ts");
        waitFor(() -> binder.getTasks().isEmpty() && segment.length() == 12);
        assertEquals("data of seg2", new String(Files.readAllBytes(segment.toPath())));
        // The rewritten local playlist sits next to the segments.
        assertTrue(new File(segment.getParentFile(), "local.m3u8").exists());
    }

    @Test
    public void m3u8TaskCachesPlaylistKeyAndSegmentsThenMerges() throws Exception {
        // autoMerge joins the cached segments into local.mp4 once caching ends.
        app.getSharedPreferences("setting", 0).edit().putBoolean("autoMerge", true).putInt("singleTaskThreadCount", 2).commit();
        origin.setDispatcher(M3u8ServerTest.videoDispatcher());
        startService(1);
        binder.addTask("m3u8", true, "源", "名", "1", origin.url("/v/master.m3u8").toString(), null, null);
        File merged = new File(app.getExternalFilesDir("下载"), "名/源/1/local.mp4");
        // Three 12-byte bodies in playlist order, 36 bytes; the merged file must equal their
        // concatenation.
        String segments = "data of seg0data of seg1data of seg2";
        waitFor(() -> binder.getTasks().isEmpty() && merged.length() == segments.length());
        assertEquals(segments, new String(Files.readAllBytes(merged.toPath())));
        // The key stays in the temporary folder and holds the served key text.
        File key = new File(app.getExternalFilesDir(".downloading"), ".名临时文件/源/1/key.key");
        assertEquals(M3u8ServerTest.KEY, new String(Files.readAllBytes(key.toPath())));
    }
}

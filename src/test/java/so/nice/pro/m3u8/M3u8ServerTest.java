/*
 * Tests HLS caching and local serving against a MockWebServer whose dispatcher, also used by
 * DownloadServiceTest, serves a master playlist pointing at a three-segment AES-128 media
 * playlist, its key, and segments whose bodies name them. M3u8Cacher downloads into a folder,
 * writing local.m3u8, key.key and segments renamed renameN.ts; M3u8Server then serves that folder,
 * fetching missing segments through the cacher, and UrlProxy forwards local requests to the
 * origin. Tests keep what they create in the cacher, server and proxy fields so tearDown can stop
 * them before shutting the server down.
 */
package so.nice.pro.m3u8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import so.nice.pro.download.DownloadListener;
import so.nice.pro.download.UrlProxy;

@RunWith(RobolectricTestRunner.class)
public class M3u8ServerTest {
    /**
     * One variant, hi/index.m3u8, resolved against the master's folder: "/v/master.m3u8" leads to
     * "/v/hi/index.m3u8".
     */
    public static final String MASTER = "#EXTM3U\n#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=800000\nhi/index.m3u8\n";
    public static final String KEY = "0123456789abcdef";
    /**
     * The key URI is relative, so it resolves to k/video.key beside the media playlist; three 2 s
     * segments, seg0.ts to seg2.ts, then ENDLIST.
     */
    static final String MEDIA = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-KEY:METHOD=AES-128,URI=\"k/video.key\"\n#EXTINF:2.0,\nseg0.ts\n#EXTINF:2.0,\nseg1.ts\n#EXTINF:2.0,\nseg2.ts\n#EXT-X-ENDLIST\n";
    private final MockWebServer origin = new MockWebServer();
    private final OkHttpClient client = new OkHttpClient();
    private M3u8Cacher cacher;
    private M3u8Server server;
    private UrlProxy proxy;
    private final List<Float> progress = new CopyOnWriteArrayList<>();

    /** Serves the master playlist, the media playlist, its key and its segments (body "data of segN", from a Range start). */
    public static Dispatcher videoDispatcher() {
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.endsWith("master.m3u8")) return new MockResponse().setBody(MASTER);
                if (path.endsWith("index.m3u8")) return new MockResponse().setBody(MEDIA);
                if (path.endsWith(".key")) return new MockResponse().setBody(KEY);
                // Takes the last path part without its three-character ".ts": "/v/hi/seg1.ts"
                // gives "data of seg1", 12 bytes.
                String body = "data of " + path.substring(path.lastIndexOf('/') + 1, path.length() - 3);
                String range = request.getHeader("Range"); // "bytes=N-" as the cacher resumes a segment
                // substring(6, length - 1) drops "bytes=" and the trailing "-": "bytes=4-" gives
                // 4.
                int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
                // A start at or past the end gets 416 rather than an empty body.
                return from < body.length() ? new MockResponse().setBody(body.substring(from)) : new MockResponse().setResponseCode(416);
            }
        };
    }

    /** The video dispatcher with each answer passed through change(request, answer). */
    static Dispatcher videoDispatcher(BiFunction<RecordedRequest, MockResponse, MockResponse> change) {
        Dispatcher video = videoDispatcher();
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                return change.apply(request, video.dispatch(request));
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        origin.setDispatcher(videoDispatcher());
        origin.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    String get(String url) throws Exception {
        return client.newCall(new Request.Builder().url(url).build()).execute().body().string();
    }

    @After
    public void tearDown() throws Exception {
        if (cacher != null) cacher.stopAll();
        if (server != null) server.stop();
        if (proxy != null) proxy.stop();
        origin.shutdown();
    }

    @Test
    public void servesCachedPlaylistAndFetchesMissingSegment() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "video");
        CountDownLatch ready = new CountDownLatch(1);
        cacher = new M3u8Cacher(origin.url("/v/master.m3u8").toString(), dir);
        cacher.setThreadCount(1);
        // In live mode the cacher signals readiness through onError, which the latch waits for.
        cacher.setLive(true);
        cacher.setListener(new DownloadListener() {
            public void onProgress(float progress) {}
            public void onError(String localM3u8) { ready.countDown(); }
            public void onComplete(boolean success) {}
        });
        cacher.start();
        assertTrue(ready.await(10, TimeUnit.SECONDS));
        // Waits up to 5 s for the last segment, then removes the middle one so the server has a
        // segment to fetch.
        for (int i = 0; i < 50 && !new File(dir, "rename2.ts").exists(); i++) Thread.sleep(100);
        Thread.sleep(200);
        assertTrue(new File(dir, "rename1.ts").delete());

        server = new M3u8Server(origin.url("/v/master.m3u8").toString(), dir, cacher);
        server.start();
        String playlist = get(server.getLocalUrl());
        assertTrue(playlist, playlist.contains("rename0.ts\n") && playlist.contains("rename2.ts\n"));
        String base = server.getLocalUrl().replace("local.m3u8", "");
        assertEquals("data of seg0", get(base + "rename0.ts"));
        assertEquals("data of seg1", get(base + "rename1.ts"));
        // A path leading out of the served folder gets the server's 404 page.
        assertTrue(get(base + "../secret.txt").startsWith("<!DOCTYPE html><html><body>404"));
    }

    @Test
    public void cachingResumesAfterPause() throws Exception {
        // Every answer waits 300 ms, so the pause at 1.2 s lands while caching is still going on.
        origin.setDispatcher(videoDispatcher((request, response) -> response.setBodyDelay(300, TimeUnit.MILLISECONDS)));
        CountDownLatch done = new CountDownLatch(1);
        cacher = new M3u8Cacher(origin.url("/v/master.m3u8").toString(), new File(RuntimeEnvironment.getApplication().getCacheDir(), "p"));
        cacher.setThreadCount(1);
        cacher.setListener(new DownloadListener() {
            public void onProgress(float progress) {}
            public void onError(String localM3u8) {}
            public void onComplete(boolean success) { if (success) done.countDown(); }
        });
        cacher.start();
        Thread.sleep(1200);
        cacher.pause();
        Thread.sleep(1500);
        cacher.resumeDownload();
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Starts a cacher of the master playlist in dir and waits for its onComplete(true); its reports go to progress. */
    void cacheAll(File dir, int threads) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        cacher = new M3u8Cacher(origin.url("/v/master.m3u8").toString(), dir);
        cacher.setThreadCount(threads);
        // The integrity check fetches again any segment that is missing after the first pass.
        cacher.setCheckIntegrity(true);
        cacher.setListener(new DownloadListener() {
            public void onProgress(float value) { progress.add(value); }
            public void onError(String localM3u8) {}
            public void onComplete(boolean success) { if (success) done.countDown(); }
        });
        cacher.start();
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void aSegmentTheServerFailsIsFetchedAgainByTheIntegrityCheck() throws Exception {
        AtomicBoolean failed = new AtomicBoolean();
        // Only the first request for seg1 gets 503; later ones pass, so the integrity check's
        // retry fills it in.
        origin.setDispatcher(videoDispatcher((request, response) ->
                request.getPath().endsWith("seg1.ts") && !failed.getAndSet(true) ? new MockResponse().setResponseCode(503) : response));
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "failed");
        cacheAll(dir, 1);
        for (int i = 0; i < 3; i++) {
            assertEquals("data of seg" + i, new String(Files.readAllBytes(new File(dir, "rename" + i + ".ts").toPath())));
        }
    }

    @Test
    public void aSegmentStoppedMidwayIsResumedByTheNextCacher() throws Exception {
        // 4 bytes every 300 ms: a 12-byte segment takes about 900 ms, so stopping soon after its
        // first bytes leaves it partial.
        origin.setDispatcher(videoDispatcher((request, response) ->
                request.getPath().endsWith(".ts") ? response.throttleBody(4, 300, TimeUnit.MILLISECONDS) : response));
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "stopped");
        cacher = new M3u8Cacher(origin.url("/v/master.m3u8").toString(), dir);
        cacher.setThreadCount(1);
        cacher.start();
        File first = new File(dir, "rename0.ts");
        for (int i = 0; i < 50 && first.length() == 0; i++) Thread.sleep(50);
        cacher.stopAll();
        Thread.sleep(800);
        // More than 0 and fewer than 12 bytes: the stop left the segment half written.
        assertTrue(first.length() > 0 && first.length() < 12);
        // The next cacher must continue the partial file to the full "data of seg0", using the
        // Range the dispatcher honours.
        cacheAll(dir, 1);
        assertEquals("data of seg0", new String(Files.readAllBytes(first.toPath())));
    }

    @Test
    public void theLocalPlaylistNamesEachSegmentOnceAndTheKeyAlreadyCached() throws Exception {
        // "1.ts" is the end of "11.ts", yet the local playlist must show each segment under its
        // own name, rename0.ts and rename1.ts.
        String media = "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k/video.key\"\n#EXTINF:2.0,\n1.ts\n#EXTINF:2.0,\n11.ts\n#EXT-X-ENDLIST\n";
        origin.setDispatcher(videoDispatcher((request, response) ->
                request.getPath().endsWith("index.m3u8") ? new MockResponse().setBody(media) : response));
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "numbered");
        assertTrue(dir.mkdirs());
        // With the key already on disk, the local playlist must no longer refer to video.key.
        Files.write(new File(dir, "key.key").toPath(), KEY.getBytes());
        cacheAll(dir, 1);
        String local = new String(Files.readAllBytes(new File(dir, "local.m3u8").toPath()));
        assertTrue(local, local.contains("\nrename0.ts\n") && local.contains("\nrename1.ts\n") && !local.contains("video.key"));
    }

    @Test
    public void aCommaDecimalLocaleStillCachesAndReportsProgress() throws Exception {
        // 4 bytes per 600 ms makes each segment take about 1.8 s, long enough for progress values
        // between 0 and 100.
        origin.setDispatcher(videoDispatcher((request, response) ->
                request.getPath().endsWith(".ts") ? response.throttleBody(4, 600, TimeUnit.MILLISECONDS) : response));
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            cacheAll(new File(RuntimeEnvironment.getApplication().getCacheDir(), "comma"), 1);
        } finally {
            Locale.setDefault(locale);
        }
        assertTrue(progress.toString(), progress.stream().anyMatch(value -> value > 0 && value < 100));
    }

    @Test
    public void urlProxyForwardsToOrigin() throws Exception {
        proxy = new UrlProxy(origin.url("/live/master.m3u8").toString(), null, 0);
        proxy.start();
        assertEquals("http://127.0.0.1:5555/live/master.m3u8", proxy.getLocalUrl());
        // the local server speaks plain HTTP whatever the target's scheme
        assertEquals("http://127.0.0.1:5555/live/master.m3u8", new UrlProxy("https://tv.example/live/master.m3u8", null, 0).getLocalUrl());
        assertEquals(MASTER, get(proxy.getLocalUrl()));
        // A path the proxy was never given is forwarded to the same path on the origin, where the
        // dispatcher answers seg1.
        assertEquals("data of seg1", get("http://127.0.0.1:5555/live/hi/seg1.ts"));
    }
}

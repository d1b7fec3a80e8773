/*
 * Runs Downloader directly, without the Android runtime, against a local MockWebServer with canned
 * responses. download() starts the server, builds a one-thread downloader into a fresh temporary
 * folder and blocks up to 10 s for onComplete, whose result goes to success while onProgress
 * values collect in progress. Tests enqueue responses before calling download, so queue order
 * fixes what each request receives.
 */
package so.nice.pro.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

public class DownloaderTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final MockWebServer origin = new MockWebServer();
    /**
     * Copy-on-write because reports arrive from download threads while the test reads the list.
     */
    private final List<Float> progress = new CopyOnWriteArrayList<>();
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Written on a download thread and read by the test after the latch.
     */
    private volatile boolean success;

    @After
    public void tearDown() throws Exception {
        origin.shutdown();
    }

    /** Starts a one-thread download of path from the origin, its reports kept in progress, done and success. */
    void download(String path) throws Exception {
        origin.start(InetAddress.getByName("127.0.0.1"), 0);
        Downloader downloader = new Downloader(origin.url(path).toString(), folder.newFolder(), "local.mp4");
        downloader.setThreadCount(1);
        downloader.setListener(new DownloadListener() {
            public void onProgress(float value) { progress.add(value); }
            public void onError(String err) {}
            public void onComplete(boolean ok) { success = ok; done.countDown(); }
        });
        downloader.start();
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void progressIsReportedUnderACommaDecimalLocale() throws Exception {
        // The first response answers the initial request with 3000 bytes; the second, a 206 for
        // the thread's range, is throttled to 1000 bytes a second, so the download spans about 3 s
        // and leaves room for reports strictly between 0 and 100.
        origin.enqueue(new MockResponse().setBody(new Buffer().write(new byte[3000])));
        origin.enqueue(new MockResponse().setResponseCode(206).setBody(new Buffer().write(new byte[3000])).throttleBody(1000, 1, TimeUnit.SECONDS));
        Locale locale = Locale.getDefault();
        // The German default locale writes decimals with a comma; progress must still be reported.
        Locale.setDefault(Locale.GERMANY);
        try {
            download("/v.mp4");
        } finally {
            Locale.setDefault(locale);
        }
        assertTrue(success);
        assertTrue(progress.toString(), progress.stream().anyMatch(value -> value > 0 && value < 100));
    }

    @Test
    public void aFailedRequestEndsTheProgressReports() throws Exception {
        origin.enqueue(new MockResponse().setResponseCode(404));
        download("/gone.mp4");
        assertEquals(false, success);
        Thread.sleep(2000); // past the first 1.5 s report
        // No progress may be reported at all after the failure.
        assertEquals(progress.toString(), 0, progress.size());
    }
}

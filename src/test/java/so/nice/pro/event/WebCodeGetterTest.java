/*
 * Checks WebCodeGetter, which fetches a page and posts the outcome on the default EventBus. The
 * outcome is a WebCodeSuccess or WebCodeFailure carrying the request code, the address and the
 * owner passed in. Requests go to a local MockWebServer, and the test subscribes itself and reads
 * the posted events from a queue. The cases cover stored cookies, form and JSON POST bodies,
 * inline headers, script redirects, cache-backed modes and failures.
 */
package so.nice.pro.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import so.nice.pro.util.HttpUtils;
import so.nice.pro.util.UrlHashUtil;

@RunWith(RobolectricTestRunner.class)
public class WebCodeGetterTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Filled by the subscriber methods and drained by next(), so the test thread can wait for
     * events.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private Context context;
    private WebCodeGetter getter;
    private String base;

    /** Puts a page where WebCodeGetter.readCache looks for it. */
    public static void cache(Context context, String url, String page) throws Exception {
        // The cache file is named by the hashed address, under a WebPageCode prefix in the cache
        // directory.
        File file = new File(context.getCacheDir(), "WebPageCode" + UrlHashUtil.urlToPath(url));
        // Parent folders are created first so the stream can open the file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(page.getBytes());
        }
    }

    @Subscribe
    public void onSuccess(WebCodeSuccess success) {
        events.add(success);
    }

    @Subscribe
    public void onFailure(WebCodeFailure failure) {
        events.add(failure);
    }

    @Before
    public void setUp() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        base = server.url("/").toString();
        context = RuntimeEnvironment.getApplication();
        // The test itself is the owner object that each success carries back in getData.
        getter = new WebCodeGetter(this, context);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        server.shutdown();
    }

    private Object next() throws InterruptedException {
        // Gives up after 10 s with null, so a missing event fails the cast or assertion instead of
        // hanging the test.
        return events.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void fetchesWithStoredCookiesPostBodiesAndInlineHeaders() throws Exception {
        // Cookies are kept per base URL in the cookies preferences; commit writes them before the
        // fetch reads them.
        context.getSharedPreferences("cookies", Context.MODE_PRIVATE).edit()
                .putString(HttpUtils.getBaseUrl(base), "sid=1; lang=zh").commit();
        for (int i = 0; i < 4; i++) server.enqueue(new MockResponse().setBody("page" + i));

        // The request code 7 is echoed back in the success event.
        getter.fetchWithMode(7, base + "get", WebCodeGetter.FetchMode.NET_RETURN);
        WebCodeSuccess success = (WebCodeSuccess) next();
        assertEquals("page0", success.getSource());
        assertEquals(7, success.getRequestCode());
        assertSame(this, success.getData());
        assertEquals("sid=1; lang=zh", server.takeRequest().getHeader("Cookie"));

        // The POST: prefix picks the method, and the PostBody JSON is sent as the form body a=1,
        // apart from the path.
        getter.fetchWithMode(0, "POST:" + base + "form?PostBody={\"a\":\"1\"}", WebCodeGetter.FetchMode.NET_RETURN);
        assertEquals("page1", ((WebCodeSuccess) next()).getSource());
        RecordedRequest request = server.takeRequest();
        assertEquals("POST /form HTTP/1.1", request.getRequestLine());
        assertEquals("a=1", request.getBody().readUtf8());

        // PostJsonBody is sent as it is, with a JSON content type.
        getter.fetchWithMode(0, "POST:" + base + "json?PostJsonBody={\"a\":1}", WebCodeGetter.FetchMode.NET_RETURN);
        next();
        request = server.takeRequest();
        assertEquals("{\"a\":1}", request.getBody().readUtf8());
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));

        // The Header JSON becomes request headers, and the Cookie value [sid] picks only that
        // cookie from the stored sid=1; lang=zh.
        getter.fetchWithMode(0, base + "h?Header={\"X-Token\":\"t\",\"Cookie\":\"[sid]\"}", WebCodeGetter.FetchMode.NET_RETURN);
        next();
        request = server.takeRequest();
        // The Header part is removed from the path that is sent.
        assertEquals("/h", request.getPath());
        assertEquals("t", request.getHeader("X-Token"));
        assertEquals("sid=1", request.getHeader("Cookie"));
    }

    @Test
    public void followsScriptRedirectsAndAnswersFromTheCache() throws Exception {
        String target = base + "target";
        server.enqueue(new MockResponse().setBody("<script>window.location.href = \"" + target + "\";</script>"));
        server.enqueue(new MockResponse().setBody("arrived"));
        // The extra value rides through the redirect into the final event.
        getter.enqueueUrl(3, base + "start", WebCodeGetter.FetchMode.NET_RETURN, "extra", 0);
        WebCodeSuccess success = (WebCodeSuccess) next();
        assertEquals("arrived", success.getSource());
        // The event names the address the script pointed to, not the starting one.
        assertEquals(target, success.getRequestId());
        assertEquals("extra", success.getExtra());

        cache(context, base + "cached", "from cache");
        getter.fetchWithMode(0, base + "cached", WebCodeGetter.FetchMode.LOCAL_RETURN_AND_NET_SAVE_WHEN_FIRST);
        assertEquals("from cache", ((WebCodeSuccess) next()).getSource());
        // This mode answers from the cache alone: nothing more is posted, and the request count
        // stays at the two redirect fetches.
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void aFailedFetchPostsFailureButACachedPageOnlyOnce() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        getter.fetchWithMode(5, base + "bad", WebCodeGetter.FetchMode.NET_RETURN);
        WebCodeFailure failure = (WebCodeFailure) next();
        assertEquals(5, failure.getRequestCode());
        // The failure carries the requested address.
        assertEquals(base + "bad", failure.getRequestId());

        cache(context, base + "bad", "old page");
        server.enqueue(new MockResponse().setResponseCode(500));
        // This mode answers from the cache first and then asks the network.
        getter.fetchWithMode(0, base + "bad", WebCodeGetter.FetchMode.LOCAL_RETURN_AND_NET_REFRESH);
        assertEquals("old page", ((WebCodeSuccess) next()).getSource());
        // The first takeRequest removes the earlier /bad request, and the second waits for this
        // refresh's request.
        server.takeRequest();
        server.takeRequest();
        // The failed refresh posts no failure after the cached answer.
        assertNull(events.poll(1, TimeUnit.SECONDS));
    }
}

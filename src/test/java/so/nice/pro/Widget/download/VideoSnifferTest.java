/*
 * Exercises VideoSniffer under Robolectric: each test builds an activity, lets the sniffer add its
 * WebView to a LinearLayout, hands it a MediaInfo or an EventBus page event, and inspects that
 * WebView through its shadow. The shadow WebView fetches nothing, so tests call the client's
 * shouldInterceptRequest themselves with requests built by request(), and use
 * DownloadServiceTest.waitFor to let the main looper run. tearDown destroys a sniffer still alive
 * before stopping the server.
 */
package so.nice.pro.Widget.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import so.nice.pro.Service.DownloadServiceTest;
import so.nice.pro.event.WebCodeSuccess;

@RunWith(RobolectricTestRunner.class)
public class VideoSnifferTest {
    private final MockWebServer origin = new MockWebServer();
    private VideoSniffer sniffer;

    @After
    public void tearDown() throws Exception {
        if (sniffer != null && !sniffer.isDestroyed()) sniffer.destroy();
        origin.shutdown();
    }

    /**
     * Builds a top-level GET for url carrying "Range: bytes=0-", the only header the intercept
     * sees.
     */
    public static WebResourceRequest request(String url) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Range", "bytes=0-");
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    @Test
    public void aTaskPageWithHeadersGoesToTheWebViewWithItsBodysCharset() throws Exception {
        // The body is declared as GBK; the sniffer's intercepted response must carry that charset.
        origin.enqueue(new MockResponse().setHeader("Content-Type", "text/html; charset=gbk").setBody("<p>页</p>"));
        origin.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        String url = origin.url("/page").toString();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout container = new LinearLayout(activity);
        sniffer = new VideoSniffer(activity, activity, container, 0);
        // The "?Header=" suffix carries request headers as JSON; the URL checked as loaded below
        // lacks it, so the sniffer loads the page without the suffix.
        sniffer.addTask(new MediaInfo(false, "名", "源", "第1集", url + "?Header={\"X-A\":\"1\"}", null, null, null, 0));
        WebView webView = (WebView) container.getChildAt(0);
        DownloadServiceTest.waitFor(() -> url.equals(shadowOf(webView).getLastLoadedUrl()));
        // Expected as "GBK", Java's canonical charset name, not the header's lower-case "gbk".
        assertEquals("GBK", shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request(url)).getEncoding());
    }

    @Test
    public void sniffsTheMediaUrlThePageRequests() throws Exception {
        // A video content type marks this URL itself as the media.
        origin.enqueue(new MockResponse().setHeader("Content-Type", "video/mp4").setBody("mp4 data"));
        origin.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        String url = origin.url("/play").toString();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout container = new LinearLayout(activity);
        sniffer = new VideoSniffer(activity, activity, container, 0);
        List<SniffedVideo> sniffed = new ArrayList<>();
        sniffer.setListener(new SnifferListener() {
            public void onSniffStart() {}
            public void onSniffed(SniffedVideo result) { sniffed.add(result); }
            public void onSniffFailed(String message) {}
        });
        sniffer.addTask(new MediaInfo(false, "名", "源", "第1集", url, null, null, null, 0));
        WebView webView = (WebView) container.getChildAt(0);
        DownloadServiceTest.waitFor(() -> url.equals(shadowOf(webView).getLastLoadedUrl()));

        // Robolectric's WebView loads nothing: hand its client the requests the page would make
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // One intercepted request of the page URL is enough for the sniffer to classify it from
        // the response's content type.
        client.shouldInterceptRequest(webView, request(url));
        DownloadServiceTest.waitFor(() -> sniffed.size() == 1);
        SniffedVideo result = sniffed.get(0);
        // The sniffed result keeps the page URL as its play URL, since the page itself is the
        // video.
        assertEquals(url, result.getPlayUrl());
        assertEquals("mp4", result.getType());
        assertEquals("名/源/第1集/" + url, result.getName() + "/" + result.getSource() + "/" + result.getItem() + "/" + result.getPageUrl());
        // Removing "=" leaves "{}" only for an empty map, so no headers may be recorded.
        assertEquals("{}", result.getHeaders().toString().replace("=", ""));
        // After a hit the WebView is sent to about:blank.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        // destroy() must end the loader thread, which polls the destroyed flag, and leave EventBus
        sniffer.destroy();
        assertFalse(EventBus.getDefault().isRegistered(sniffer));
        // Passes once no thread of the sniffer's loader class is alive.
        DownloadServiceTest.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof VideoSniffer.SniffLoaderThread));
    }

    @Test
    public void aYoukuPageIsPlayedThroughItsEmbeddedPlayer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout container = new LinearLayout(activity);
        sniffer = new VideoSniffer(activity, activity, container, 0);
        // A page event carries the sniffer as its data, the page URL as request id and the fetched
        // HTML as source.
        WebCodeSuccess page = new WebCodeSuccess();
        page.setRequestCode(4098);
        page.setData(sniffer);
        page.setRequestId("https://v.youku.com/v_show/id_XNDk1.html");
        page.setSource("<html></html>");
        EventBus.getDefault().post(page);
        // HTML with "100%" in it is handed over as text: loadData would read it as percent-encoded
        String html = shadowOf((WebView) container.getChildAt(0)).getLastLoadDataWithBaseURL().data;
        // The video id from the page URL path must appear in the embedded player URL, and the
        // layout keeps its 100% width.
        assertTrue(html, html.contains("width:100%;") && html.contains("'http://player.youku.com/embed/XNDk1'"));
    }
}

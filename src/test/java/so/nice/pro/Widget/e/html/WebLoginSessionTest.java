/*
 * Drives a login WebView session by calling its client's callbacks by hand. It checks that a
 * failed main page yields exactly one false result. It also checks that the intercepted main
 * request's response takes its charset from the server's Content-Type.
 */
package so.nice.pro.Widget.e.html;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import so.nice.pro.Widget.download.VideoSnifferTest;

/** Robolectric's WebView loads nothing: the session's client is told what a real WebView would report. */
@RunWith(RobolectricTestRunner.class)
public class WebLoginSessionTest {
    /**
     * A host-lookup failure as a real WebView would report it; it is public so other tests can
     * reuse it.
     */
    public static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    @Test
    public void aFailedMainPageReportsOnlyTheFailureAndTheMainRequestGoesOutWithTheBodysCharset() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            server.enqueue(new MockResponse().setBody("<p>欢迎</p>").setHeader("Content-Type", "text/html; charset=gbk"));
            String page = server.url("/login").toString();
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            List<Boolean> results = new ArrayList<>();
            // The Header query part carries extra request headers as JSON, and each result the
            // session reports is appended to results.
            WebLoginSession session = new WebLoginSession(false, activity, "站", page + "?Header={\"X-A\":\"1\"}", 0, results::add);
            // The view is a private field, so reflection reads it to reach the client the session
            // installed on it.
            WebView view = ReflectionHelpers.getField(session, "webView");
            WebViewClient client = shadowOf(view).getWebViewClient();

            // The charset gbk in the Content-Type comes back as GBK.
            assertEquals("GBK", client.shouldInterceptRequest(view, VideoSnifferTest.request(page)).getEncoding());
            client.onReceivedError(view, VideoSnifferTest.request(page), error());
            // Finishing the page after the error must not report a second result.
            client.onPageFinished(view, page);
            assertEquals("[false]", results.toString());
        }
    }
}

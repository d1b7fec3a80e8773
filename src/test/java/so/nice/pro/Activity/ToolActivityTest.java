/*
 * Robolectric tests for the tool screen. Each case types an input, clicks the button whose label
 * names a tool, and reads the result box. Text tools (Unicode, Base64, JSON formatting, regex,
 * subscription encryption) are checked directly. Page fetches run against a MockWebServer: a plain
 * HTTP fetch is checked on the server side and by waiting for the result, and a WebView fetch is
 * checked through a shadow that records the URL and view. The WebView's client callbacks are then
 * driven by hand.
 */
package so.nice.pro.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import so.nice.pro.R;
import so.nice.pro.Service.DownloadServiceTest;
import so.nice.pro.Widget.download.VideoSnifferTest;
import so.nice.pro.Widget.e.html.WebLoginSessionTest;
import so.nice.pro.http.base64.CryptoUtil;

/**
 * The config installs the recording shadow for every WebView created in these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToolActivityTest.LoadRecordingWebView.class)
public class ToolActivityTest {
    private ToolActivity activity;

    /** Notes the URL a WebView is told to load (Robolectric's WebView loads nothing). */
    @Implements(WebView.class)
    public static class LoadRecordingWebView extends ShadowWebView {
        /**
         * These fields are static, so they hold the last load from any WebView, and they are not
         * cleared between cases.
         */
        static String loaded;
        static WebView view;
        @RealObject WebView real;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Calling super keeps the parent shadow's own record of the last loaded URL.
            super.loadUrl(url);
            loaded = url;
            view = real;
        }
    }

    @Before
    public void start() {
        // a new process: the bus of an earlier case may still wait on a message of its main looper
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        activity = Robolectric.buildActivity(ToolActivity.class).setup().get();
    }

    /**
     * Clicks every button whose label equals the tool name, so a name that matches no button
     * clicks nothing and just returns the current result text.
     */
    private String run(String tool, String input) {
        ((TextView) activity.findViewById(R.id.activity_tool_input)).setText(input);
        ViewGroup buttons = activity.findViewById(R.id.activity_tool_button_layout);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            TextView button = (TextView) buttons.getChildAt(i);
            if (button.getText().toString().equals(tool)) button.performClick();
        }
        return result();
    }

    private String result() {
        return ((TextView) activity.findViewById(R.id.activity_tool_edit_text)).getText().toString();
    }

    @Test
    public void textToolsWriteTheirResultsAndChainOnTheResultBox() {
        // Each decode call passes an empty input and gets back the text encoded on the line
        // before, so with an empty input box the decode tools read the result box.
        assertEquals("\\u4e2da", run("Unicode加密", "中a"));
        assertEquals("中a", run("Unicode解密", ""));
        assertEquals("5L2g5aW9", run("Base64加密", "你好"));
        assertEquals("你好", run("Base64解密", ""));
        // The formatter indents with tabs and keeps the source key order, b before a.
        assertEquals("{\n\t\"b\":1,\n\t\"a\":[\n\t\t1\n\t]\n}", run("Json格式化", "{\"b\":1,\"a\":[1]}"));
        // For input that is not JSON the message is written into the result box, not shown as a
        // toast.
        assertEquals("非Json数据无法使用此工具格式化！", run("Json格式化", "b=1"));
    }

    @Test
    public void regexTestListsTheGroupsOfEachMatch() {
        ((TextView) activity.findViewById(R.id.activity_tool_edit_text)).setText("a1 b2");
        run("测试表达式", "(\\w)(\\d)");
        assertEquals("a\n1\n\nb\n2", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void emptyBoxesAndNonLinksGiveTheToolsMessage() {
        run("Json格式化", "");
        assertEquals("请先输入数据！", ShadowToast.getTextOfLatestToast());
        run("WebPage1获取代码", "127.0.0.1");
        assertEquals("请输入htt或POST开头的链接！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageFetchPostsTheFormWithItsHeadersAndShowsThePage() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("<p>页面</p>").setHeader("Content-Type", "text/html; charset=utf-8"));
            // The input is "POST:" plus the URL, followed by PostBody and Header JSON as query
            // parameters; the recorded path is "/page", so these parameters are removed from the
            // request line, and PostBody {"q":"1"} is sent as the form body q=1.
            run("WebPage1获取代码", "POST:" + server.url("/page") + "?PostBody={\"q\":\"1\"}&Header={\"X-Tool\":\"yes\"}");
            // The fetch runs off the test thread, so the request is awaited for up to 10 seconds.
            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            assertEquals("POST", request.getMethod());
            assertEquals("/page", request.getPath());
            assertEquals("yes", request.getHeader("X-Tool"));
            assertEquals("q=1", request.getBody().readUtf8());
            // The result box shows the placeholder until the fetched page arrives, so this polls
            // until the placeholder is gone.
            DownloadServiceTest.waitFor(() -> !result().equals("获取中..."));
            assertEquals("<p>页面</p>", result());
        }
    }

    @Test
    public void webViewFetchLoadsTheLinkInTheAgentWebView() {
        // Port 9 need not answer, because the shadowed WebView loads nothing; only the requested
        // URL is recorded.
        run("WebPage2获取代码", "http://127.0.0.1:9/page");
        assertEquals("http://127.0.0.1:9/page", LoadRecordingWebView.loaded);
        // Nothing finishes loading, so the result box keeps the placeholder.
        assertEquals("获取中...", result());
    }

    @Test
    public void webViewFetchServesTheMainRequestWithItsCharsetAndAFailedPageShowsOnlyTheFailure() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("<p>页面</p>").setHeader("Content-Type", "text/html; charset=utf-8"));
            String page = server.url("/page").toString();
            run("WebPage2获取代码", page + "?Header={\"X-Tool\":\"yes\"}");
            WebView view = LoadRecordingWebView.view;
            WebViewClient client = shadowOf(view).getWebViewClient();
            // The client answers the main page's request itself by fetching it from the server,
            // and it takes the response encoding from the Content-Type charset, utf-8 giving
            // UTF-8.
            assertEquals("UTF-8", client.shouldInterceptRequest(view, VideoSnifferTest.request(page)).getEncoding());

            // An error on the main request, followed by the page finishing, makes the page's HTML
            // from the JavaScript callback (a JSON string holding an error page) give way to the
            // failure message alone.
            client.onReceivedError(view, VideoSnifferTest.request(page), WebLoginSessionTest.error());
            client.onPageFinished(view, page);
            shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"<head>错误页</head>\"");
            // The result is written through the main looper, so it must idle before the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(result(), result().contains("网页加载失败！"));
        }
    }

    @Test
    public void subscriptionEncryptEncryptsRegexUrlAndApiFields() throws Exception {
        // name is copied as it is, api and listRegex are replaced by encrypted text that
        // CryptoUtil.decrypt turns back into the source, and an "encrypted": true flag is added.
        JSONObject out = new JSONObject(run("订阅加密", "{\"name\":\"站\",\"api\":\"http://127.0.0.1/api\",\"listRegex\":\"<li>(.*?)</li>\"}"));
        assertEquals("站", out.getString("name"));
        assertTrue(out.getBoolean("encrypted"));
        assertNotEquals("http://127.0.0.1/api", out.getString("api"));
        assertEquals("http://127.0.0.1/api", CryptoUtil.decrypt(out.getString("api")));
        assertEquals("<li>(.*?)</li>", CryptoUtil.decrypt(out.getString("listRegex")));
    }

    @Test
    public void subscriptionEncryptCopiesAFieldThatIsNoText() throws Exception {
        // A non-text field such as the number pageUrl is copied unchanged, while the api string is
        // still encrypted.
        JSONObject out = new JSONObject(run("订阅加密", "{\"api\":\"http://127.0.0.1/api\",\"pageUrl\":2}"));
        assertEquals(2, out.getInt("pageUrl"));
        assertEquals("http://127.0.0.1/api", CryptoUtil.decrypt(out.getString("api")));
    }
}

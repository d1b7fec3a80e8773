/*
 * Loads a page in an off-screen AgentWeb WebView so its scripts run, then reads the rendered HTML
 * and posts it as a WebCodeSuccess, or a WebCodeFailure when the main frame fails. The constructor
 * starts loading at once or after a delay through a Timer that returns to the UI thread. load
 * parses the same POST:, PostBody, PostJsonBody and Header URL segments as WebCodeGetter. The
 * request for the page's own URL is fetched with OkHttp so the POST body and custom headers can be
 * applied, while images, non-HTTP schemes and URLs on the noJump list get blank responses.
 */
package so.nice.pro.event;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.DefaultWebClient;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.FormBody;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.data.JsonArrayCallback;
import so.nice.pro.Widget.note.WebCodeLoader;
import so.nice.pro.theme.ThemeColors;
import so.nice.pro.util.HttpUtils;

public class WebViewCodeGetter {
    final private WebCodeLoader loader;
    private AgentWeb agentWeb;
    private Activity activity;
    private WebView webView;
    private OkHttpClient client;
    private int requestCode;
    private String url;
    private Object data;

    private Object extra;
    /**
     * The URL whose request shouldInterceptRequest fetches itself; null for a GET without a Header
     * segment, so such pages load through the WebView alone.
     */
    private String currentUrl;
    /**
     * Values from the Header segment, added to the intercepted request once and then cleared.
     */
    private Map<String, String> headers;
    private String postBody;
    private String postJsonBody;
    /**
     * Substrings from the loader's "noJump" data; a request URL containing any of them is blocked.
     * While null, nothing is blocked.
     */
    private JSONArray noJumpList;

    private boolean isPost;
    /**
     * Set by a main-frame load error; it suppresses the success event that onPageFinished would
     * still post.
     */
    private boolean failed;

    /**
     * With delay 0, load creates the WebView right away, so this must then run on the UI thread;
     * with a delay, the daemon timer's task hops back to the UI thread before loading.
     */
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled", "AddJavascriptInterface"})
    public WebViewCodeGetter(final Activity activity, Object data, int reqCode, String url, Object extra, int delay) {
        this.activity = activity;
        this.url = url;
        this.data = data;
        requestCode = reqCode;
        this.extra = extra;
        client = WebCodeGetter.newClient();

        loader = WebCodeLoader.getInstance(activity.getBaseContext());
        // Requests made before onSuccess fills noJumpList are not filtered.
        loader.requestData("noJump", new JsonArrayCallback() {
            @Override
            public void onSuccess(JSONArray jsonArray) {
                noJumpList = jsonArray;
            }

            @Override
            public void onError(String err) {
            }
        });

        if (delay == 0) {
            load();
        } else {
            Timer timer = new Timer(true);
            TimerTask task = new TimerTask() {
                private void waitDone() {
                    load();
                }

                @Override
                public void run() {
                    activity.runOnUiThread(() -> {
                        waitDone();
                    });
                }
            };
            timer.schedule(task, delay);
        }
    }

    /**
     * Builds the WebView inside a new LinearLayout that this class does not attach, enables
     * JavaScript, cuts the URL segments and starts loading. It also leaves url as the cleaned
     * address, which becomes the requestId of both events.
     */
    public void load() {
        AgentWeb.CommonBuilder builder =
                AgentWeb.with(activity).setAgentWebParent(new LinearLayout(activity.getApplicationContext()),
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))//传入AgentWeb 的父控件 。
                        .useDefaultIndicator((Integer) ThemeColors.themes[0][1]);
        builder.setWebViewClient(new PageClient());
        builder.setWebChromeClient(new ChromeClient());
        builder.setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DISALLOW);


        AgentWeb.PreAgentWeb preAgentWeb = builder.createAgentWeb();

        preAgentWeb.ready();
        agentWeb = preAgentWeb.get();
        webView = agentWeb.getWebCreator().getWebView();
        WebSettings settings = webView.getSettings();
        settings.setSupportMultipleWindows(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setJavaScriptEnabled(true);
        // Same parsing as WebCodeGetter.enqueueUrl, but both bodies are kept;
        // shouldInterceptRequest gives the JSON body priority.
        if (url.startsWith("POST:")) {
            if (url.matches(".*PostBody=\\{.*?\\}.*")) {
                Pattern pattern = Pattern.compile("(\\??&?PostBody=(\\{.*?\\}))");
                Matcher matcher = pattern.matcher(url);
                if (matcher.find()) {
                    String group = matcher.group(1);
                    url = url.replace(group, "");

                    postBody = matcher.group(2);
                }
            }
            if (url.matches(".*PostJsonBody=\\{.*?\\}.*")) {
                Pattern pattern = Pattern.compile("(\\??&?PostJsonBody=(\\{.*?\\}))");
                Matcher matcher = pattern.matcher(url);
                if (matcher.find()) {
                    String group = matcher.group(1);
                    url = url.replace(group, "");

                    postJsonBody = matcher.group(2);
                }
            }
            // Drops "POST:" and marks the cleaned URL for interception.
            currentUrl = url = url.substring(5);
            isPost = true;


        } else {
            isPost = false;
        }

        // A Header segment is parsed into headers and marks the URL for interception; without one,
        // stored cookies are restored for the URL.
        if (url.matches(".*Header=\\{.*?\\}.*")) {
            Pattern pattern = Pattern.compile("(\\??&?Header=(\\{.*?\\}))");
            Matcher matcher = pattern.matcher(url);
            if (matcher.find()) {
                String group = matcher.group(1);
                url = url.replace(group, "");
                String value = matcher.group(2);
                headers = HttpUtils.parseHeaders(activity, url, value);
                currentUrl = url;
            }
        } else {
            HttpUtils.restoreCookies(activity, url);
        }
        // The WebView issues its own request; shouldInterceptRequest replaces it when the URL
        // equals currentUrl.
        webView.loadUrl(url);
    }

    /**
     * Substring match against each noJump entry; a JSONException while reading ends the scan with
     * false.
     */
    public boolean shouldSkipUrl(String url) {
        if (noJumpList == null) return false;
        try {
            for (int i = 0; i < noJumpList.length(); i++) {
                String expr = noJumpList.getString(i);
                if (url.contains(expr)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;

    }

    class PageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            HttpUtils.saveCookies(activity, url);
            webView.evaluateJavascript("'<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>'", value -> {
                String code = toSourceText(value);
                if (code != null) {
                    new SourceBridge().showSource(code);
                }
            });
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest,
                                    WebResourceError webResourceError) {
            super.onReceivedError(webView, webResourceRequest, webResourceError);
            // Sub-resource errors are ignored; only a failed main frame is reported.
            if (webResourceRequest.isForMainFrame()) {
                failed = true;
                postFailure(new Exception("\u7f51\u9875\u52a0\u8f7d\u5931\u8d25\uff01"));
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            StringDecoder.decode("BAoMKgwBRRcXGycKHFs=");
            // Removed from the WebView's header map so it is not copied into the OkHttp request
            // below.
            request.getRequestHeaders().remove("x-requested-with");

            // Schemes other than http(s), except about:blank and URLs containing text/html, get a
            // blank response and are not loaded.
            if (!url.startsWith("http") && !url.equals("about:blank") && !url.contains("text/html")) {
                return new WebResourceResponse(null, null, null);
            }
            if (shouldSkipUrl(url)) return new WebResourceResponse(null, null, null);

            if (HttpUtils.isImageUrl(url)) return new WebResourceResponse(null, null, null);
            // Only the page's own URL is fetched here; every other request gets the WebView's
            // default handling.
            if (url.equals(currentUrl)) {

                try {

                    Request.Builder builder = new Request.Builder();
                    Map<String, String> requestHeaders = request.getRequestHeaders();
                    // Header-segment values override the WebView's headers of the same name.
                    if (headers != null) requestHeaders.putAll(headers);
                    for (Map.Entry<String, String> item : requestHeaders.entrySet()) {
                        builder.addHeader(item.getKey(), item.getValue());
                    }

                    // Both are cleared after first use, so a later request for currentUrl carries
                    // no Header values and, for POST, the bodies below are nulled too, leaving an
                    // empty form.
                    requestHeaders.clear();
                    if (headers != null) headers.clear();

                    if (isPost) {
                        RequestBody body = null;
                        // The JSON body wins over the form body when both were given.
                        if (postJsonBody != null) {
                            body = RequestBody.create(postJsonBody, HttpUtils.jsonMediaType);
                            postJsonBody = null;
                        }
                        if (postBody != null && body == null) {
                            FormBody.Builder formBuilder = new FormBody.Builder();
                            HttpUtils.addFormFields(postBody, formBuilder);
                            body = formBuilder.build();
                            postBody = null;
                        }
                        if (body == null) {
                            FormBody.Builder formBuilder = new FormBody.Builder();
                            body = formBuilder.build();
                        }
                        builder.url(url);
                        builder.post(body);
                    } else {
                        builder.url(url);
                        builder.get();
                    }
                    Request httpRequest = builder.build();
                    Response response = client.newCall(httpRequest).execute();
                    if (response.isSuccessful()) {
                        // The Set-Cookie value is synced under the final URL after OkHttp's own
                        // redirects.
                        String setCookie = response.header("Set-Cookie", null);
                        if (setCookie != null) {
                            HttpUtils.syncCookies(response.request().url().toString(), setCookie);
                        }
                        // The WebView reads the body stream directly, with the charset taken from
                        // HttpUtils.charsetOf.
                        return new WebResourceResponse(StringDecoder.decode("JwoWHUwNVD0e"),
                                HttpUtils.charsetOf(response.body()), response.body().byteStream());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A non-2xx status or any exception above falls back to the WebView loading the URL
            // itself.
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // http(s), text/html and about:blank URLs get the library's default handling; any
            // other URL returns false, leaving the WebView to load it.
            if (url.startsWith("http") || url.contains("text/html") || url.equals("about:blank")) {
                return super.shouldOverrideUrlLoading(view, request);
            } else {
                return false;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (url.startsWith("http") || url.contains("text/html") || url.equals("about:blank")) {
                return super.shouldOverrideUrlLoading(webView, url);
            } else {
                return false;
            }
        }
    }

    class ChromeClient extends WebChromeClient {
        /**
         * Alerts are confirmed at once, so no dialog blocks the page's scripts.
         */
        @Override
        public boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
            jsResult.confirm();
            return true;
        }
    }

    /**
     * Must run on the UI thread; showSource posts it there.
     */
    public void destroyWebView() {
        webView.destroy();
    }

    /**
     * evaluateJavascript hands back a JSON value; wrapping it in [ ] and reading element 0
     * unquotes and unescapes a string, e.g. "\"a\\nb\"" becomes a, newline, b. The text "null",
     * meaning no result, gives null.
     */
    private static String toSourceText(String value) {
        if (value == null || "null".equals(value)) return null;
        try {
            return new JSONArray("[" + value + "]").getString(0);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private final class SourceBridge {
        @JavascriptInterface
        public void showSource(String code) {
            // Posts before the WebView is destroyed, unless the main frame failed to load (its
            // failure is already posted); destruction is sent to the UI thread because this
            // callback may run elsewhere.
            if (!failed) postSuccess(code);
            activity.runOnUiThread(() -> {
                destroyWebView();
            });
        }
    }

    /**
     * Only main-frame load errors reach here.
     */
    public void postFailure(Exception exception) {
        WebCodeFailure failure = new WebCodeFailure();
        failure.setException(exception);
        failure.setRequestId(url);
        failure.setData(data);
        failure.setRequestCode(requestCode);
        failure.setExtra(extra);
        EventBus.getDefault().post(failure);
    }

    /**
     * Same identification as postFailure; url is the address after load cut its segments.
     */
    public void postSuccess(String source) {
        WebCodeSuccess success = new WebCodeSuccess();
        success.setRequestId(url);
        success.setRequestCode(requestCode);
        success.setData(data);
        success.setExtra(extra);
        success.setSource(source);
        EventBus.getDefault().post(success);
    }
}

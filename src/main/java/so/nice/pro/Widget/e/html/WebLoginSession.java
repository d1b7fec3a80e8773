/*
 * Loads a site's login page in an AgentWeb WebView placed in a detached layout, saves its cookies,
 * and reports whether the main page loaded. load runs at once, or after the delay on the UI
 * thread. It strips the POST, PostBody, PostJsonBody and Header markers from the address and loads
 * what remains. PageClient then answers requests: blocked and image URLs get empty responses, and
 * the target address is fetched again through OkHttp so the stripped method, body and headers
 * apply. The first finished page or main-page error ends the session and destroys the WebView.
 */
package so.nice.pro.Widget.e.html;

import android.app.Activity;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.DefaultWebClient;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.callback.VideoSearcher;
import so.nice.pro.Widget.data.JsonArrayCallback;
import so.nice.pro.Widget.note.WebCodeLoader;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.theme.ThemeColors;
import so.nice.pro.util.HttpUtils;

public class WebLoginSession {
    private static final String LOG_TAG = StringDecoder.decode("BAoMOQICRRwdCDoB");
    private final String title;
    /**
     * When true, the replayed target request carries only the parsed Header values. When false,
     * those values are merged over the WebView's own headers.
     */
    private final boolean replaceHeaders;
    public LoginCallback listener;
    /**
     * Header values parsed from the address. They are emptied after the first replayed request, so
     * only that request gets them.
     */
    private Map<String, String> extraHeaders;
    private Activity activity;
    private AgentWeb agent;
    private WebView webView;
    private OkHttpClient httpClient;
    private WebCodeLoader jsBridge;
    private boolean isPost;
    private String url;
    /**
     * Address whose request is replayed through OkHttp. It is set for POST addresses and whenever
     * a Header marker was stripped; otherwise it stays null and nothing is replayed.
     */
    private String postTargetUrl;
    /**
     * Raw form body text taken from PostBody, cleared once it is sent.
     */
    private String postBody;
    private String postJsonBody;
    /**
     * Substrings read from the "noJump" data; any URL containing one of them is blocked. It stays
     * null until that request answers, and stays null if it fails, so nothing is blocked then.
     */
    private JSONArray blockedUrls;
    /**
     * Set by the first finished page or main-URL error, so any later ones do nothing.
     */
    private boolean finished;

    public WebLoginSession(boolean replaceHeaders, Activity activity, String title, String url, int delay) {
        this(replaceHeaders, activity, title, url, delay, null);
    }

    /**
     * Placeholders in the address are filled here, before load strips its markers.
     */
    public WebLoginSession(boolean replaceHeaders, final Activity activity, String title, String url, int delay, LoginCallback callback) {
        this.replaceHeaders = replaceHeaders;
        this.url = VideoSearcher.replacePlaceholders(activity, url);
        this.activity = activity;
        this.title = title;
        this.listener = callback;
        httpClient = WebCodeGetter.newClient();
        jsBridge = WebCodeLoader.getInstance(activity.getBaseContext());
        // Until this reply sets the list, isBlocked lets every URL through.
        jsBridge.requestData("noJump", new JsonArrayCallback() {
            @Override
            public void onSuccess(JSONArray result) {
                blockedUrls = result;
            }

            @Override
            public void onError(String error) {
            }
        });

        if (delay != 0) {
            // A daemon Timer waits out the delay, then load is posted to the UI thread because the
            // WebView must be built there.
            new Timer(true).schedule(new TimerTask() {
                @Override
                public void run() {
                    activity.runOnUiThread(() -> load());
                }
            }, delay);
        } else load();
    }

    public void load() {
        AgentWeb.CommonBuilder builder = AgentWeb.with(activity)
                .setAgentWebParent(new LinearLayout(activity.getApplicationContext()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT)).useDefaultIndicator((int) ThemeColors.themes[0][1]);
        builder.setWebViewClient(new PageClient());
        builder.setWebChromeClient(new ChromeClient());
        builder.setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DISALLOW);
        AgentWeb.PreAgentWeb ready = builder.createAgentWeb();
        ready.ready();
        agent = ready.get();
        webView = agent.getWebCreator().getWebView();
        webView.getSettings().setSupportMultipleWindows(true);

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
            url = url.substring(5);
            isPost = true;
            postTargetUrl = url;
        } else isPost = false;
        // The same stripping is done for Header in either mode. The target becomes the stripped
        // address, so GET requests are replayed only when headers were given.
        if (url.matches(".*Header=\\{.*?\\}.*")) {
            Pattern pattern = Pattern.compile("(\\??&?Header=(\\{.*?\\}))");
            Matcher matcher = pattern.matcher(url);
            if (matcher.find()) {
                String header =matcher.group(1);
                url = url.replace(header, "");
                header = matcher.group(2);
                extraHeaders = HttpUtils.parseHeaders(activity,url,header);
                postTargetUrl = url;
            }
        }
        // The loaded address has all markers removed, and onReceivedError compares against this
        // value.
        webView.loadUrl(url);
    }

    /**
     * Plain substring test against each list entry. An entry that cannot be read as a string stops
     * the scan and returns false.
     */
    public boolean isBlocked(String url) {
        if (blockedUrls == null) return false;
        try {
            for (int i = 0; i < blockedUrls.length(); i++) {
                String blocked = blockedUrls.getString(i);
                if (url.contains(blocked)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void destroyWeb(){
        webView.destroy();
    }

    class PageClient extends WebViewClient {
        /**
         * Addresses that are not http(s) or about:blank and do not contain "text/html" return
         * false, which lets the WebView load them itself. The rest go to the base client's
         * handling.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!url.startsWith("http") && !url.contains("text/html") && !url.equals("about:blank")) {
                return false;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (!url.startsWith("http") && !url.contains("text/html") && !url.equals("about:blank")) {
                return false;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The first finished page reports success and tears down the WebView, unless the main
            // URL failed first; later pages report nothing.
            super.onPageFinished(view, url);
            // Cookies are saved for every finished page, even after the result was reported.
            HttpUtils.saveCookies(activity,url);
            String TAG1 = StringDecoder.decode("PAE+CAQAZjkcBiAHCw1ZRUw/FQY9Tx0cAAZFIwE=");
            if (finished) return;
            finished = true;
            // The callback runs before the WebView is destroyed.
            if (listener != null) listener.onLoginResult(true);
            activity.runOnUiThread(() -> destroyAndFinish());
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only an error on the main URL counts as a login failure. Errors on subresources are
            // ignored, and so is an error after the result is reported.
            if (request.getUrl().toString().equals(url) && !finished) {
                finished = true;
                activity.runOnUiThread(() -> showLoginFailure());
            }
        }

        private void destroyAndFinish() {
            destroyWeb();
        }

        private void showLoginFailure() {
            // Without a callback, the failure is shown as a toast naming the site.
            if (listener != null)
                listener.onLoginResult(false);
            else
                Toast.makeText(activity.getBaseContext(), title + "登陆失败！", Toast.LENGTH_SHORT).show();
            destroyWeb();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            Map<String, String> headers = request.getRequestHeaders();
            // Removed from the request's header map before that map can be copied into a replayed
            // request.
            headers.remove("x-requested-with");
            if (url.startsWith("http") || url.equals("about:blank") || url.contains("text/html")) {
                if (isBlocked(url))
                    return new WebResourceResponse(null, null, null);
                else if (HttpUtils.isImageUrl(url))
                    return new WebResourceResponse(null, null, null);
                else if (url.equals(postTargetUrl)) {
                    try {
                        Request.Builder builder = new Request.Builder();
                        // Worked case: page headers {A:1,B:2} and Header {B:9} give A:1 and B:9
                        // when replaceHeaders is false, but only B:9 when it is true.
                        if (replaceHeaders) {
                            if (extraHeaders != null) {
                                for (Map.Entry<String, String> entry : extraHeaders.entrySet()) {
                                    builder.addHeader(entry.getKey(), entry.getValue());
                                }
                                extraHeaders.clear();
                            }
                        } else {
                            if (extraHeaders != null) {
                                headers.putAll(extraHeaders);
                                extraHeaders.clear();
                            }
                            for (Map.Entry<String, String> entry : headers.entrySet()) {
                                builder.addHeader(entry.getKey(), entry.getValue());
                            }
                            headers.clear();
                        }
                        if (isPost) {
                            RequestBody body = null;
                            // A JSON body is preferred over a form body, and the body that is sent
                            // is cleared. When neither remains, the POST sends an empty form.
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
                            if (body == null)
                                body = new FormBody.Builder().build();
                            builder.url(url);
                            builder.post(body);
                        } else {
                            builder.url(url);
                            builder.get();
                        }
                        Request okRequest = builder.build();
                        Response response = httpClient.newCall(okRequest).execute();
                        // Set-Cookie values are synced for the final request URL, which can differ
                        // from the target after redirects.
                        if (response.isSuccessful()) {
                            String setCookieHeader = response.header("Set-Cookie", null);
                            if (setCookieHeader != null) {
                                String responseUrl = response.request().url().toString();
                                HttpUtils.syncCookies(responseUrl,setCookieHeader);
                            }
                            // The response stream is handed to the WebView with the charset read
                            // from the response body.
                            return new WebResourceResponse(StringDecoder.decode("JwoWHUwNVD0e"), HttpUtils.charsetOf(response.body()), response.body().byteStream());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else return new WebResourceResponse(null, null, null);
            // A failed or unsuccessful replay, and any other allowed URL, falls back to the normal
            // load.
            return super.shouldInterceptRequest(view, request);
        }
    }

    class ChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Alerts are confirmed at once, so no dialog holds up the page.
            result.confirm();
            return true;
        }
    }

    /**
     * Receives true after the first finished page and false when the main address fails.
     */
    public interface LoginCallback {
        void onLoginResult(boolean success);
    }

}

package so.nice.pro.Widget.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.DefaultWebClient;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Proxy;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import so.nice.pro.Activity.PlayerActivity;
import so.nice.pro.R;
import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.data.JsonArrayCallback;
import so.nice.pro.Widget.data.JsonObjectCallback;
import so.nice.pro.Widget.data.repo.SubscribeManager;
import so.nice.pro.Widget.note.WebCodeLoader;
import so.nice.pro.theme.ThemeColors;
import so.nice.pro.util.HttpUtils;
import so.nice.pro.http.base64.CryptoUtil;
import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;

public class VideoSniffer {
    private static final String TAG = "VideoSniffer";
    private SnifferListener listener;
    private AgentWeb agentWeb;
    private WebView webView;
    private WebCodeGetter webCodeFetcher;
    private SubscribeManager analysisBridge;
    private WebCodeLoader noJumpBridge;
    private Sniffer sniffWorker;
    private Activity activity;
    private Context context;
    private SniffLoaderThread loaderThread;
    private volatile boolean loadPending;
    private JSONArray noJumpWords;
    private JSONObject apiConfig;
    private LinkedBlockingQueue<SniffRequest> resourceQueue;
    private LinkedBlockingQueue<MediaInfo> taskQueue;
    private OkHttpClient httpClient;
    private String targetType;
    private String postBody;
    private volatile boolean destroyed;
    private String pendingUrl;
    private JSONObject skipConfig;
    private Map<String, String> extraHeaders;
    private String sniffPattern;
    private boolean postRequest;
    private String postJsonBody;
    private String excludePattern;
    private MediaInfo currentTask;
    private boolean codeInjected;
    private Timer delayTimer;
    private boolean delayPending;
    private boolean directLoad;
    private Timer timeoutTimer;

    private String buildRemoveScript(String[][] pairs) {
        StringBuilder js = new StringBuilder();
        js.append("javascript:");
        for (int i = 0; i < pairs.length; i++) {
            js.append("document.getElementsBy" + pairs[i][0] + "('" + pairs[i][1] + "')[0].remove();");
        }
        return js.toString();
    }

    private void loadPlayUrl(String url, MediaInfo task) throws JSONException {
        String customSite = null;
        String analysisApi = null;
        if (!(this.activity instanceof PlayerActivity)) {
            if (this.skipConfig != null && this.skipConfig.has(url)) {
                JSONObject skip = this.skipConfig.getJSONObject(url);
                customSite = skip.optBoolean("encrypted", false)
                        ? CryptoUtil.decrypt(skip.getString("skipUrl"))
                        : skip.getString(StringDecoder.decode(""));
            }
            Matcher matcher = Pattern.compile("https?://.*\\.(.*?)\\..*/").matcher(url);
            if (!(url.matches(StringDecoder.decode("")) || this.apiConfig == null || !matcher.find())) {
                // Look up an analysis api that supports this host, preferring the last used one
                String host = matcher.group(1);
                String lastApi = this.activity.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("lastApi", null);
                Iterator<String> it = this.apiConfig.keys();
                while (it.hasNext()) {
                    String apiKey = it.next();
                    if (analysisApi == null || apiKey.equals(lastApi)) {
                        JSONObject apiEntry = this.apiConfig.getJSONObject(apiKey);
                        JSONArray supportedHosts = apiEntry.getJSONArray("support");
                        for (int i = 0; i < supportedHosts.length(); i++) {
                            if (supportedHosts.getString(i).equals(host)) {
                                if (apiEntry.optBoolean(StringDecoder.decode(""), false)) {
                                    analysisApi = CryptoUtil.decrypt(apiEntry.getString("api"));
                                } else {
                                    analysisApi = apiEntry.getString(StringDecoder.decode(""));
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
        String targetUrl;
        if (customSite != null) {
            targetUrl = customSite;
            this.webView.loadUrl(targetUrl);
        } else if (analysisApi == null && !url.matches(StringDecoder.decode(""))) {
            targetUrl = url;
            if (url.contains("m.ixigua.com")) {
                targetUrl = url.replace("m.ixigua.com", "www.ixigua.com").replace("http://", "https://");
            }
            if (targetUrl.matches(StringDecoder.decode("")) || !isParsedSite(targetUrl)) {
                this.directLoad = true;
                this.webView.loadUrl(targetUrl);
            } else {
                this.webCodeFetcher.fetch(4098, targetUrl);
            }
        } else {
            String apiUrl;
            if (analysisApi != null) {
                apiUrl = analysisApi + url;
            } else {
                apiUrl = url;
            }
            this.webView.loadDataWithBaseURL(apiUrl, "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + TextUtils.htmlEncode(task.getSourceName() + " " + task.getItemName()) + "</title><style type=\"text/css\">body,html,div{background-color:#000;padding: 0;margin: 0;width:100%;height:100%;color:#aaa;}</style></head><body><iframe width=\"100%\" height=\"100%\" allowTransparency=\"true\" frameborder=\"0\" allowfullscreen=\"true\" scrolling=\"no\" src=\"" + TextUtils.htmlEncode(apiUrl) + "\"></iframe></body></html>", "text/html", "utf-8", null);
        }
    }

    private InputStream createPlaceholderStream() {
        Bitmap bitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.bg_web_alpha_picture);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    private void routeLoad(String url, MediaInfo task) {
        if (!url.contains("query=") || !url.contains("sogou.com")) {
            try {
                loadPlayUrl(url, task);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            this.webCodeFetcher.fetchWithData(4097, url, task);
        }
    }

    private void prepareRequest(String url, MediaInfo task) {
        String resolvedUrl = url;
        Matcher m;
        // "POST:" urls may carry PostBody / PostJsonBody parameters that are sent as the request body
        if (resolvedUrl.startsWith("POST:")) {
            if (resolvedUrl.matches(".*PostBody=\\{.*?\\}.*")) {
                m = Pattern.compile("(\\??&?PostBody=(\\{.*?\\}))").matcher(resolvedUrl);
                if (m.find()) {
                    resolvedUrl = resolvedUrl.replace(m.group(1), "");
                    this.postBody = m.group(2);
                }
            }
            if (resolvedUrl.matches(".*PostJsonBody=\\{.*?\\}.*")) {
                m = Pattern.compile("(\\??&?PostJsonBody=(\\{.*?\\}))").matcher(resolvedUrl);
                if (m.find()) {
                    resolvedUrl = resolvedUrl.replace(m.group(1), "");
                    this.postJsonBody = m.group(2);
                }
            }
            resolvedUrl = resolvedUrl.substring(5);
            this.pendingUrl = resolvedUrl;
            this.postRequest = true;
        } else {
            this.postRequest = false;
        }
        if (resolvedUrl.matches(".*Header=\\{.*?\\}.*")) {
            m = Pattern.compile("(\\??&?Header=(\\{.*?\\}))").matcher(resolvedUrl);
            if (m.find()) {
                resolvedUrl = resolvedUrl.replace(m.group(1), "");
                String headerJson = m.group(2);
                this.extraHeaders = HttpUtils.parseHeaders(this.activity, resolvedUrl, headerJson);
                this.pendingUrl = resolvedUrl;
            }
        } else {
            HttpUtils.restoreCookies(this.context, resolvedUrl);
        }
        this.currentTask = task;
        this.excludePattern = task.getExcludeRegex();
        this.sniffPattern = task.getTargetRegex();
        this.targetType = task.getTargetExtensions();
        String finalUrl = resolvedUrl;
        this.activity.runOnUiThread(() -> routeLoad(finalUrl, task));
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled", "AddJavascriptInterface"})
    public VideoSniffer(Activity activity, Context context, ViewGroup container, int themeIndex) {
        this.activity = activity;
        this.context = context;
        EventBus.getDefault().register(this);
        AgentWeb.CommonBuilder webBuilder = AgentWeb.with(activity)
                .setAgentWebParent(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator((Integer) ThemeColors.themes[themeIndex][1]);
        webBuilder.setWebViewClient(new SnifferWebClient());
        webBuilder.setWebChromeClient(new SnifferChromeClient());
        webBuilder.setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DISALLOW);
        AgentWeb.PreAgentWeb preparedWeb = webBuilder.createAgentWeb();
        preparedWeb.ready();
        agentWeb = preparedWeb.get();
        webView = agentWeb.getWebCreator().getWebView();
        WebSettings settings = webView.getSettings();
        settings.setSupportMultipleWindows(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setJavaScriptEnabled(true);
        taskQueue = new LinkedBlockingQueue<>();
        resourceQueue = new LinkedBlockingQueue<>();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        builder.retryOnConnectionFailure(true);
        builder.proxy(Proxy.NO_PROXY);
        builder.connectTimeout(15L, TimeUnit.SECONDS);
        httpClient = builder.build();
        sniffWorker = new Sniffer(this, resourceQueue);
        sniffWorker.start();
        noJumpBridge = WebCodeLoader.getInstance(context);
        noJumpBridge.requestData("noJump", new JsonArrayCallback() {
            @Override
            public void onError(String message) {
            }

            @Override
            public void onSuccess(JSONArray words) {
                VideoSniffer.this.noJumpWords = words;
            }
        });
        webCodeFetcher = new WebCodeGetter(this, context);
        analysisBridge = SubscribeManager.getInstance(context.getApplicationContext());
        analysisBridge.requestData("analysisApi", new JsonObjectCallback() {
            @Override
            public void onError(String message) {
                VideoSniffer.this.startSniffing();
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(JSONObject apis) {
                VideoSniffer.this.apiConfig = apis;
                VideoSniffer.this.analysisBridge.requestData("sniffUrlSkip", new JsonObjectCallback() {
                    @Override
                    public void onError(String message) {
                        VideoSniffer.this.startSniffing();
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(JSONObject skips) {
                        VideoSniffer.this.skipConfig = skips;
                        VideoSniffer.this.startSniffing();
                    }
                });
            }
        });
    }

    public String getHeaderRemovalScript(String url) {
        if (url.contains("bilibili.com")) {
            return buildRemoveScript(new String[][]{{"ClassName", "b-top-nav"}});
        }
        if (url.contains("mgtv.com")) {
            return buildRemoveScript(new String[][]{
                    {StringDecoder.decode(""), "mg-down-btn"},
                    {StringDecoder.decode(""), "mg-header-topnav"},
                    {StringDecoder.decode(""), "mg-header-bar"}
            });
        }
        if (url.contains("baofeng.com")) {
            return buildRemoveScript(new String[][]{{"TagName", "header"}});
        }
        if (url.contains("iqiyi.com")) {
            return buildRemoveScript(new String[][]{{StringDecoder.decode(""), "m-navigation"}});
        }
        if (url.contains("film.sohu.com")) {
            return buildRemoveScript(new String[][]{{StringDecoder.decode(""), "js_header"}});
        }
        if (url.contains("cctv.com")) {
        } else {
            if (!url.contains("fun.tv")) {
                if (!url.contains("funshion.com")) {
                    if (!url.contains("le.com")) {
                        return null;
                    }
                    return buildRemoveScript(new String[][]{{StringDecoder.decode(""), "headBox"}});
                }
            }
            return buildRemoveScript(new String[][]{{StringDecoder.decode(""), "g-hd"}});
        }
        return buildRemoveScript(new String[][]{
                {StringDecoder.decode(""), "title_area"},
                {StringDecoder.decode(""), "head_diceng"}
        });
    }

    public int getPendingCount() {
        return this.taskQueue.size();
    }

    public boolean isDestroyed() {
        return this.destroyed;
    }

    public boolean matchesNoJump(String url) {
        if (noJumpWords == null) {
            return false;
        }
        try {
            for (int i = 0; i < noJumpWords.length(); i++) {
                if (url.contains(noJumpWords.getString(i))) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void startSniffing() {
        this.loadPending = true;
        loaderThread = new SniffLoaderThread();
        loaderThread.start();
    }

    public void handleSearchCode(WebCodeSuccess data) throws JSONException {
        String targetUrl;
        String source = data.getSource();
        if (source == null || source.equals("")) {
            targetUrl = data.getRequestId();
            this.webCodeFetcher.fetch(4097, targetUrl);
        } else {
            if (source.contains("window.location.replace('")) {
                int contentStart = source.indexOf("window.location.replace('") + "window.location.replace('".length();
                targetUrl = source.substring(contentStart, source.indexOf("'", contentStart));
            } else {
                targetUrl = data.getRequestId();
            }
            loadPlayUrl(targetUrl, (MediaInfo) data.getExtra());
        }
    }

    public void setListener(SnifferListener snifferListener) {
        this.listener = snifferListener;
    }

    public void addTask(MediaInfo info) {
        this.taskQueue.add(info);
    }

    public void handleVideoPageCode(WebCodeSuccess data) {
        String source = data.getSource();
        String pageUrl = data.getRequestId();
        if (source != null && !source.equals("")) {
            this.codeInjected = true;
            if (pageUrl != null && pageUrl.contains("youku.com") && pageUrl.indexOf("id_") != -1) {
                int idEnd = pageUrl.indexOf("?");
                if (idEnd == -1) {
                    idEnd = pageUrl.length();
                }
                String videoId = pageUrl.substring(pageUrl.indexOf("id_") + 3, idEnd).replace(".html", "");
                String iframe = "<iframe src='http://player.youku.com/embed/" + TextUtils.htmlEncode(videoId)
                        + "' frameborder=0 'allowfullscreen'></iframe>";
                this.webView.loadDataWithBaseURL(null, "<html><body><style type=\"text/css\">body,html,video,iframe{background-color:#000;padding: 0;margin: 0;width:100%;height:100%;color:#aaa;}</style>"
                        + iframe + "</body></html>", "text/html", "utf-8", null);
                return;
            }
            if (pageUrl != null && pageUrl.contains("tudou.com") && pageUrl.indexOf("==.html") != -1) {
                String videoId = pageUrl.substring(pageUrl.lastIndexOf("/") + 1, pageUrl.indexOf(StringDecoder.decode("")));
                String debugMsg = StringDecoder.decode("") + videoId;
                String start = StringDecoder.decode("");
                String beforeFrame = StringDecoder.decode("");
                String iframe = StringDecoder.decode("") + TextUtils.htmlEncode(videoId)
                        + StringDecoder.decode("");
                String end = StringDecoder.decode("");
                this.webView.loadData(start + beforeFrame + iframe + end, StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
            if (pageUrl != null && source != null && (!source.equals("") && pageUrl.contains("v.qq.com"))) {
                String videoId;
                if (pageUrl.contains("vid=")) {
                    int vidStart = pageUrl.indexOf("vid=");
                    int vidEnd = pageUrl.indexOf("&", vidStart);
                    if (vidEnd == -1) {
                        vidEnd = pageUrl.length();
                    }
                    videoId = pageUrl.substring(vidStart, vidEnd);
                } else {
                    int vidIndex = source.indexOf("\"vid\":\"") + 7;
                    videoId = StringDecoder.decode("") + source.substring(vidIndex, source.indexOf("\"", vidIndex));
                }
                String debugMsg = StringDecoder.decode("") + videoId;
                String start = StringDecoder.decode("");
                String beforeFrame = StringDecoder.decode("");
                String iframe = "<iframe src='https://v.qq.com/txp/iframe/player.html?" + TextUtils.htmlEncode(videoId)
                        + StringDecoder.decode("");
                String end = StringDecoder.decode("");
                this.webView.loadData(start + beforeFrame + iframe + end, StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
            if (pageUrl != null && source != null && !source.equals("") && pageUrl.contains("tv.sohu.com")) {
                int srcIndex = source.indexOf("vid:") + 4;
                String videoId = source.substring(srcIndex, source.indexOf(",", srcIndex)).replaceAll("'", "");
                String debugMsg = StringDecoder.decode("") + videoId;
                String start = StringDecoder.decode("");
                String beforeFrame = StringDecoder.decode("");
                String iframe = "<iframe frameborder=\"0\" src=\"https://tv.sohu.com/s/sohuplayer/iplay.html?vid=" + TextUtils.htmlEncode(videoId)
                        + "&autoplay=true&disablePlaylist=true\" allowFullScreen=\"true\" scrolling=\"no\"></iframe>";
                String end = StringDecoder.decode("");
                this.webView.loadData(start + beforeFrame + iframe + end, StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
            if (pageUrl != null && source != null && !source.equals("") && pageUrl.contains("pptv.com")) {
                int endIndex = source.indexOf("\"cid\":");
                String videoId = source.substring(endIndex + 6, source.indexOf(StringDecoder.decode(""), endIndex));
                String debugMsg = StringDecoder.decode("") + videoId;
                String start = StringDecoder.decode("");
                String beforeFrame = StringDecoder.decode("");
                String iframe = "<iframe src=\"http://player.pptv.com/iframe/index.html#id=" + TextUtils.htmlEncode(videoId)
                        + "&ctx=o%3Dv_share\" frameborder=0 'allowfullscreen'></iframe>";
                String end = StringDecoder.decode("");
                this.webView.loadData(start + beforeFrame + iframe + end, StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
            if (pageUrl != null && pageUrl.contains("wasu.cn")) {
                String videoId = pageUrl.substring(pageUrl.lastIndexOf(StringDecoder.decode("")) + 1,
                        pageUrl.indexOf(StringDecoder.decode("")));
                String debugMsg = StringDecoder.decode("") + videoId;
                String start = StringDecoder.decode("");
                String beforeFrame = StringDecoder.decode("");
                String iframe = "<iframe src='https://www.wasu.cn/Play/iframe/id/" + TextUtils.htmlEncode(videoId)
                        + StringDecoder.decode("");
                String end = StringDecoder.decode("");
                this.webView.loadData(start + beforeFrame + iframe + end, StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
            if (!pageUrl.contains("cctv.com") && !pageUrl.contains("cntv.cn")) {
                if (pageUrl.contains("1905.com")) {
                    Document doc2 = Jsoup.parse(source);
                    try {
                        doc2.getElementsByTag("header").remove();
                        doc2.getElementById("app_store").remove();
                        doc2.getElementsByClass("open-app").remove();
                        doc2.getElementsByClass("blueStyle").remove();
                        doc2.getElementsByClass("floatMark nonVIP").remove();
                    } catch (NullPointerException e2) {
                        e2.printStackTrace();
                    }
                    this.webView.loadDataWithBaseURL(pageUrl, doc2.toString(), StringDecoder.decode(""), StringDecoder.decode(""), pageUrl);
                }
                return;
            }
            Document doc = Jsoup.parse(source);
            try {
                doc.getElementById("header_20180723").remove();
                doc.getElementsByClass("ind_footersearch2_xq18058_cemg").remove();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            this.webView.loadDataWithBaseURL(pageUrl, doc.toString(), StringDecoder.decode(""), StringDecoder.decode(""), pageUrl);
            return;
        }
        this.webCodeFetcher.fetch(4098, pageUrl);
    }

    public void destroy() {
        this.httpClient.dispatcher();
        if (this.timeoutTimer != null) {
            this.timeoutTimer.cancel();
        }
        this.destroyed = true;
        EventBus.getDefault().unregister(this);
        this.webView.destroy();
        if (this.sniffWorker != null) {
            this.sniffWorker.stopWorkers();
        }
        if (!(this.loaderThread == null || this.loaderThread.isInterrupted())) {
            this.loaderThread.interrupt();
        }
    }

    public boolean isParsedSite(String url) {
        if (url.contains("cctv.com")) {
            return true;
        } else if (url.contains("cntv.cn")) {
            return true;
        } else if (url.contains("1905.com")) {
            return true;
        } else {
            if (url.contains("youku.com")) {
                return true;
            } else if (url.contains("tudou.com")) {
                return true;
            } else if (url.contains("v.qq.com")) {
                return true;
            } else if (url.contains("tv.sohu.com")) {
                return true;
            } else {
                if (url.contains("pptv.com")) {
                    return true;
                }
                return url.contains("wasu.cn");
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeFailure(WebCodeFailure event) {
        event.getData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeSuccess(WebCodeSuccess event) {
        if (event.getData() == this) {
            switch (event.getRequestCode()) {
                case 4097:
                    try {
                        handleSearchCode(event);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                case 4098:
                    handleVideoPageCode(event);
                    return;

                default:
                    return;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSniffOut(SniffResult event) {
        if (event.getTag() == this) {
            if (this.timeoutTimer != null) {
                this.timeoutTimer.cancel();
            }
            Map<String, String> resHeaders = event.getHeaders();
            resHeaders.remove("Range");
            resHeaders.remove("range");
            SniffedVideo sniffedVideo = new SniffedVideo(this.currentTask.getSourceName(), this.currentTask.getTitle(), this.currentTask.getItemName(), this.currentTask.getUrl(), event.getMimeType(), event.getExtension(), event.getUrl(), resHeaders, this.currentTask.getExtra());
            if (event.getResponse() != null) {
                sniffedVideo.setResponse(event.getResponse());
            }
            this.webView.loadUrl("about:blank");
            if (this.listener != null) {
                this.listener.onSniffed(sniffedVideo);
            }
            this.loadPending = true;
        }
    }

    class SniffLoaderThread extends Thread {
        SniffLoaderThread() {
        }

        @Override
        public void run() {
            while (true) {
                if (VideoSniffer.this.destroyed) {
                    return;
                }
                if (VideoSniffer.this.loadPending) {
                    VideoSniffer.this.loadPending = false;
                    try {
                        MediaInfo task = VideoSniffer.this.taskQueue.take();

                        Thread.sleep(task.getWaitTime());
                        if (VideoSniffer.this.timeoutTimer != null) {
                            VideoSniffer.this.timeoutTimer.cancel();
                        }
                        VideoSniffer.this.timeoutTimer = new Timer(true);
                        VideoSniffer.this.timeoutTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                String errorMsg;
                                if (VideoSniffer.this.listener != null) {
                                    if (VideoSniffer.this.currentTask != null) {
                                        errorMsg = "嗅探超时！" + VideoSniffer.this.currentTask.getItemName();
                                    } else {
                                        errorMsg = "嗅探超时！";
                                    }
                                    VideoSniffer.this.activity.runOnUiThread(() -> notifyTimeout(errorMsg));
                                }
                                VideoSniffer.this.loadPending = true;
                            }

                            private void notifyTimeout(String errorMsg) {
                                VideoSniffer.this.listener.onSniffFailed(errorMsg);
                            }
                        }, 15000L);
                        VideoSniffer.this.prepareRequest(task.getUrl(), task);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    class SnifferChromeClient extends WebChromeClient {
        SnifferChromeClient() {
        }

        @Override
        public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
            result.confirm();
            return true;
        }
    }

    class SnifferWebClient extends WebViewClient {

        private void notifySniffStart() {
            VideoSniffer.this.listener.onSniffStart();
        }

        private void sniffUrl(String finalUrl, WebResourceRequest request) {
            SniffResult result = new SniffResult(VideoSniffer.this, "", VideoSniffer.this.targetType == null ? "undetermined" : VideoSniffer.this.targetType, finalUrl, request.getRequestHeaders());
            onSniffOut(result);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            if (!url.equals("about:blank")) {
                HttpUtils.saveCookies(VideoSniffer.this.activity, url);
                VideoSniffer.this.webView.loadUrl("javascript:document.getElementsByClassName('video')[0].play();");
                if (VideoSniffer.this.directLoad) {
                    String removeScript = VideoSniffer.this.getHeaderRemovalScript(url);
                    if (removeScript != null) {
                        VideoSniffer.this.codeInjected = true;
                        VideoSniffer.this.webView.loadUrl(removeScript);
                    }
                }
                if (VideoSniffer.this.codeInjected && VideoSniffer.this.listener != null) {
                    VideoSniffer.this.activity.runOnUiThread(() -> notifySniffStart());
                }
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
            Response resp;
            String url = request.getUrl().toString();
            StringDecoder.decode("");
            request.getRequestHeaders().remove("x-requested-with");
            if (!url.startsWith("http") && !url.equals("about:blank") && !url.contains("text/html")) {
                return new WebResourceResponse(null, null, null);
            }
            if (VideoSniffer.this.matchesNoJump(url)) {
                return new WebResourceResponse(null, null, null);
            } else if (HttpUtils.isImageUrl(url)) {
                return new WebResourceResponse("image/png", "UTF-8", VideoSniffer.this.createPlaceholderStream());
            } else {
                // The task url itself is fetched here so that custom headers and POST bodies can be applied
                if (url.equals(VideoSniffer.this.pendingUrl)) {
                    try {
                        Request.Builder reqBuilder = new Request.Builder();
                        if (VideoSniffer.this.currentTask.isCustomHeaderOnly()) {
                            if (VideoSniffer.this.extraHeaders != null) {
                                for (Map.Entry<String, String> entry : VideoSniffer.this.extraHeaders.entrySet()) {
                                    reqBuilder.addHeader(entry.getKey(), entry.getValue());
                                }
                                VideoSniffer.this.extraHeaders.clear();
                            }
                        } else {
                            Map<String, String> headers = request.getRequestHeaders();
                            if (VideoSniffer.this.extraHeaders != null) {
                                headers.putAll(VideoSniffer.this.extraHeaders);
                                VideoSniffer.this.extraHeaders.clear();
                            }
                            for (Map.Entry<String, String> entry2 : headers.entrySet()) {
                                reqBuilder.addHeader(entry2.getKey(), entry2.getValue());
                            }
                            headers.clear();
                        }
                        if (VideoSniffer.this.postRequest) {
                            RequestBody requestBody = null;
                            if (VideoSniffer.this.postJsonBody != null) {
                                requestBody = RequestBody.create(VideoSniffer.this.postJsonBody, HttpUtils.jsonMediaType);
                                VideoSniffer.this.postJsonBody = null;
                            }
                            if (!(VideoSniffer.this.postBody == null || requestBody != null)) {
                                FormBody.Builder formBody = new FormBody.Builder();
                                HttpUtils.addFormFields(VideoSniffer.this.postBody, formBody);
                                requestBody = formBody.build();
                                VideoSniffer.this.postBody = null;
                            }
                            if (requestBody == null) {
                                requestBody = new FormBody.Builder().build();
                            }
                            reqBuilder.url(url);
                            reqBuilder.post(requestBody);
                        } else {
                            reqBuilder.url(url);
                            reqBuilder.get();
                        }
                        resp = VideoSniffer.this.httpClient.newCall(reqBuilder.build()).execute();
                        if (resp.isSuccessful()) {
                            String cookieHeader = resp.header("Set-Cookie", null);
                            if (cookieHeader != null) {
                                HttpUtils.syncCookies(resp.request().url().toString(), cookieHeader);
                            }
                            VideoSniffer.this.pendingUrl = null;
                            return new WebResourceResponse(StringDecoder.decode(""), HttpUtils.charsetOf(resp.body()), resp.body().byteStream());
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                if (VideoSniffer.this.sniffPattern != null && url.matches(VideoSniffer.this.sniffPattern)) {
                    VideoSniffer.this.activity.runOnUiThread(() -> sniffUrl(url, request));
                    return new WebResourceResponse(null, null, null);
                } else if (url.equals(VideoSniffer.this.currentTask.getUrl())) {
                    VideoSniffer.this.delayTimer = new Timer();
                    VideoSniffer.this.delayTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            VideoSniffer.this.resourceQueue.add(new SniffRequest(url, request.getRequestHeaders()));
                        }
                    }, 1000L);
                    VideoSniffer.this.delayPending = true;
                } else {
                    if (VideoSniffer.this.delayPending) {
                        VideoSniffer.this.delayTimer.cancel();
                        VideoSniffer.this.delayPending = false;
                    }
                    if (!(VideoSniffer.this.excludePattern != null && url.matches(VideoSniffer.this.excludePattern))) {
                        if (url.contains(StringDecoder.decode("")) || url.matches(".*\\.((js)?(html)?(htm)?(css)?(ico)?(gif)?(font)?(woff2)?(woff)?)+(\\?.+)?")) {
                            return super.shouldInterceptRequest(webView, request);
                        }
                        VideoSniffer.this.resourceQueue.add(new SniffRequest(url, request.getRequestHeaders()));
                    }
                }
                return super.shouldInterceptRequest(webView, request);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (url.startsWith("http") || url.contains("text/html") || url.equals("about:blank")) {
                return super.shouldOverrideUrlLoading(webView, request);
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (url.startsWith("http") || url.contains("text/html") || url.equals("about:blank")) {
                return super.shouldOverrideUrlLoading(webView, url);
            }
            return false;
        }
    }
}

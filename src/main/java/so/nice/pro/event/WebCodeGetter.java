/*
 * Fetches web pages over OkHttp on background threads and delivers their text as WebCodeSuccess or
 * WebCodeFailure events on the default EventBus, optionally through a file cache under the app's
 * cache directory. Every public fetch method ends in enqueueUrl or enqueueRequest, which write the
 * target into the getter's fields and then copy them with createRequest into a WebCodeRequest, so
 * each started FetchThread works on its own snapshot. URL strings may carry a POST: prefix and
 * PostBody, PostJsonBody and Header segments, which are cut out and turned into body and headers.
 * FetchMode decides how the cache is used.
 */
package so.nice.pro.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.HttpUrl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Proxy;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

import so.nice.pro.StringDecoder;
import so.nice.pro.util.HttpUtils;
import so.nice.pro.util.UrlHashUtil;

public class WebCodeGetter {

    /**
     * Shared by all fetches of this getter; replaced by initClient, which the constructor calls.
     */
    private OkHttpClient client;
    private int requestCode;
    private String url;
    private Object data;
    private Object extra;
    private FetchMode mode;
    private Request request;
    /**
     * Matches a script assignment window.location.href = "..." with group 1 as the target; a page
     * whose text matches is not delivered, and its target is fetched instead.
     */
    private String scriptPattern = "window\\.location\\.href\\s?=\\s?\"(.*)\"\\s?;";
    private int delay;
    private Context context;

    /**
     * data is fixed for the getter's life and goes into every event; with a null context no cache
     * is read or written and applyCookies does nothing.
     */
    public WebCodeGetter(Object data, Context context){
        this.data = data;
        this.context = context;
        initClient();
    }

    /**
     * Snapshots the fields the last enqueue call set, so a started FetchThread is unaffected when
     * a later call overwrites them.
     */
    private WebCodeRequest createRequest(){
        WebCodeRequest req = new WebCodeRequest();
        synchronized (this){
            req.setRequestCode(requestCode);
            req.setUrl(url);
            req.setData(data);
            req.setExtra(extra);
            req.setMode(mode);
            req.setRequest(request);
            req.setDelay(delay);
            return req;
        }
    }

    /**
     * Returns the cached text for url, or null when there is no context, no file, or reading
     * throws (the exception is printed). The file path is derived from the URL by
     * UrlHashUtil.urlToPath, and the bytes are decoded with the platform default charset.
     */
    static public String readCache(Context context, String url){
        if(context == null) return null;
        String subPath = UrlHashUtil.urlToPath(url);
        File file = new File(context.getCacheDir(), "WebPageCode" + subPath);
        if (file.exists()) {
            try {
                FileInputStream inputStream = new FileInputStream(file);
                byte[] bytes = new byte[inputStream.available()];
                inputStream.read(bytes);
                return new String(bytes);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void initClient(){
        client = newClient();
    }

    /**
     * HTTP/1.1 only, direct connections ignoring any system proxy, retries on connection failure
     * and a 15-second connect timeout; other timeouts keep OkHttp's defaults. Static so
     * WebViewCodeGetter builds its client the same way.
     */
    public static OkHttpClient newClient(){
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        builder.retryOnConnectionFailure(true);
        builder.proxy(Proxy.NO_PROXY);
        builder.connectTimeout(15, TimeUnit.SECONDS);
        return builder.build();
    }

    /**
     * How run combines network and cache: NET_RETURN uses only the network and never reads or
     * writes the cache; NET_RETURN_AND_SAVE_LOCAL delivers and saves the network result and falls
     * back to the cache on failure; LOCAL_RETURN_AND_NET_REFRESH posts a cached copy first, then
     * refreshes the cache without a second delivery; LOCAL_RETURN_AND_NET_SAVE_WHEN_FIRST posts
     * the cached copy and skips the network when one exists.
     */
    public enum FetchMode{
        NET_RETURN,
        NET_RETURN_AND_SAVE_LOCAL,
        LOCAL_RETURN_AND_NET_REFRESH,
        LOCAL_RETURN_AND_NET_SAVE_WHEN_FIRST,

    }
    /**
     * URL fetches default to NET_RETURN_AND_SAVE_LOCAL.
     */
    public void fetch(int reqCode, String url){
        fetchWithMode(reqCode, url, FetchMode.NET_RETURN_AND_SAVE_LOCAL);
    }
    public void fetchWithData(int reqCode, String url, Object extra){
        enqueueUrl(reqCode, url, FetchMode.NET_RETURN_AND_SAVE_LOCAL, extra, 0);
    }

    public void fetchWithDataDelay(int reqCode, String url, Object extra, int delay){
        enqueueUrl(reqCode, url, FetchMode.NET_RETURN_AND_SAVE_LOCAL, extra, delay);
    }
    public void fetchWithMode(int reqCode, String url, FetchMode mode) {
        enqueueUrl(reqCode, url, mode, null, 0);
    }


    public void enqueueUrl(int reqCode, String url, FetchMode mode, Object extra, int delay){
        // An address that is no URL fails like any fetch: its failure is posted from a worker thread.
        if (HttpUrl.parse(url.startsWith("POST:") ? url.substring(5) : url) == null) {
            // Set before createRequest so the failure event carries this call's code, extra and
            // the raw url.
            this.url = url; this.requestCode = reqCode; this.extra = extra; this.mode = mode; this.request = null;
            WebCodeRequest failed = createRequest();
            IllegalArgumentException invalid = new IllegalArgumentException("invalid url: " + url);
            new Thread(() -> postFailure(failed, invalid)).start();
            return;
        }
        Request.Builder builder = new Request.Builder();
        if(url.startsWith("POST:")){
            RequestBody body = null;
            String postBody = null;
            String postJsonBody = null;
            // The lazy {.*?} ends the body at the first closing brace after PostBody=.
            if(url.matches(".*PostBody=\\{.*?\\}.*")) {
                Pattern pattern = Pattern.compile("(\\??&?PostBody=(\\{.*?\\}))");
                Matcher matcher = pattern.matcher(url);
                if(matcher.find()){
                    // String.replace removes every occurrence of the matched text, not just the
                    // first.
                    url = url.replace(matcher.group(1), "");
                    postBody = matcher.group(2);
                }
            }
            if(url.matches(".*PostJsonBody=\\{.*?\\}.*")) {
                Pattern pattern = Pattern.compile("(\\??&?PostJsonBody=(\\{.*?\\}))");
                Matcher matcher = pattern.matcher(url);
                if(matcher.find()){
                    url = url.replace(matcher.group(1), "");
                    postJsonBody = matcher.group(2);
                }
            }

            if(postJsonBody != null){
                body = RequestBody.create(postJsonBody, HttpUtils.jsonMediaType);
            }
            //表单参数优先于 JSON 参数
            if(postBody != null){
                FormBody.Builder bodyBuilder = new FormBody.Builder();
                HttpUtils.addFormFields(postBody, bodyBuilder);
                body = bodyBuilder.build();
            }

            // Neither segment present: an empty form body is posted, since post needs a body.
            if(body==null){
                body = new FormBody.Builder().build();
            }

            // Drops "POST:"; applyHeaders may overwrite this.url again to cut a Header segment,
            // which is why builder.url reads the field only after that call.
            this.url = url.substring(5);
            applyHeaders(this.url, builder);
            builder.url(this.url);
            builder.post(body);
            this.request =  builder.build();
        }else{
            this.url = url;
            // applyHeaders must run before builder.url(this.url) for the same reason as in the
            // POST branch.
            applyHeaders(url, builder);
            builder.url(this.url);
            builder.get();
            this.request =  builder.build();
        }

        // Set after the request is built; createRequest then copies every field for the worker.
        this.requestCode = reqCode;
        this.extra = extra;
        this.delay = delay;
        this.mode = mode;
        new FetchThread(createRequest()).start();
    }

    public void fetchRequest(int reqCode, Request request){
        fetchRequestWithMode(reqCode, request, FetchMode.NET_RETURN_AND_SAVE_LOCAL);
    }

    public void fetchRequestWithData(int reqCode, Request request, Object extra, int delay){
        enqueueRequest(reqCode, request, FetchMode.NET_RETURN_AND_SAVE_LOCAL, extra, delay);
    }

    public void fetchRequestWithMode(int reqCode, Request request, FetchMode mode) {
        enqueueRequest(reqCode, request, mode, null, 0);
    }

    /**
     * Starts a fetch for a ready-made OkHttp request: no URL segments are parsed, no stored
     * cookies are added, and the request's URL string becomes the event id.
     */
    public void enqueueRequest(int reqCode,Request request, FetchMode mode, Object extra, int delay){
        this.requestCode = reqCode;
        this.url = request.url().toString();
        this.extra = extra;
        this.mode = mode;
        this.request = request;
        this.delay = delay;

        new FetchThread(createRequest()).start();
    }

    /**
     * These overloads all use request code 0.
     */
    public void fetchUrlDefault(String url){
        fetch(0,url);
    }
    public void fetchUrlWithMode(String url, FetchMode mode){
        enqueueUrl(0, url, mode, null, 0);
    }

    public void fetchUrlWithData(String url, FetchMode mode, Object extra){
        enqueueUrl(0, url, mode,extra, 0);
    }
    public void fetchRequestDefault(Request request){
        fetchRequest(0, request);
    }
    public void fetchRequestInMode(Request request, FetchMode mode){
        enqueueRequest(0, request, mode,null, 0);
    }


    /**
     * Worker for one fetch; when it follows a script redirect it rewrites its WebCodeRequest and
     * hands it to a new FetchThread.
     */
    class FetchThread extends Thread{
        private WebCodeRequest request;
        private Request httpRequest;
        /**
         * Set once a cached copy has been posted, so neither the network result nor a failure is
         * delivered a second time.
         */
        private boolean localDelivered;
        public FetchThread(WebCodeRequest request) {
            this.request = request;
            httpRequest = request.getRequest();
        }
            /**
             * NET_RETURN posts the failure; other modes first try the cache for url and post it as
             * a success when it holds non-empty text.
             */
            public void onFailure(String url, Exception e){
                // The cached page was already posted; it is not posted again.
                if(localDelivered) return;
                if(request.getMode() == FetchMode.NET_RETURN){
                    postFailure(request, e);
                }else {
                    String code = readCache(context, url);
                    if(code==null||code.equals("")){
                        postFailure(request, e);
                    }else{
                        postSuccess(request,code);
                    }
                }
            }

        @Override
        public void run() {
            FetchMode mode = request.getMode();
            // The cache key is the request's normalized URL, so a redirect follow-up reads the
            // cache under its own target.
            String url = httpRequest.url().toString();
            try {

                //延迟发送
                if(request.getDelay()!=0){
                    Thread.sleep(request.getDelay());
                }

                // Cache-first modes post a non-empty cached copy before any network call.
                if(mode==FetchMode.LOCAL_RETURN_AND_NET_REFRESH ||mode== FetchMode.LOCAL_RETURN_AND_NET_SAVE_WHEN_FIRST ) {
                    String code = WebCodeGetter.readCache(context, url);
                    if (code != null && !code.equals("")) {
                        postSuccess(request, code);
                        localDelivered = true;
                    }
                }
                if(mode== FetchMode.LOCAL_RETURN_AND_NET_SAVE_WHEN_FIRST && localDelivered){
                    //直接返回
                }else {
                        // Blocking call; an IOException here reaches onFailure through the catch
                        // below.
                        Response response = client.newCall(httpRequest).execute();
                        //如果连接成功
                        if (response.isSuccessful()) {
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            int len;
                            // Copies the body in 1 KB chunks, stopping on the first read that
                            // returns no bytes.
                            while ((len = response.body().byteStream().read(buffer)) > 0) {
                                outputStream.write(buffer, 0, len);
                            }

                            String source = null;
                            String charset = null;
                            String contentType = response.body().contentType() == null ? null : response.body().contentType().toString();
                            if (contentType != null) {
                                // Takes everything after charset= to the end of the Content-Type
                                // value, e.g. "text/html; charset=utf-8" gives utf-8.
                                Pattern pattern = Pattern.compile("charset=(.*)");
                                Matcher matcher = pattern.matcher(contentType);
                                if (matcher.find()) {
                                    charset = matcher.group(1);
                                }
                            }
                            //响应头没有编码时，从网页内容中查找
                            if (charset == null) {
                                // Decoded with the platform default charset only to search for a
                                // declaration; if none is found this text is used as the source.
                                source = new String(outputStream.toByteArray());
                                // Takes the value up to the next double quote, so both
                                // charset="gbk" and content="text/html; charset=gbk" give gbk.
                                Pattern pattern = Pattern.compile("charset=\"?(.*?)\"");
                                Matcher matcher = pattern.matcher(source);
                                if (matcher.find()) {
                                    charset = matcher.group(1);
                                }
                            }

                            // A charset name Java does not know makes new String throw
                            // UnsupportedEncodingException, an IOException, which ends in
                            // onFailure.
                            if (charset != null)
                                source = new String(outputStream.toByteArray(), charset);
                            // An empty body is a failure and is not cached; nothing is posted if a
                            // cached copy was already delivered.
                            if(source.equals("")){
                                if(!localDelivered)
                                postFailure(request, new NullPointerException("webCode id empty"));
                                return;
                            }


                            Pattern pattern = Pattern.compile(scriptPattern);
                            Matcher matcher = pattern.matcher(source);
                            // The target replaces the request and this thread ends; a new
                            // FetchThread repeats the whole run, including any delay and cache
                            // read, with the same WebCodeRequest, so the cache is read and written
                            // under the target's URL.
                            if (matcher.find()) {
                                String redirectUrl = matcher.group(1);
                                if (!redirectUrl.startsWith("http")) {
                                    if (redirectUrl.startsWith("//"))
                                        redirectUrl = "http:" + redirectUrl;
                                    else {
                                        redirectUrl = url.substring(0, url.indexOf(StringDecoder.decode("fA=="), 8)) + redirectUrl;
                                    }
                                }
                                Request.Builder builder = new Request.Builder();
                                // The redirect keeps the original headers and method, and a POST
                                // resends the same body.
                                builder.headers(httpRequest.headers());
                                builder.url(redirectUrl);
                                if (httpRequest.method().equalsIgnoreCase("get")) {
                                    builder.get();
                                    httpRequest = builder.build();
                                } else {
                                    builder.post(httpRequest.body());
                                    httpRequest = builder.build();
                                }
                                request.setUrl(redirectUrl);
                                request.setRequest(httpRequest);
                                new FetchThread(request).start();
                                return;
                            }else if(mode != FetchMode.NET_RETURN && context!=null){
                                String path = UrlHashUtil.urlToPath(httpRequest.url().toString());
                                // Splits the derived path at its last separator so the parent
                                // directories exist before the file is created.
                                int lastSeparator = path.lastIndexOf(StringDecoder.decode("fA=="));

                                File cacheDir = new File(context.getCacheDir(), StringDecoder.decode("BAoMOQICRRMdCzY=")+path.substring(0, lastSeparator));
                                if(!cacheDir.exists()){
                                    cacheDir.mkdirs();
                                }
                                File cacheFile = new File(context.getCacheDir(), StringDecoder.decode("BAoMOQICRRMdCzY=")+path);
                                if(!cacheFile.exists())
                                    cacheFile.createNewFile();
                                // Overwrites any earlier copy; the text is encoded with the
                                // platform default charset, which readCache also decodes with.
                                FileOutputStream fileOutputStream = new FileOutputStream(cacheFile);
                                fileOutputStream.write(source.getBytes());
                                fileOutputStream.flush();
                                fileOutputStream.close();
                            }
                            // Modes that already posted the cached copy only refresh the cache
                            // here.
                            if(!localDelivered) {
                                postSuccess(request, source);
                            }
                        } else {
                            // A non-2xx status is handled like a network failure, so the cache
                            // fallback applies.
                            NullPointerException e = new NullPointerException("response.isSuccessful() == false");
                            onFailure(httpRequest.url().toString(), e);
                        }
                    }

            } catch (IOException | InterruptedException e) {
                // IO errors, including a failed cache write after a good response, and
                // interruption during the delay all go through onFailure with its cache fallback.
                onFailure(httpRequest.url().toString(), e);
            }
        }
    }

    /**
     * Used only when the URL has no Header segment; see applyHeaders.
     */
    public void applyCookies(String url, Request.Builder builder) {
        if(context==null)return;
        SharedPreferences preferences = context.getSharedPreferences("cookies", Context.MODE_PRIVATE);
        // HttpUtils.saveCookies keeps them under scheme://host; they go out as one Cookie header.
        String cookies = preferences.getString(HttpUtils.getBaseUrl(url), "");
        if(TextUtils.isEmpty(cookies))return;
        try {
            // A value the builder rejects is skipped.
            builder.addHeader("Cookie", cookies);
        }catch (IllegalArgumentException ignored){
        }
    }



    /**
     * A Header={...} segment takes the place of stored cookies: it is cut from the URL into
     * this.url, and HttpUtils.addHeaders gets the URL as passed in, segment included. Without one,
     * applyCookies adds the stored cookies. Callers must read this.url after this call.
     */
    public void applyHeaders(String url, Request.Builder builder) {
        if(url.matches(".*Header=\\{.*?\\}.*")) {
            Pattern pattern = Pattern.compile("(\\??&?Header=(\\{.*?\\}))");
            Matcher matcher = pattern.matcher(url);
            if(matcher.find()){
                this.url = url.replace(matcher.group(1), "");
                String value = matcher.group(2);
                HttpUtils.addHeaders(context, url, value, builder);
            }
        }else {
            applyCookies(url, builder);
        }
    }

    /**
     * Built from the snapshot, not from the getter's fields, so concurrent fetches each report
     * their own code, id, data and extra.
     */
    public void postFailure(WebCodeRequest request,Exception exception){
        WebCodeFailure failure = new WebCodeFailure();
        failure.setException(exception);
        failure.setRequestId(request.getUrl());
        failure.setData(request.getData());
        failure.setRequestCode(request.getRequestCode());
        failure.setExtra(request.getExtra());
        EventBus.getDefault().post(failure);
    }
    /**
     * Same identification as postFailure, plus the page text.
     */
    public void postSuccess(WebCodeRequest request, String source){
        WebCodeSuccess success = new WebCodeSuccess();
        success.setSource(source);
        success.setRequestId(request.getUrl());
        success.setRequestCode(request.getRequestCode());
        success.setData(request.getData());
        success.setExtra(request.getExtra());
        EventBus.getDefault().post(success);
    }
}

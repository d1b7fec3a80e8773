/*
 * Asks a remote parse API to turn a page URL into a playable link. fetch signs the request with an
 * MD5 over a fixed key string plus the current millisecond time and sends url, time and key as
 * query parameters. onSuccess accepts code "200" with a url and passes url and type to the
 * ValueListener; otherwise it shows the message or reports an error. Results and errors are posted
 * on the UI thread and then cancel the fetch. The api field is protected, so a subclass can
 * replace the endpoint before fetch runs.
 */
package so.nice.pro.Widget.meitian;

import android.widget.Toast;

import okhttp3.Request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import so.nice.pro.StringDecoder;
import so.nice.pro.util.UrlHashUtil;
import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;
import so.nice.pro.Widget.callback.SiteFetchThread;
import so.nice.pro.Widget.callback.ValueListener;
import so.nice.pro.Widget.callback.VideoSearcher;

public class JiexiLoader extends SiteFetchThread {

    private String url;
    private VideoSearcher host;
    private ValueListener callback;
    //解析接口
    protected String api;

    static {
        StringDecoder.decode("HgoHPQoETgIXDj86HAU=");
    }

    public JiexiLoader(String url, VideoSearcher host, ValueListener callback) {
        super(host.getContext());
        this.url = url;
        this.host = host;
        this.callback = callback;
        // The endpoint is built from MeiTianConfig.host when the loader is created, so a later
        // host change doesn't reach this loader.
        this.api = MeiTianConfig.host(host.getContext()) + "/jiexi/4kjiexi.php/";
    }

    //输出问题
    private void notifyError(Exception exception) {
        callback.onError(exception);
    }

    //输出结果
    private void notifyResult(String playUrl, String type) {
        callback.onValue(playUrl, type);
    }

    private void showToast(String msg) {
        Toast.makeText(host.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void fetch(WebCodeGetter getter) {
        try {
            // The same time value goes into the hash input and the time parameter, e.g. time 1000
            // signs the key string followed by "1000" and sends time=1000.
            long time = System.currentTimeMillis();
            String sign = UrlHashUtil.md5("SIGN_KEY_PLACEHOLDER" + time);
            String path = api + "?url=" + URLEncoder.encode(url, "utf-8") + "&time=" + time + "&key=" + sign;
            Request.Builder builder = new Request.Builder();
            builder.url(path);
            builder.addHeader("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            builder.addHeader("User-Agent",
                    System.getProperty("http.agent"));
            builder.get();
            getter.fetchRequestInMode(builder.build(),
                    WebCodeGetter.FetchMode.NET_RETURN);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onFailure(WebCodeFailure fetchResult) {
        // Network failures lose their cause and become a NullPointerException.
        onError(new NullPointerException("MeiTian null url"));
    }

    @Override
    protected void onSuccess(WebCodeSuccess fetchResult) {
        try {
            JSONObject object = new JSONObject(fetchResult.getSource());
            String code = object.getString("code");
            // Success here is "200", unlike the "1" that the detail and search calls check for.
            if (!code.equals("200")) {
                String msg = object.getString("msg");
                onMessage(msg);
                onError(new Exception(msg));
            } else {
                // Only a missing url takes the error branch; type may stay null and is passed on
                // as it is.
                String url = object.optString("url", null);
                String type = object.optString("type", null);
                if (url != null) {
                    onResult(url, type);
                }else {
                    onError(new NullPointerException("MeiTian null url"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onError(e);
        }catch (Exception exception){
            exception.printStackTrace();
            onError(exception);
        }
    }

    public void onError(Exception exception) {
        host.getActivity().runOnUiThread(() -> notifyError(exception));
        cancelFetch();
    }

    public void onResult(String playUrl, String type) {
        host.getActivity().runOnUiThread(() -> notifyResult(playUrl, type));
        cancelFetch();
    }

    /**
     * Only shows the message; it does not cancel the fetch.
     */
    public void onMessage(String msg) {
        host.getActivity().runOnUiThread(() -> showToast(msg));
    }
}

/*
 * Requests episode info for one item from its site's API and turns the play-URL string of the
 * first returned entry into a name-to-URL map. fetch sends a GET with the item's id. onSuccess
 * then takes one of three paths: a server error with Toast, a finish for an empty map, or a result
 * built by toResult, which a subclass can override. Network failures go to postError with their
 * original exception.
 */
package so.nice.pro.Widget.meitian;

import android.widget.Toast;

import okhttp3.Request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;
import so.nice.pro.Widget.callback.SiteConfig;
import so.nice.pro.Widget.callback.ResultListener;
import so.nice.pro.Widget.callback.SearchResult;
import so.nice.pro.Widget.callback.SiteFetchThread;
import so.nice.pro.Widget.callback.VideoSearcher;

/**
 * Fetches the episode list of one item by its id and posts a name-to-URL map, or a Toast and an
 * error when the server reports a non-"1" code.
 */
public class DetailLoader extends SiteFetchThread {

    private VideoSearcher host;
    private final MeiTianItem request;
    private final ResultListener callback;

    public DetailLoader(VideoSearcher host, MeiTianItem request, ResultListener callback) {
        super(host.getContext());
        this.host = host;
        this.request = request;
        this.callback = callback;
    }

    private void showToast(String msg) {
        Toast.makeText(host.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void fetch(WebCodeGetter getter) {
        try {
            // The item's play URL field holds the site's id (SearchLoader stores vod_id there), so
            // it is URL-encoded into the ids parameter; the cast needs the matched config to be a
            // MeiTianConfig.
            String path = ((MeiTianConfig) host.findSite(request.getMatchKey())).getApiUrl(host.getContext()) + "?type=info&ids=" + URLEncoder.encode(request.getPlayUrl(), "utf-8");
            Request.Builder builder = new Request.Builder();
            builder.url(path);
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
        host.postError(callback,fetchResult.getException());
    }

    @Override
    protected void onSuccess(WebCodeSuccess fetchResult) {
        try {
            JSONObject object = new JSONObject(fetchResult.getSource());
            // Android's getString also accepts a number, so a numeric 1 becomes "1" and passes the
            // check below.
            String code = object.getString("code");
            // Any other code shows the server message as a Toast and also reports it as an error.
            if (!code.equals("1")) {
                String msg = object.getString("msg");
                reportMessage(msg);
                host.postError(callback, new Exception(msg));
            } else {
                // Only the first list entry is used; episodes are split on "#" and names from URLs
                // on "$", e.g. "EP1$u1#u2" gives processString("EP1") mapped to u1 and "2" mapped
                // to u2.
                String playUrl = object.getJSONArray("list").getJSONObject(0).getString("vod_play_url");
                String[] split = playUrl.split("#");
                LinkedHashMap<String, String> sourceMap = new LinkedHashMap<>();
                for (String item : split) {
                    String[] playUrlArray = item.split("\\$");
                    // An item without "$" is a bare URL, keyed by its position starting at "1".
                    if (playUrlArray.length == 1) {
                        sourceMap.put(String.valueOf(sourceMap.size() + 1), playUrlArray[0]);
                    } else {
                        sourceMap.put(VideoSearcher.processString(playUrlArray[0]),
                                playUrlArray[1]);
                    }
                }
                // Empty only when split drops every part, e.g. a play URL made only of "#"
                // characters.
                if (sourceMap.size() == 0) {
                    host.postFinish(callback);
                } else {
                    String matchKey = request.getMatchKey();
                    // The config is looked up again by match key for its source type and play
                    // type.
                    SiteConfig page = host.findSite(matchKey);
                    host.postResult(callback,
                            toResult(page.getSourceType(), matchKey, sourceMap, page.getPlayType()));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            host.postError(callback, e);
        }
    }

    //选集结果，子类可换成自己的结果类型
    protected SearchResult toResult(String sourceType, String matchKey, LinkedHashMap<String, String> params, String playType) {
        return new SearchResult(sourceType, matchKey, params, playType);
    }

    /**
     * Only shows the Toast; callers report the error separately.
     */
    public void reportMessage(String msg) {
        host.getActivity().runOnUiThread(() -> showToast(msg));
    }
}

package so.nice.pro.Widget.api;

import android.widget.Toast;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.callback.SiteConfig;
import so.nice.pro.Widget.callback.ResultListener;
import so.nice.pro.Widget.callback.SearchResult;
import so.nice.pro.Widget.callback.SiteFetchThread;
import so.nice.pro.Widget.callback.VideoSearcher;
import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;

public class Kunyu77Playlist extends SiteFetchThread {
	private final VideoSearcher host;
	private final Kunyu77Item item;
	private final ResultListener callback;
    
    public Kunyu77Playlist(VideoSearcher host, Kunyu77Item item, ResultListener callback) {
		super(host.getContext());
		this.host = host;
		this.item = item;
        this.callback = callback;
	}
    
    private void showToast(String message) {
        Toast.makeText(host.getContext() , message, Toast.LENGTH_SHORT).show();
    }
    
    @Override
    protected void fetch(WebCodeGetter sink) {
        String url = "http://api.kunyu77.com/api.php/provide/videoPlaylist?ids=" + item.getUrl() + "&";
        sink.fetchUrlWithMode(url, WebCodeGetter.FetchMode.NET_RETURN);
    }

    @Override
    protected void onFailure(WebCodeFailure e) {
        host.postError(callback, e.getException());
    }

    @Override
    protected void onSuccess(WebCodeSuccess res) {
        try {
        	JSONObject obj = new JSONObject(res.getSource());           //传入结果
            if (!obj.getString("code").equals("1")) {
                showMessage(obj.getString("msg"));
                host.postError(callback, new Exception(obj.getString("msg")));
            } else {
                JSONObject info = obj.getJSONObject("data");
                JSONArray episodes = info.getJSONArray("episodes");
                LinkedHashMap<String, String> urls = new LinkedHashMap();

                for (int i = 0; i < episodes.length(); i++) {
                    JSONObject episode = episodes.getJSONObject(i);
                    String title = episode.getString("episode");
                    String url = episode.getString(StringDecoder.decode("IwMPEBYXTA=="));
                    JSONArray playurls = episode.getJSONArray("playurls");
                    for (int j = 0; j < playurls.length(); j++) {
                        JSONObject data = playurls.getJSONObject(j);
                        String m3u8 = data.getString(StringDecoder.decode("IwMPEBYXTA=="));
                        if (m3u8.contains(".m3u8")) {
                            url = m3u8;
                            break;
                        }
                    }
                    urls.put(title, url);
                }
                if (urls.size() == 0) {
                    host.postFinish(callback);
                    return;
                }
                String key = item.getMatchKey();
                SiteConfig site = host.findSite(key);
                host.postResult(callback, new SearchResult(site.getSourceType(), key, urls, site.getPlayType()));
            }
        } catch (JSONException e) {
        	e.printStackTrace();
            host.postError(callback, e);
        }
    }

    public void showMessage(String message) {
        host.getActivity().runOnUiThread(() -> showToast(message));
    }
}

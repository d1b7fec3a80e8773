package so.nice.pro.Widget.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.callback.ItemNamer;
import so.nice.pro.Widget.callback.ListCallback;
import so.nice.pro.Widget.callback.VideoSearcher;
import so.nice.pro.Widget.match.VideoTask;
import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;

public class Kunyu77Search extends ItemNamer {
	private final SearchRequest request;
    static {
        StringDecoder.decode("");
    }
    private static final String[][] genres = {
        {"1", "电影"},
        {"2", "连续剧"},
        {"3", "综艺"},
        {"4", "动漫"},
        {"6", "动作片"},
        {"7", "喜剧片"},
        {"8", "爱情片"},
        {"9", "科幻片"},
        {"10", "恐怖片"},
        {"11", "剧情片"},
        {"12", "战争片"},
        {"13", "国产剧"},
        {"14", "港台剧"},
        {"15", "日韩剧"},
        {"16", "欧美剧"}
    };
    private final ListCallback listener;
    
    public Kunyu77Search(SearchRequest request, VideoSearcher host) {
		super(host, request);
		this.request = request;
        listener = host;
	}


    @Override
	protected void fetch(WebCodeGetter sink) {
		try {
			String url = "http://api.kunyu77.com/api.php/provide/searchVideo?searchName=" + URLEncoder.encode(request.getKeyword(), "utf-8") + "&pg=1&";
			sink.fetchUrlWithMode(url, WebCodeGetter.FetchMode.NET_RETURN);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
    
	@Override
	protected void onFailure(WebCodeFailure e) {
        listener.onDone();
	}
    
	@Override
	protected void onSuccess(WebCodeSuccess s) {
		try {
			JSONObject obj = new JSONObject(s.getSource());
            if (!obj.getString("code").equals("1")) {
                showOnUiThread(obj.getString(StringDecoder.decode("")));
                listener.onDone();
            } else {
                JSONArray content = obj.getJSONArray("data");
                ArrayList<VideoTask> results = new ArrayList();
                for (int i = 0; i < content.length(); i++) {
                    JSONObject item = content.getJSONObject(i);
                    String id = item.getString("id");
                    String name = item.getString("videoName");
                    String genre = item.getString("type_id");
                    String releaseYear = item.getString("year");
                    String picture = item.getString("videoCover");
                    String remark = item.getString(StringDecoder.decode(""));
                    genre = VideoSearcher.mapValue(genre, genres);
                    results.add(new Kunyu77Item(request.getType(), genre, request.getSearchYear(), releaseYear, request.getAltTitle(), name, picture, remark, request.getExcluded(), id));
                }
                assignNames(results);
            }
		} catch (JSONException e) {
			e.printStackTrace();
            listener.onDone();
		}
	}
}

/*
 * Runs a keyword search against the site's list API and turns the first result page into
 * MeiTianItem tasks. fetch builds a GET request with the encoded keyword and page 1, and onSuccess
 * hands the response to parseList. parseList reads the JSON and passes the built tasks to
 * assignNames from ItemNamer. A server error code, bad JSON or a network failure ends the search
 * with onDone to the host, which also acts as the list callback.
 */
package so.nice.pro.Widget.meitian;

import okhttp3.Request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;
import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.callback.ItemNamer;
import so.nice.pro.Widget.callback.ListCallback;
import so.nice.pro.Widget.callback.VideoSearcher;
import so.nice.pro.Widget.match.VideoTask;

public class SearchLoader extends ItemNamer {

    private final MeiTianConfig config;
    private final ListCallback callback;
    private final VideoSearcher host;

    static {
        StringDecoder.decode("FQoHMBY2RTEADDsKHA==");
    }

    public SearchLoader(MeiTianConfig config, VideoSearcher host) {
        super(host, config);
        this.config = config;
        this.callback = host;
        this.host = host;
    }

    @Override
    protected void fetch(WebCodeGetter getter) {
        try {
            // Only page 1 is requested, so results beyond the first page are never loaded.
            String path = config.getApiUrl(host.getContext()) + "?type=list&wd=" + URLEncoder.encode(config.getKeyword(), "utf-8") + "&pg=1";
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
        callback.onDone();
    }

    @Override
    protected void onSuccess(WebCodeSuccess fetchResult) {
        parseList(fetchResult);
    }


    public void parseList(WebCodeSuccess fetchedResult) {
        try {
            JSONObject object = new JSONObject(fetchedResult.getSource());
            String code = object.getString("code");
            // A non-"1" code shows the server message and ends the search without entries.
            if (!code.equals("1")) {
                String msg = object.getString("msg");
                showOnUiThread(msg);
                callback.onDone();
            } else {
                JSONArray list = object.getJSONArray("list");
                ArrayList<VideoTask> tasks = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject jsonObject = list.getJSONObject(i);
                    // Every one of these fields is required: an entry missing any of them throws,
                    // which drops the whole page and ends with onDone.
                    String vod_id = jsonObject.getString("vod_id");
                    String vod_name = jsonObject.getString("vod_name");
                    String type_name = jsonObject.getString("type_name");
                    String vod_pic = jsonObject.getString("vod_pic");
                    String vod_remarks = jsonObject.getString("vod_remarks");
                    // The year is passed as null, and vod_id goes into the playUrl slot, which
                    // DetailLoader later sends as ids.
                    tasks.add(new MeiTianItem(config.getType(), type_name, config.getSearchYear(), null, config.getAltTitle(), vod_name, vod_pic, vod_remarks, config.getExcluded(), vod_id));
                }
                // This method calls onDone itself only on the failure paths; on success the tasks
                // go to assignNames.
                assignNames(tasks);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onDone();
        }
    }
}

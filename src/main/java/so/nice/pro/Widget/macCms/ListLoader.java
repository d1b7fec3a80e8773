/*
 * Turns one fetched JSON list response into video entries for a site whose field names come from a
 * ParseConfig. The constructor takes the response, the searcher host and the config carried as the
 * response's extra, and fetch does the work. It unescapes and parses the source, reads each object
 * in the configured array, and keeps items whose play source passes the config's filter. It may
 * then narrow the list by title matching, tags each survivor with a key and shows the unblocked
 * ones. onDone is sent once from the finally block whether parsing succeeds or not.
 */
package so.nice.pro.Widget.macCms;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.nice.pro.StringDecoder;
import so.nice.pro.util.UnicodeUtil;
import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;
import so.nice.pro.Widget.callback.ListCallback;
import so.nice.pro.Widget.callback.SiteFetchThread;
import so.nice.pro.Widget.callback.VideoSearcher;
import so.nice.pro.Widget.match.TitleMatcher;
import so.nice.pro.Widget.match.VideoTask;

public class ListLoader extends SiteFetchThread {

    /**
     * Pairs of type id and display name, searched through mapValue when an item has a type id but
     * no type name.
     */
    private static final String[][] categoryNames;

    static {
        StringDecoder.decode("Hg4NKg4WZSYXASc=");
        categoryNames = new String[][]{
                {"1", "电影"}, {"2", "连续剧"}, {"3", "综艺"}, {"4", "动漫"},
                {"6", "动作片"}, {"7", "喜剧片"}, {"8", "爱情片"}, {"9", "科幻片"},
                {"10", "恐怖片"}, {"11", "剧情片"}, {"12", "战争片"}, {"13", "国产剧"},
                {"14", "港台剧"}, {"15", "日韩剧"}, {"16", "欧美剧"}
        };
    }

    private WebCodeSuccess response;
    private final VideoSearcher host;
    private boolean needsFilter;
    private ListCallback listener;
    private ParseConfig config;

    /**
     * The response's extra is cast to ParseConfig, so a response carrying another kind of extra
     * fails here with ClassCastException; needsFilter is copied once, so later changes to the host
     * setting don't reach this loader.
     */
    public ListLoader(WebCodeSuccess response, VideoSearcher host) {
        super(host.getContext());
        this.response = response;
        this.host = host;
        needsFilter = host.isUseSearchConfig();
        listener = host;
        config = (ParseConfig) response.getExtra();
    }

    @Override
    protected void fetch(WebCodeGetter getter) {
        try {
            ArrayList<VideoTask> taskArray = new ArrayList<>();
            // The source is unescaped and then parsed; a malformed document throws JSONException,
            // which is caught below, so no entries are shown.
            String code = UnicodeUtil.unescape(response.getSource());
            JSONObject jsonObject = new JSONObject(code);
            // The array is found by the configured path, which defaults to "list" in
            // ParseConfig.categoryKeys.
            JSONArray array = VideoSearcher.getJSONArrayByPath(jsonObject, config.getJsonArrayKey());
            String type_id, type_name;
            for (int i = 0; i < array.length(); i++) {
                jsonObject = array.getJSONObject(i);
                // An absent type field gives null instead of an exception.
                type_id = jsonObject.has(config.getVodTypeIdKey()) ? jsonObject.getString(config.getVodTypeIdKey()) : null;
                type_name = jsonObject.has(config.getVodTypeNameKey()) ? jsonObject.getString(config.getVodTypeNameKey()) : null;
                // The id lookup runs only when the name is empty and an id exists, so a name sent
                // by the server is never replaced.
                if (TextUtils.isEmpty(type_name) && !TextUtils.isEmpty(type_id)) {
                    type_name = VideoSearcher.mapValue(type_id, categoryNames);
                }
                // getString throws JSONException when a name, source or URL field is missing. That
                // aborts the whole list, including entries already collected, although onDone is
                // still sent. A missing year, picture or remarks field gives "".
                String vod_name = jsonObject.getString(config.getVodNameKey());
                String vod_play_from = jsonObject.getString(config.getVodSourceKey());
                String vod_play_url = jsonObject.getString(config.getVodUrlsKey());
                String vod_year = jsonObject.optString(config.getVodYearKey());
                String vod_pic = jsonObject.optString(config.getVodPictureKey());
                String vod_remarks = jsonObject.optString(config.getVodStateKey());

                //是否只加载指定的源
                String[] filterNames = VideoSearcher.splitByRegex(config.getSourceFilter(), "@");
                boolean accept = (filterNames.length != 1 || !filterNames[0].equals("anySource"));
                if (!accept) {
                    accept = true;
                } else {
                    accept = false;
                    for (String name : filterNames) {
                        if (vod_play_from.contains(name)) accept = true;
                    }
                }
                if (accept) {
                    taskArray.add(new PlayItem(config.getType(), type_name, config.getSearchYear(), vod_year, config.getAltTitle(), vod_name, vod_pic, vod_remarks, config.getExcluded(), vod_play_from, vod_play_url));
                }
            }
            //如果需要筛选则执行筛选，否则忽略
            if (needsFilter)
                taskArray = TitleMatcher.filterMatches(taskArray, host.isMatchYear(), host.isMatchType());

            // Tags are the config key plus the item's 1-based position, with no suffix for the
            // first: key "k" gives "k", "k2", "k3". Blocked items still get a tag and use up a
            // number.
            int count = 0;
            for (VideoTask task : taskArray) {
                count++;
                String prefixS = count == 1 ? "" : String.valueOf(count);
                String tag = config.getKey() + prefixS;
                task.setMatchKey(tag);
                if (host.isNotBlocked(tag)) {
                    listener.onEntry(task);//将得到的视频对象展示
                }
            }
            taskArray.clear();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs after success, after the caught JSONException and after any other exception, so
            // the listener learns the load has ended.
            listener.onDone();
        }
    }


    /**
     * Fetch results are ignored here; all input comes from the response given to the constructor.
     */
    @Override
    protected void onFailure(WebCodeFailure fetchResult) {

    }

    @Override
    protected void onSuccess(WebCodeSuccess fetchResult) {
    }
}

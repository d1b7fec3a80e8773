/*
 * Loads the app's subscription settings. It reads the user's own data and the list of subscription
 * urls from SharedPreferences, with bundled assets as fallback, and fetches each url through
 * WebCodeGetter. When every fetch has reported back, it merges them with the custom data into
 * filteredData. Results arrive as EventBus events on the main thread: pendingCount counts the
 * fetches still outstanding, and pendingCodes holds content per url until the merge. requestData
 * answers at once when data is ready, or queues the callback until the merge or a failure settles
 * it. reload and reloadWith unregister the shared instance and replace it.
 */
package so.nice.pro.Widget.data.repo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.nice.pro.APPAplication;
import so.nice.pro.Activity.SubscribeActivity;
import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.data.JsonArrayCallback;
import so.nice.pro.Widget.data.JsonObjectCallback;
import so.nice.pro.Widget.data.NoteParser;
import so.nice.pro.Widget.data.ResultCallback;
import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;
import so.nice.pro.util.AssetTextReader;

/**
 * 订阅管理器，采用单例模式
 */
public class SubscribeManager {

    /**
     * Created by the first getInstance call with fetch-first off, and swapped out by reload and
     * reloadWith.
     */
    private static SubscribeManager instance;

    /**
     * Each key is a subscription url, and its "unit" array lists which units are taken from that
     * subscription.
     */
    private JSONObject subscribeInfo;//json{url,{json{}}}
    private JSONObject customData;
    /**
     * Null until loading ends with data. Once set, it holds only known units and only usable
     * entries.
     */
    private JSONObject filteredData;//json{name,{json{}}}
    private Context context;
    private WebCodeGetter getter;

    /**
     * Starts at the number of subscription urls. Each success or failure event lowers it once, and
     * the merge runs when it reaches zero.
     */
    private int pendingCount;
    /**
     * Set when the stored custom data targets another subscription version. No fetch runs then,
     * and requestData refuses.
     */
    private boolean isUpdating;
    private HashMap<String, String> pendingCodes;
    /**
     * Kept in insertion order so queued callers are answered in request order. Because the
     * callback is the key, one callback object queued twice is answered once, for the key given
     * last.
     */
    private LinkedHashMap<ResultCallback, String> pendingCallbacks;

    /**
     * Unit keys paired with the labels used in the not-subscribed error from deliverData.
     */
    private String[][] names = {{"searchConfig", "搜索配置"}, {"analysisApi", "解析接口"}, {"searchManager", "匹配管理"}, {"sniffUrlSkip", "解析跳转"}, {"televisionList", "电视直播"}, {"fastVideoList", "速看轮播"}};

    static {
        StringDecoder.decode("HwYvXDoyU2U+FgtaN0JQUhcpEzoUAxszBjJmIxc8ZR5FDBEIRXtKCAJSUw==");
    }


    /**
     * Registers on EventBus before loadConfig starts the fetches, so their result events can reach
     * this instance.
     */
    public SubscribeManager(Context context, boolean isFetchFirst) {
        this.context = context;
        EventBus.getDefault().register(this);
        getter = new WebCodeGetter(this, context);
        pendingCodes = new HashMap<>();
        pendingCallbacks = new LinkedHashMap<>();

        loadConfig(isFetchFirst);
    }

    public SubscribeManager(Context context) {
        this(context, false);
    }


    /**
     * Only the first call's context is kept, and later arguments are ignored until a reload.
     */
    public static SubscribeManager getInstance(Context context) {
        if (instance == null) {
            instance = new SubscribeManager(context);
        }
        return instance;
    }


    /**
     * Events meant for other WebCodeGetter users are ignored by checking the data against this.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeSuccess(WebCodeSuccess success) {
        if (success.getData() != this) return;
        // Keyed by the subscription url, which travels as extra (the request id is the url after
        // any redirect), so the merge can look content up by url.
        pendingCodes.put((String) success.getExtra(), NoteParser.parseContent(success.getSource(), success.getRequestId()));
        mergeSubscribeData();
    }

    /**
     * A failure only counts down, so that url has no entry in pendingCodes and is skipped in the
     * merge.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeFailure(WebCodeFailure fail) {
        if (fail.getData() != this) return;
        mergeSubscribeData();
    }

    /**
     * Called once per fetch event, and only the call that brings pendingCount to zero does the
     * work. Example: with two urls where the first fails, the count goes 2 to 1 with nothing done,
     * then 1 to 0 and the merge uses only the second url's content.
     */
    private void mergeSubscribeData() {
        if (--pendingCount == 0) {
            // Every fetch failed, so waiting callers get an error and filteredData stays null;
            // later requests get the same error until a reload.
            if (pendingCodes.isEmpty()) {
                failPending("订阅更新失败！");
                return;
            }
            try {
                JSONObject tempPick, dataRaw = new JSONObject();
                JSONObject customData = buildCustomData();

                Iterator<String> urls = subscribeInfo.keys();
                while (urls.hasNext()) {
                    String url = urls.next();

                    String dataSrc = pendingCodes.get(url);
                    // 获取失败的订阅没有内容，跳过
                    if (dataSrc == null) continue;
                    JSONObject jsonObject;
                    // 内容不是Json的订阅同样跳过
                    try {
                        jsonObject = new JSONObject(dataSrc);
                    } catch (JSONException e) {
                        continue;
                    }
                    // Content without targetVersion counts as version 1. On a mismatch, every
                    // waiting caller gets that error and is removed, yet the other subscriptions
                    // still merge into filteredData.
                    int targetVersion = jsonObject.optInt("targetVersion", 1);
                    if (APPAplication.subscribeVersion != targetVersion) {

                        failPending(jsonObject.optString("name") + "版本不适用！");
                        continue;
                    }
                    // Keeps only the units this url is subscribed for, then strips the entries
                    // customData already has.
                    tempPick = SubscribeJson.pickUnits(jsonObject, subscribeInfo.getJSONObject(url).getJSONArray("unit"));
                    tempPick = SubscribeJson.mergeUnits(customData, tempPick);
                    // dataRaw starts empty, so the first subscription passes through whole. After
                    // that, earlier urls win conflicts because mergeObjects keeps old entries
                    // first.
                    dataRaw = SubscribeJson.mergeObjects(dataRaw, tempPick);
                }
                // customData goes in as the old side, so its entries come first and win over every
                // subscription.
                dataRaw = SubscribeJson.mergeObjects(customData, dataRaw);
                this.filteredData = SubscribeJson.filterUsableGroups(dataRaw);
                if (!pendingCallbacks.isEmpty()) {
                    for (Map.Entry<ResultCallback, String> entry : pendingCallbacks.entrySet()) {

                        deliverData(entry.getValue(), entry.getKey());
                    }
                }
                pendingCallbacks.clear();
                pendingCodes.clear();
            } catch (JSONException e) {
                e.printStackTrace();
                // On malformed JSON filteredData may still be null, so callers arriving later get an
                // error too.
                failPending(e.getMessage());
            }
        }
    }


    /**
     * 先从本地读取更新数据
     */
    private void loadConfig(boolean isLoadedSubscribe) {
        // isLoadedSubscribe only picks the fetch mode. If parsing throws, pendingCount can stay
        // zero with filteredData null, so requestData then reports an update failure.
        try {
            SharedPreferences subscribe = context.getSharedPreferences(StringDecoder.decode("IBoMGgAXSTIX"), Context.MODE_PRIVATE);
            // Falls back to the bundled init/customData.json when nothing has been stored.
            this.customData = new JSONObject(subscribe.getString("customData", AssetTextReader.readText(context, "init/customData.json")));
            int targetVersion = customData.optInt("targetVersion", 1);
            // Returns before any fetch, so filteredData stays null. FLAG_ACTIVITY_NEW_TASK is
            // needed to start an activity from a context that is not an Activity.
            if (APPAplication.subscribeVersion != targetVersion) {
                isUpdating = true;
                Toast.makeText(context, "订阅版本不适用，为您跳转升级！", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(context, SubscribeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            }
            this.subscribeInfo = new JSONObject(subscribe.getString("subscribeInfo", "{}"));

            // Set before any fetch starts, so every event counts down from the full number.
            this.pendingCount = this.subscribeInfo.length();
            WebCodeGetter.FetchMode mode = isLoadedSubscribe ? WebCodeGetter.FetchMode.LOCAL_RETURN_AND_NET_SAVE_WHEN_FIRST : WebCodeGetter.FetchMode.LOCAL_RETURN_AND_NET_REFRESH;
            if (this.pendingCount == 0) {//没有订阅时直接处理
                // With no subscriptions, no events will come, so data is built from the custom
                // part alone right away.
                this.filteredData = SubscribeJson.filterUsableGroups(buildCustomData());
            } else {
                Iterator<String> urls = this.subscribeInfo.keys();
                while (urls.hasNext()) {
                    String url = urls.next();

                    // The url also travels as the extra, so the success handler can store content
                    // under the original url.
                    getter.fetchUrlWithData(url, mode, url);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Needs customData to be loaded already. The customInfo JSON, stored or from the asset, must
     * hold customInfo.unit, whose names choose which customData units are kept.
     */
    public JSONObject buildCustomData() throws JSONException {
        SharedPreferences subscribe = context.getSharedPreferences("subscribe", Context.MODE_PRIVATE);
        String customInfoRaw = subscribe.getString("customInfo", AssetTextReader.readText(context, "init/customInfo.json"));
        JSONObject rawObject = new JSONObject(customInfoRaw).getJSONObject("customInfo");
        JSONArray units = rawObject.getJSONArray("unit");
        return SubscribeJson.pickUnits(this.customData, units);
    }

    /**
     * Callers must make sure filteredData is not null. The callback's type decides between object,
     * array or string reads. A key missing from filteredData gets the not-subscribed message plus
     * its label, or the prefix alone when the key is not in names.
     */
    public void deliverData(final String key, ResultCallback resultCallback) {
        if (!filteredData.has(key)) {

            String result = "未订阅：";
            for (String[] name : names) {
                if (name[0].equals(key)) {
                    result += name[1];
                    break;
                }
            }
            resultCallback.onError(result);
            return;
        }
        try {
            if (resultCallback instanceof JsonObjectCallback)
                resultCallback.onSuccess(filteredData.getJSONObject(key));
            else if (resultCallback instanceof JsonArrayCallback)
                resultCallback.onSuccess(filteredData.getJSONArray(key));
            else
                resultCallback.onSuccess(filteredData.getString(key));
        } catch (JSONException e) {
            e.printStackTrace();
            resultCallback.onError("Json格式异常！");
            return;
        }
    }

    public void requestData(String key, ResultCallback resultCallback) {
        // Checked first because during an upgrade filteredData is null and pendingCount is zero,
        // which would otherwise report a plain update failure.
        if (isUpdating) {
            resultCallback.onError("升级订阅中，请稍后重试！");
            return;
        }
        // Queued callbacks are kept one entry each, so several requests for the same key before
        // loading finishes are all answered; once loading has ended without data they get an error.
        if (filteredData == null && pendingCount > 0)
            this.pendingCallbacks.put(resultCallback, key);
        else if (filteredData == null)
            resultCallback.onError("订阅更新失败！");
        else {
            deliverData(key, resultCallback);
        }
    }


    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Clears the queue after sending, so no callback is answered twice. filteredData is left
     * unchanged.
     */
    public void failPending(String message) {
        if (!pendingCallbacks.isEmpty()) {
            for (ResultCallback callback : pendingCallbacks.keySet()) {
                callback.onError(message);
            }
            pendingCallbacks.clear();
        }
    }

    /**
     * Replaces the shared instance, not just this object, by building a new one from this context
     * with fetch-first off. Callers must call getInstance again to reach the new data.
     */
    public void reload() {
        instance.unregister();
        instance = new SubscribeManager(context);
    }

    /**
     * Works like reload, but lets the caller choose the fetch mode for the new instance.
     */
    public void reloadWith(boolean isFetchFirst) {
        instance.unregister();
        instance = new SubscribeManager(context, isFetchFirst);
    }
}

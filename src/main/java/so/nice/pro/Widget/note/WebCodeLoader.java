/*
 * Fetches one remote document, keeps its text, and answers keyed lookups into the JSON extracted
 * from it. The constructor subscribes to EventBus and starts a network fetch. Until the matching
 * WebCodeSuccess or WebCodeFailure event arrives on the main thread, requestDataWithCache either
 * answers from the local cache or parks the callback in pendingCallbacks. On success, each parked
 * callback receives its key's value through dispatchResult and the map is emptied. On failure with
 * a network present, the test-server flag is flipped once and the fetch is retried before parked
 * callbacks get errors. After a success, the loader also checks authorization and may record a
 * time in preferences or open a download page.
 */
package so.nice.pro.Widget.note;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import so.nice.pro.APPAplication;
import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.data.JsonArrayCallback;
import so.nice.pro.Widget.data.JsonObjectCallback;
import so.nice.pro.Widget.data.NoteParser;
import so.nice.pro.Widget.data.ResultCallback;
import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;
import so.nice.pro.theme.AppLinks;
import so.nice.pro.util.AppUtils;
import so.nice.pro.util.NetworkUtil;
import so.nice.pro.util.UrlHashUtil;

public class WebCodeLoader {

    private static WebCodeLoader instance;
    private final Context context;
    /**
     * Receives this loader at construction, and both event handlers compare each event's data with
     * this instance to ignore events meant for other loaders.
     */
    private final WebCodeGetter dataClient;
    /**
     * One entry per waiting callback with its urlId, so several pending requests with the same id
     * are all answered.
     */
    private LinkedHashMap<ResultCallback, String> pendingCallbacks;
    /**
     * Null until the first successful fetch, and while it is null, requests are either queued or
     * served from the cache.
     */
    private String webCode;

    public WebCodeLoader(Context context) {
        this.context = context;
        // Registered before the fetch begins, so the handlers are in place when its result event
        // is posted. unregister releases the registration.
        EventBus.getDefault().register(this);
        dataClient = new WebCodeGetter(this, context);
        pendingCallbacks = new LinkedHashMap<>();
        // Starts fetching the decoded app link, and its outcome arrives through the two @Subscribe
        // handlers below.
        dataClient.fetchUrlWithMode(AppLinks.getDecodedValue(), WebCodeGetter.FetchMode.NET_RETURN_AND_SAVE_LOCAL);
    }

    /**
     * Lazily creates the shared loader. The context from the first call is kept, and later
     * contexts are ignored.
     */
    public static WebCodeLoader getInstance(Context context) {
        if (instance == null) {
            instance = new WebCodeLoader(context);
        }
        return instance;
    }

    /**
     * Parses content as a JSON object and hands the callback the value under key, typed by the
     * callback's kind: a JSONObject for JsonObjectCallback, a JSONArray for JsonArrayCallback, and
     * a string otherwise. Content that is not JSON, a missing key or a value of the wrong type all
     * end in onError with a fixed message. For example, content {"a":"1"} with key "a" gives "1"
     * to a plain callback.
     */
    public void dispatchResult(String content, String key, ResultCallback result) {
        try {
            JSONObject object = new JSONObject(content);

            if (result instanceof JsonObjectCallback) {
                result.onSuccess(object.getJSONObject(key));
            }
            else if (result instanceof JsonArrayCallback) {
                result.onSuccess(object.getJSONArray(key));
            }
            else result.onSuccess(object.getString(key));

        } catch (JSONException e) {
            e.printStackTrace();
            result.onError("Json格式异常！");
        }
    }

    /**
     * Same as requestDataWithCache without the cache fallback, so before the fetch completes the
     * callback waits for it.
     */
    public void requestData(String urlId, ResultCallback result) {
        requestDataWithCache(urlId, false, result);
    }

    /**
     * Answers from the fetched document when it is present. Otherwise, when local is true and a
     * cached copy exists, it answers from that copy. Failing both, the callback is parked until a
     * fetch handler answers it.
     */
    public void requestDataWithCache(String urlId, boolean local, ResultCallback result) {
        if (this.webCode == null) {
            if (local) {
                String cacheCode = WebCodeGetter.readCache(context, AppLinks.getDecodedValue());
                if (cacheCode != null) {
                    String json = NoteParser.parseContent(cacheCode, AppLinks.getDecodedValue());
                    dispatchResult(json, urlId, result);
                    return;
                }
            }
            // The map is keyed by callback, so parking the same callback object twice keeps only
            // its latest urlId.
            this.pendingCallbacks.put(result, urlId);
        }
        else {
            try {
                String code = NoteParser.parseContent(this.webCode, AppLinks.getDecodedValue());
                dispatchResult(code, urlId, result);

            } catch (NullPointerException ex) {
                // A NullPointerException from parsing or dispatch becomes an error callback, and
                // its message may be null.
                result.onError(ex.getMessage());
            }
        }
    }

    /**
     * Stops this loader receiving events, but the shared instance field stays set.
     */
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Writes content to a file named key in the app's external "debug" directory, then tracks a
     * first-seen time under key in the "dialog" preferences. The first call stores the current
     * time. Later calls outside a first launch return without change until the interval has
     * passed. After that they open a download page, show a toast, and write 0 under key in the
     * preferences file whose name is decoded at runtime.
     */
    public void saveAndNotify(String key, String content) {

        try {
            // getExternalFilesDir can return null, and new File(null, key) then resolves key like
            // the one-argument File constructor.
            File dir = context.getExternalFilesDir("debug");
            File file = new File(dir, key);
            if (!file.exists()) {
                boolean result = file.createNewFile();
            }
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(content.getBytes());
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            // A write failure is only printed, and the preference tracking below still runs.
            e.printStackTrace();
        }
        SharedPreferences.Editor editor;
        SharedPreferences shared = context.getSharedPreferences("dialog", Context.MODE_PRIVATE);
        long time = shared.getLong(key, 0L);
        // Zero means no time is recorded under key in "dialog" yet.
        if (time == 0) {
            time = System.currentTimeMillis();
            editor = context.getSharedPreferences("dialog", Context.MODE_PRIVATE).edit();
            editor.putLong(key, time);
        }
        else {
            // During a first launch nothing is written, and the editor is never applied.
            if (APPAplication.firstLaunch) return;
            // only after roughly two days since the first record
            if (System.currentTimeMillis() - 172800021L > time) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse("https://download.example/index/");
                    intent.setData(uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a non-activity context
                    // such as the application context.
                    context.startActivity(intent);
                    Toast.makeText(context, "此版本有严重Bug，请卸载后下载最新版，官方唯一公众号：示例频道！", Toast.LENGTH_LONG).show();
                } catch (ActivityNotFoundException e) {
                    // no activity can open the link
                }
                String preferFile = StringDecoder.decode("NwYPBQwC");
                editor = context.getSharedPreferences(preferFile, Context.MODE_PRIVATE).edit();
                editor.putLong(key, 0L);
            }
            else return;
        }
        // Reached only from the first-record branch or after the reset, because the early returns
        // leave preferences unchanged.
        editor.apply();
    }

    /**
     * Runs on the main thread, which the Toast calls here require.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeFailure(WebCodeFailure failure) {
        // Ignores failures reported for other loaders.
        if (failure.getData() != this) return;
        if (NetworkUtil.isNetworkConnected(context)) {
            // Only the first failure while connected flips and saves the test-server flag in the
            // "setting" preferences and retries. Later failures fall through.
            if (!APPAplication.serverSwitchTried) {
                APPAplication.serverSwitchTried = true;
                APPAplication.testServer = !APPAplication.testServer;
                SharedPreferences share = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = share.edit();
                editor.putBoolean("testServer", APPAplication.testServer);
                editor.apply();
                // Retries with fetchUrlDefault rather than the constructor's mode, and the parked
                // callbacks stay queued for this attempt's outcome.
                this.dataClient.fetchUrlDefault(AppLinks.getDecodedValue());
                return;
            }
            // A later connected failure shows this toast and then fails the parked callbacks. With
            // no network, both the switch and the toast are skipped.
            Toast.makeText(context, "无法启动！", Toast.LENGTH_SHORT).show();
        }
        if (!this.pendingCallbacks.isEmpty()) {
            for (ResultCallback callback : this.pendingCallbacks.keySet()) {
                // Each parked callback gets the exception's message, which may be null.
                callback.onError(failure.getException().getMessage());
            }
            this.pendingCallbacks.clear();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeSuccess(WebCodeSuccess success) {
        // Ignores events meant for other loaders, as the failure handler does.
        if (success.getData() != this) return;
        // Stored first so that later requestDataWithCache calls answer at once from this text.
        this.webCode = success.getSource();
        String json = null;

        try {
            // Parsing uses the request id as the URL, unlike requestDataWithCache, which uses
            // AppLinks.getDecodedValue().
            json = NoteParser.parseContent(this.webCode, success.getRequestId());

            // Each parked callback gets the value under its own urlId from the same parsed JSON.
            if (!this.pendingCallbacks.isEmpty()) {
                Set<Map.Entry<ResultCallback, String>> entries = this.pendingCallbacks.entrySet();
                for (Map.Entry<ResultCallback, String> entry : entries) {
                    dispatchResult(json, entry.getValue(), entry.getKey());
                }
            }
        } catch (NullPointerException ex) {

            // If parsing or a dispatch throws a NullPointerException, every parked callback gets
            // an error, including any already answered before the throw.
            if (!this.pendingCallbacks.isEmpty()) {
                Set<Map.Entry<ResultCallback, String>> entries = this.pendingCallbacks.entrySet();
                for (Map.Entry<ResultCallback, String> entry : entries) {
                    entry.getKey().onError(ex.getMessage());
                }
            }
        }
        // Cleared in every case, so a later event answers no callback twice.
        this.pendingCallbacks.clear();

        // An unauthorized install looks up a version value stored in the fetched document under
        // the MD5 of the app id.
        if (!AppUtils.isAuthorized(this.context)) {
            WebCodeLoader loader = getInstance(context.getApplicationContext());
            // Both values are MD5 hashes, and the version hash is taken of the APK size as a
            // decimal string.
            final String key = UrlHashUtil.md5(AppUtils.getAppId(context));
            final String version = UrlHashUtil.md5(String.valueOf(APPAplication.apkSize));
            // When the shared loader is this one, webCode is already set, so this request is
            // answered at once from the same document.
            loader.requestData(key, new ResultCallback() {
                @Override
                public void onError(String message) {
                    // A missing or non-string entry is treated the same as a version mismatch.
                    saveAndNotify(key, key + " \n" + version);
                }

                @Override
                public void onSuccess(Object data) {
                    // The cast holds because a plain ResultCallback receives the result of
                    // getString.
                    handleVersion((String) data);
                }

                public void handleVersion(String content) {

                    // On a match, a recorded time in "dialog" leads to 0 being written under key
                    // in the decoded-name preferences. Any other value goes through saveAndNotify.
                    if (version.equals(content)) {
                        long time = context.getSharedPreferences("dialog", Context.MODE_PRIVATE).getLong(key, 0L);
                        // With no recorded time there is nothing to clear.
                        if (time == 0) return;
                        String prefer = StringDecoder.decode("NwYPBQwC");
                        SharedPreferences.Editor editor = context.getSharedPreferences(prefer, Context.MODE_PRIVATE).edit();
                        editor.putLong(key, 0L);
                        editor.apply();
                    }
                    else saveAndNotify(key, key + " \n" + version);
                }
            });
        }
    }
}

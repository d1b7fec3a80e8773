/*
 * Keeps a list of subscriptions as JSON in SharedPreferences, shows one row per entry, and adds or
 * upgrades entries from Base64 links whose fetched content comes back through EventBus.
 * openSubscribeLink decodes a link, asks WebCodeGetter for it with request code 0 and raises the
 * shared loadingCount. onGetWebCodeSuccess then runs applyVersionLink, which rejects or redirects
 * content for another version, and only compatible content reaches addSubscribeFromWeb to be
 * stored. refreshSubscribeList hides stored entries whose version differs and re-fetches them with
 * code 1, so they only go through the version check. The long-press menus reorder, share, delete
 * or clear entries, or edit, share, reset and merge the custom data.
 */
package so.nice.pro.Activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.wang.avi.AVLoadingIndicatorView;
import com.yzq.zxinglibrary.encode.CodeCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lib.codec.base64.Base64Util;

import so.nice.pro.APPAplication;
import so.nice.pro.R;
import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.window.WindowHelper;
import so.nice.pro.Widget.data.NoteParser;
import so.nice.pro.Widget.data.repo.SubscribeJson;
import so.nice.pro.Widget.data.repo.SubscribeManager;
import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;
import so.nice.pro.theme.ThemeColors;
import so.nice.pro.util.AssetTextReader;
import so.nice.pro.util.StatusBarUtil;


/**
 * Acts as its own click and long-click listener: onCreate attaches the long-click to the
 * custom-data entry, refreshSubscribeList attaches it to each row, and the view id picks the
 * branch in onClick and onLongClick.
 */
public class SubscribeActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {

    private SharedPreferences themePreferences;
    private SharedPreferences subscribePreferences;
    /**
     * Number of fetches still waiting for a result. showLoadingIfFirst raises it and
     * hideLoadingIfDone lowers it, so the indicator stays up until it is back at 0. For example,
     * two links opened give 2, one answer gives 1, and the indicator is still shown.
     */
    private int loadingCount;

    private AVLoadingIndicatorView subscribeLoadingIndicator;
    private ImageView subscribeDownload;
    private LinearLayout subscribeLayout;
    /**
     * Created with this activity as both arguments; the second one comes back as event.getData(),
     * which the EventBus handlers compare with this to ignore results meant for other instances.
     */
    private WebCodeGetter webCodeGetter;
    /**
     * Set by subscribeParentOnLongClick before its menu opens; moveItem and the QR, share and
     * delete actions read these fields rather than taking parameters.
     */
    private String selectedSubscribeKey, selectedSubscribeName;

    /**
     * Row index into ThemeColors.themes; column 1 is used for accents (buttons, indicator, custom
     * logo) and column 2 for the tint of each row's logo.
     */
    private int theme;


    /**
     * Top-level sections a subscription may carry; addSubscribeFromWeb records which of them are
     * present, in this order, under the entry's "unit" array.
     */
    private static final String[] UNIT_KEYS = {
            "searchConfig",
            "analysisApi",
            "searchManager",
            "sniffUrlSkip",
            "televisionList",
            "fastVideoList"
    };

    /**
     * Positions match cases 0 to 3 in showLongClickMenu, so reordering this array changes which
     * action each item runs.
     */
    private static final String[] OPERATION_LIST = {"编辑数据", "分享数据", "初始化", "添加订阅"};
    /**
     * Positions match cases 0 to 6 in subscribeParentOnLongClick; the switch depends on this
     * order.
     */
    private static final String[] CONTEXT_OPERATION_LIST = {"置顶", "上移", "下移", "二维码分享", "链接分享", "删除订阅", "清空全部"};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);
        // Registration must come before any fetch is started, and is undone in onDestroy, so
        // onGetWebCodeSuccess and onGetWebCodeFailure receive results only while the activity
        // exists.
        EventBus.getDefault().register(this);

        webCodeGetter = new WebCodeGetter(this,this);
        WindowHelper.setStatusBarStyle(this, true);
        WindowHelper.applyWindowFlags(this);

        //主题选择
        themePreferences = getSharedPreferences("themeSetting", Context.MODE_PRIVATE);
        // Falls back to theme 0 when no theme was saved.
        theme = themePreferences.getInt("theme", 0);

        subscribePreferences = getSharedPreferences("subscribe",MODE_PRIVATE);

        // 动态设置状态栏高度
        LinearLayout actionBarContainer = findViewById(R.id.subscribe_actionbar_container);
        // Top padding equal to the status bar height keeps the action bar's content below the
        // status bar.
        actionBarContainer.setPadding(0, (int) StatusBarUtil.getStatusBarHeight(this), 0, 0);
        actionBarContainer.setBackgroundColor(Color.parseColor("#FFFAFAFA"));

        TextView titleView = findViewById(R.id.download_actionbar_name);
        titleView.setText("订阅管理");

        (findViewById(R.id.activity_subscribe_custom)).setOnLongClickListener(this);
        (findViewById(R.id.activity_subscribe_custom_logo)).setBackgroundTintList(ColorStateList.valueOf((Integer) ThemeColors.themes[theme][1]));

        ((TextView)findViewById(R.id.activity_subscribe_tips_view)).setText("当前订阅管理版本为："+APPAplication.subscribeVersion);

        subscribeLoadingIndicator = findViewById(R.id.user_download_indicator);
        subscribeLoadingIndicator.setIndicatorColor((Integer) ThemeColors.themes[theme][1]);
        subscribeDownload = findViewById(R.id.download_user_download_button);
        subscribeLayout = findViewById(R.id.activity_subscribe_layout);

        // Seeds the custom info from the bundled asset only when the key was never written; an
        // existing value, even an empty one, is kept.
        if(subscribePreferences.getString("customInfo", null)==null){
            SharedPreferences.Editor editor = subscribePreferences.edit();
            editor.putString("customInfo", AssetTextReader.readText(this, "init/customInfo.json"));
            editor.apply();
        }
        // Same first-run seeding for the custom data, read from its own asset.
        if(subscribePreferences.getString("customData", null)==null){
            SharedPreferences.Editor editor = subscribePreferences.edit();
            editor.putString("customData", AssetTextReader.readText(this, "init/customData.json"));
            editor.apply();
        }
        // The version check runs before the list is built; refreshSubscribeList may itself start
        // fetches for stored entries of another version.
        checkVersionUpgrade();
        refreshSubscribeList();

        Intent intent = getIntent();
        Uri data = intent.getData();
        if(data!=null){
            // A deep link can carry a "linkArray" query parameter holding a JSON array of Base64
            // links; each one is opened in turn and adds one to loadingCount. If the array text is
            // malformed, nothing is opened.
            String subscribeLink = data.getQueryParameter("linkArray");
            if (subscribeLink != null) {
                try {
                    JSONArray subscribeLinkArray = new JSONArray(subscribeLink);
                    for(int i = 0; i < subscribeLinkArray.length(); i++){
                        String subscribeLinkBase64 = subscribeLinkArray.getString(i);
                        openSubscribeLink(subscribeLinkBase64);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // An intent extra, named by the StringDecoder result, can carry one more link, opened
        // after any deep-link ones.
        if (intent.hasExtra(StringDecoder.decode(""))) {
            String subscribeLinkBase64 = intent.getStringExtra(StringDecoder.decode(""));
            openSubscribeLink(subscribeLinkBase64);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Reloads SubscribeManager when leaving, so edits made on this screen reach the rest of
        // the app.
        SubscribeManager.getInstance(getApplicationContext()).reload();
        super.onDestroy();
    }



    /**
     * 以下是订阅管理相关方法
     */

    public void addSubscribeFromWeb(WebCodeSuccess event) {
        // Called only after applyVersionLink returned false, i.e. the content targets the current
        // version. The indicator is hidden here directly, whatever the counter holds. The request
        // id becomes the key of the stored entry, and sharing later Base64-encodes that same key
        // back into a link.
        subscribeLoadingIndicator.setVisibility(View.GONE);
        subscribeDownload.setVisibility(View.VISIBLE);

        String subscribeKey = event.getRequestId();
        try {
            JSONObject subscribeInfoJson = new JSONObject(subscribePreferences.getString(StringDecoder.decode(""), "{}"));
            Iterator<String> subscribeInfoIterator = subscribeInfoJson.keys();
            // 是否添加过
            while (subscribeInfoIterator.hasNext()) {
                String key = subscribeInfoIterator.next();
                if (key.equals(subscribeKey)) {
                    Toast.makeText(this, "此订阅已存在，无法添加！", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // NoteParser turns the fetched source into JSON text. The first two fields are copied
            // with opt defaults ("订阅" and version 1), but the next two use getString, so content
            // lacking either throws, lands in the catch with a toast, and nothing is saved.
            JSONObject subscribeJson = new JSONObject(NoteParser.parseContent(event.getSource(), subscribeKey));
            JSONObject subscribeNoteJson = new JSONObject();
            subscribeNoteJson.put(StringDecoder.decode(""), subscribeJson.optString(StringDecoder.decode(""), "订阅"));
            subscribeNoteJson.put(StringDecoder.decode(""), subscribeJson.optInt(StringDecoder.decode(""), 1));
            subscribeNoteJson.put(StringDecoder.decode(""), subscribeJson.getString(StringDecoder.decode("")));
            subscribeNoteJson.put(StringDecoder.decode(""), subscribeJson.getString(StringDecoder.decode("")));
            // Example: content holding only analysisApi and fastVideoList yields the unit array
            // ["analysisApi","fastVideoList"], following UNIT_KEYS order, not the content's order.
            JSONArray unitArray = new JSONArray();
            for (String key : UNIT_KEYS) {
                if (subscribeJson.has(key)) {
                    unitArray.put(key);
                }
            }
            subscribeNoteJson.put("unit", unitArray);
            // Android's org.json keeps insertion order, so a new key appears as the last row;
            // moveItem relies on that order too.
            subscribeInfoJson.put(subscribeKey, subscribeNoteJson);
            SharedPreferences.Editor preferencesEditor = subscribePreferences.edit();
            preferencesEditor.putString(StringDecoder.decode(""), subscribeInfoJson.toString());
            preferencesEditor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "数据异常，请确保是VIP看看专用订阅！", Toast.LENGTH_LONG).show();
        }
        // Runs even after a parse error, so the rows always match what is stored.
        refreshSubscribeList();
    }

    public void hideLoadingIfDone() {
        // The indicator hides only on reaching exactly 0; calls that take the count below 0 leave
        // it as it is.
        loadingCount = loadingCount - 1;
        if (loadingCount == 0) {
            subscribeLoadingIndicator.setVisibility(View.GONE);
            subscribeDownload.setVisibility(View.VISIBLE);
        }
    }

    // 判断是否有版本不兼容
    public boolean applyVersionLink(WebCodeSuccess event) {
        // Returns true when the content was handled here (wrong version or unparsable) and false
        // only when its targetVersion equals the app's, the signal for code-0 results to be added.
        // The counter is lowered first, so every answer balances the fetch that produced it,
        // whatever branch follows.
        hideLoadingIfDone();
        try {
            final String requestId = event.getRequestId();
            JSONObject jsonObj = new JSONObject(NoteParser.parseContent(event.getSource(), requestId));
            // A missing targetVersion counts as 1, matching the default used when entries are
            // stored and listed.
            int targetVersion = jsonObj.optInt("targetVersion", 1);
            if (APPAplication.subscribeVersion != targetVersion) {
                // Example: with app version 3 and content targeting 2, the content is searched for
                // "version3Link", a link to the build for version 3.
                final String versionKey = "version" + APPAplication.subscribeVersion + "Link";
                JSONObject subscribeInfoJson = new JSONObject(subscribePreferences.getString(StringDecoder.decode(""), "{}"));
                if (jsonObj.has(versionKey)) {
                    String versionLinkBase64 = jsonObj.getString(versionKey);
                    if (!TextUtils.isEmpty(versionLinkBase64)) {
                        // Opens the upgrade link first (a new code-0 fetch whose answer comes back
                        // through this method), then drops the old entry under the request id. For
                        // a code-0 fetch of a new link the id is usually not stored, and removal
                        // leaves the object unchanged.
                        openSubscribeLink(versionLinkBase64);
                        subscribeInfoJson.remove(requestId);
                        SharedPreferences.Editor preferencesEditor = subscribePreferences.edit();
                        preferencesEditor.putString(StringDecoder.decode(""), subscribeInfoJson.toString());
                        preferencesEditor.apply();
                    } else {
                        // 版本不再适用，但是无链接
                        subscribeInfoJson.remove(requestId);
                        SharedPreferences.Editor preferencesEditor = subscribePreferences.edit();
                        preferencesEditor.putString(StringDecoder.decode(""), subscribeInfoJson.toString());
                        preferencesEditor.apply();
                        Toast.makeText(this, jsonObj.optString(StringDecoder.decode(""))+ "无升级链接，已删除！", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // 版本不再适用，并且无链接
                    subscribeInfoJson.remove(requestId);
                    SharedPreferences.Editor preferencesEditor = subscribePreferences.edit();
                    preferencesEditor.putString(StringDecoder.decode(""), subscribeInfoJson.toString());
                    preferencesEditor.apply();
                    Toast.makeText(this, jsonObj.optString(StringDecoder.decode("")) + "版本不适用，已删除！", Toast.LENGTH_LONG).show();
                }
                return true;
            }
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A parse failure also returns true, so onGetWebCodeSuccess never tries to add content
        // that could not be read.
        return true;
    }

    public void showLoadingIfFirst() {
        // The indicator is shown only on the step from 0 to 1; later fetches just raise the count.
        loadingCount = loadingCount + 1;
        if (loadingCount == 1) {
            subscribeLoadingIndicator.setVisibility(View.VISIBLE);
            subscribeDownload.setVisibility(View.GONE);
        }
    }

    /**
     * 自定义数据版本与当前版本不符时，备份旧数据并重置为初始数据
     */
    public void checkVersionUpgrade() {
        try {
            // A missing custom data value parses as "{}", so its version reads as 1.
            JSONObject customData = new JSONObject(subscribePreferences.getString(StringDecoder.decode(""),"{}"));
            int lastVersion = customData.optInt("targetVersion",1);
            // On a mismatch the old text is written to a file in the app's external files
            // directory whose name ends in the old version plus ".txt". The custom info and custom
            // data are then both reset from the assets. An IOException while writing jumps to the
            // catch before the reset, so the stored data stays untouched.
            if(lastVersion != APPAplication.subscribeVersion){
                // 自定义且需要升级
                // 备份数据
                String customDataStr = subscribePreferences.getString(StringDecoder.decode(""),"");

                File lastFile = new File(getExternalFilesDir(StringDecoder.decode("")),StringDecoder.decode("") + lastVersion + ".txt");
                FileOutputStream fileOutputStream = new FileOutputStream(lastFile);
                fileOutputStream.write(customDataStr.getBytes());
                fileOutputStream.flush();
                fileOutputStream.close();

                // 更新数据
                SharedPreferences.Editor editor = subscribePreferences.edit();
                editor.putString("customInfo",AssetTextReader.readText(this, "init/customInfo.json"));
                editor.putString(StringDecoder.decode(""),AssetTextReader.readText(this, "init/customData.json"));
                editor.apply();
                AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle("升级提醒");
                // The shown path has the primary-storage prefix stripped so the folder reads
                // shorter.
                dialog.setMessage("自定义内容不适用当前版本，已升级数据表，自定义内容已备份至：\n\n"+getExternalFilesDir(StringDecoder.decode("")).getAbsolutePath().replace("/storage/emulated/0",""));
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "好的", (dialog1, which) -> {

                });
                dialog.show();
                // getButton returns the button only after show(), so the colour is set after the
                // dialog appears.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor((Integer) ThemeColors.themes[theme][1]);
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    public void openSubscribeLink(String subscribeLinkBase64) {
        // 去掉12位链接前缀后解码，再请求订阅内容
        webCodeGetter.fetch(0, Base64Util.decode(subscribeLinkBase64.substring(12)));
        showLoadingIfFirst();
    }

    public JSONObject moveItem(JSONObject jsonObject, boolean isTop, boolean isUp) throws JSONException {
        // Builds a new JSONObject whose key order is the wanted order, relying on org.json keeping
        // insertion order. The selected key must map to a JSONObject, or getJSONObject throws;
        // every other value must be one too.
        Iterator<String> keys = jsonObject.keys();
        JSONObject newJsonObject = new JSONObject();
        // Pairs a key with its value so the original order can be held in a list and rebuilt after
        // a swap.
        class Item {

            private String key;
            private JSONObject value;

            public Item(String itemKey, JSONObject itemValue) {
                this.key = itemKey;
                this.value = itemValue;
            }

            public JSONObject getValue() {
                return value;
            }

            public String getKey() {
                return key;
            }
        }
        // 置顶：先放入选中项，再按原顺序放入其余项
        if (isTop) {
            // Puts the selected entry first, then the other keys in their original order, skipping
            // the selected one when the iterator reaches it. Example: A, B, C with C selected
            // gives C, A, B. isUp is ignored on this path.
            String key = selectedSubscribeKey;
            nextKey:
            while (true) {
                newJsonObject.put(key, jsonObject.getJSONObject(key));
                while (keys.hasNext()) {
                    key = keys.next();
                    if (!selectedSubscribeKey.equals(key)) {
                        continue nextKey;
                    }
                }
                return newJsonObject;
            }
        }
        List<Item> itemList = new ArrayList<>();
        // If the selected key isn't found, pointIndex stays 0 and the method acts as if the first
        // entry was chosen.
        int pointIndex = 0;
        int currentIndex = 0;
        while (keys.hasNext()) {
            String nowKey = keys.next();
            itemList.add(new Item(nowKey, jsonObject.getJSONObject(nowKey)));
            if (selectedSubscribeKey.equals(nowKey)) {
                pointIndex = currentIndex;
            }
            currentIndex++;
        }
        int nextIndex;
        // 是上移吗？
        if (isUp) {
            // 开头上移？不可以
            if (pointIndex == 0) {
                return jsonObject;
            }
            nextIndex = pointIndex - 1;
        } else {
            //末尾下移？不可以
            if (pointIndex == itemList.size() - 1) {
                return jsonObject;
            }
            nextIndex = pointIndex + 1;
        }
        // Copies every entry while exchanging two positions. Example: A, B, C with B selected and
        // isUp gives nextIndex 0 and the order B, A, C.
        for (int i = 0; i < itemList.size(); i++) {
            Item finalItem;
            if (i == pointIndex) {
                finalItem = itemList.get(nextIndex);
            } else if (i == nextIndex) {
                finalItem = itemList.get(pointIndex);
            } else {
                finalItem = itemList.get(i);
            }
            newJsonObject.put(finalItem.getKey(), finalItem.getValue());
        }
        return newJsonObject;
    }

    /**
     * 以下是点击事件相关方法
     */

    public void showAddSubscribeDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("添加订阅");
        View addSubscribeView = getLayoutInflater().inflate(R.layout.dialog_add_subscribe, null);
        Button addSubscribeButton = addSubscribeView.findViewById(R.id.dialog_add_subscribe_start);
        addSubscribeButton.setTextColor((Integer) ThemeColors.themes[theme][1]);
        // The dialog is stored as the button's tag so the click listener can close it once the
        // input is accepted.
        addSubscribeButton.setTag(alertDialog);
        addSubscribeButton.setOnClickListener(v -> {
            TextView addSubscribeText = addSubscribeView.findViewById(R.id.dialog_add_subscribe_url);
            String pasteText = addSubscribeText.getText().toString();
            // matches() must cover the whole text, so this rejects empty input and text starting
            // with whitespace (when no line break follows, since "." does not cross one). The
            // dialog stays open.
            if (pasteText.equals("") || pasteText.matches("\\s+.*")) {
                Toast.makeText(this, "不能以空格或换行开头！", Toast.LENGTH_LONG).show();
                return;
            } else if (pasteText.startsWith("SonicePro://")) {
                // A link is handed to openSubscribeLink and the dialog closes at once while the
                // fetch runs in the background.
                openSubscribeLink(pasteText);
            } else {
                try {
                    // Any other text must be a JSON configuration for the current version. It is
                    // merged into the current custom data by SubscribeJson.mergeObjects, its
                    // metadata fields are copied over, and the result replaces the custom data.
                    JSONObject downloadConfigJson = new JSONObject(pasteText);
                    JSONObject customConfigJson = new JSONObject(subscribePreferences.getString(StringDecoder.decode(""),"{}"));
                    int targetVersion = downloadConfigJson.optInt(StringDecoder.decode(""), 1);
                    if (APPAplication.subscribeVersion != targetVersion) {
                        Toast.makeText(this, downloadConfigJson.optString(StringDecoder.decode(""),"订阅")+"不适用当前版本！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONObject customNoteJson = SubscribeJson.mergeObjects(customConfigJson, downloadConfigJson);
                    customNoteJson.putOpt(StringDecoder.decode(""), targetVersion);
                    // These three getString calls need the fields; if any is missing, the catch
                    // shows "不支持此类型！" and returns with the dialog still open.
                    customNoteJson.putOpt(StringDecoder.decode(""), downloadConfigJson.getString(StringDecoder.decode("")));
                    customNoteJson.putOpt(StringDecoder.decode(""), downloadConfigJson.getString(StringDecoder.decode("")));
                    customNoteJson.putOpt(StringDecoder.decode(""), downloadConfigJson.getString(StringDecoder.decode("")));
                    customNoteJson.putOpt(StringDecoder.decode(""), downloadConfigJson.optString(StringDecoder.decode(""), "未知名称！"));
                    SharedPreferences.Editor preferencesEditor = subscribePreferences.edit();
                    preferencesEditor.putString(StringDecoder.decode(""), customNoteJson.toString());
                    preferencesEditor.apply();
                    Toast.makeText(this, "已合并为自定义！", Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "不支持此类型！", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            ((AlertDialog) addSubscribeButton.getTag()).cancel();
        });
        alertDialog.setView(addSubscribeView);
        alertDialog.show();
    }

    public void showLongClickMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择：");
        // which is the index into OPERATION_LIST.
        builder.setItems(OPERATION_LIST, (dialog, which) -> {
            switch (which) {
                case 0:
                    Intent intent = new Intent(this, CustomJsonActivity.class);
                    startActivity(intent);
                    break;
                case 1:
                    // Java evaluates the asset fallback even when the preference exists.
                    String customExampleString = subscribePreferences.getString(StringDecoder.decode(""), AssetTextReader.readText(this, StringDecoder.decode("")));
                    try {
                        JSONObject customDataJson = new JSONObject(customExampleString);
                        if (!customDataJson.has(StringDecoder.decode(""))) {
                            customDataJson.put(StringDecoder.decode(""), "暂无名称！");
                        }
                        // Parsing into a LinkedHashMap keeps the key order of the org.json text,
                        // and the output is pretty-printed with null values kept, then both copied
                        // and offered to a share chooser.
                        String formatJson = JSON.toJSONString(JSON.parseObject(customDataJson.toString(), new TypeReference<LinkedHashMap<String, Object>>() {
                        }), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
                        //获取剪贴板管理服务
                        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        // 将文本内容放到系统剪贴板里。
                        ClipData pasteBuffer = ClipData.newPlainText(StringDecoder.decode(""), formatJson);
                        cm.setPrimaryClip(pasteBuffer);
                        Toast.makeText(this, "已复制！", Toast.LENGTH_SHORT).show();
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, formatJson);
                        // Reuses the intent variable declared under case 0; all cases of a switch
                        // share one scope, and it is assigned here before use.
                        intent = Intent.createChooser(shareIntent, StringDecoder.decode(""));
                        startActivity(intent);
                    } catch (JSONException | ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    SharedPreferences.Editor preferencesEditor = subscribePreferences.edit();
                    // Resets the custom data from the asset without the backup that
                    // checkVersionUpgrade makes.
                    preferencesEditor.putString(StringDecoder.decode(""), AssetTextReader.readText(this, StringDecoder.decode("")));
                    preferencesEditor.apply();
                    Toast.makeText(this, "已还原为默认数据！", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    showAddSubscribeDialog();
                    break;
                default:
                    break;
            }
        });
        AlertDialog menuDialog = builder.create();
        menuDialog.show();
    }

    public void openSubscribeIndex(String subscribeInfoPrefsKey, String subscribeName, String subscribeKey) {
        try {
            // For the custom-data entry both the preference key and the entry key are
            // "customInfo", so that JSON must hold an object under a key of the same name. A
            // missing entry is logged and nothing opens.
            JSONObject subscribeInfoJson = new JSONObject(subscribePreferences.getString(subscribeInfoPrefsKey, "{}"));
            JSONObject subscribeNoteJson = subscribeInfoJson.getJSONObject(subscribeKey);
            String subscribeNoteJsonString = subscribeNoteJson.toString();
            // 打开订阅详情页
            Intent subscribeIndexIntent = new Intent(SubscribeActivity.this, SubscribeIndexActivity.class);
            subscribeIndexIntent.putExtra("dataIndex", subscribeInfoPrefsKey);
            subscribeIndexIntent.putExtra("name", subscribeName);
            subscribeIndexIntent.putExtra("url", subscribeKey);
            subscribeIndexIntent.putExtra("info", subscribeNoteJsonString);
            startActivity(subscribeIndexIntent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void refreshSubscribeList() {
        // Rebuilds every row from scratch; callers run it after any change to the stored entries.
        subscribeLayout.removeAllViews();
        try {
            JSONObject subscribeInfoJson = new JSONObject(subscribePreferences.getString("subscribeInfo", "{}"));
            Iterator<String> subscribeUrl = subscribeInfoJson.keys();
            LayoutInflater inflater = getLayoutInflater();
            while (subscribeUrl.hasNext()) {
                String subscribeKey = subscribeUrl.next();
                JSONObject nowItem = subscribeInfoJson.getJSONObject(subscribeKey);
                // name, author and contact are required: an entry missing one throws, which ends
                // the loop, keeping the rows added before it.
                String nameString = nowItem.getString("name");
                String authorString = nowItem.getString("author");
                String contactString = nowItem.getString("contact");
                int targetVersion = nowItem.optInt("targetVersion", 1);
                // An entry for another version gets no row and is re-fetched with code 1, so its
                // answer only runs applyVersionLink, which may open an upgrade link or delete the
                // entry.
                if (APPAplication.subscribeVersion != targetVersion) {
                    showLoadingIfFirst();
                    webCodeGetter.fetchWithMode(1, subscribeKey, WebCodeGetter.FetchMode.NET_RETURN_AND_SAVE_LOCAL);
                    continue;
                }
                View subscribeParentView = inflater.inflate(R.layout.item_subscribe, subscribeLayout, false);
                // The tag holds the entry key, read back by onClick and
                // subscribeParentOnLongClick.
                subscribeParentView.setTag(subscribeKey);
                subscribeParentView.setOnLongClickListener(this);
                ((TextView) (subscribeParentView.findViewById(R.id.item_subscribe_name))).setText(nameString);
                ((TextView) subscribeParentView.findViewById(R.id.item_subscribe_author)).setText("作者：" + authorString);
                ((TextView) subscribeParentView.findViewById(R.id.item_subscribe_contact)).setText("联系：" + contactString);
                ((subscribeParentView.findViewById(R.id.item_subscribe_logo))).setBackgroundTintList(ColorStateList.valueOf((Integer) ThemeColors.themes[theme][2]));
                subscribeLayout.addView(subscribeParentView);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void subscribeParentOnLongClick(View v) {
        // Stores the key and shown name in fields that the menu callback reads once an item is
        // picked.
        selectedSubscribeKey = (String) v.getTag();
        TextView selectedSubscribeNameTextView = v.findViewById(R.id.item_subscribe_name);
        selectedSubscribeName = selectedSubscribeNameTextView.getText().toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择：");
        builder.setItems(CONTEXT_OPERATION_LIST, (dialog, which) -> {
            try {
                // Each action works on a fresh parse of the stored entries; cases that only
                // reorder, delete or clear fall through to the shared write-back and list refresh
                // below.
                JSONObject subscribeInfoJson = new JSONObject(subscribePreferences.getString(StringDecoder.decode(""), "{}"));
                switch (which) {
                    case 0:
                        // Top: isUp is passed but not used when isTop is true.
                        subscribeInfoJson = moveItem(subscribeInfoJson, true, true);
                        break;
                    case 1:
                        subscribeInfoJson = moveItem(subscribeInfoJson, false, true);
                        break;
                    case 2:
                        subscribeInfoJson = moveItem(subscribeInfoJson, false, false);
                        break;
                    case 3:
                        @SuppressLint("ResourceType") Bitmap logo = BitmapFactory.decodeResource(getResources(),
                                R.drawable.logo_sonice_pro);
                        // The QR code holds a decoded prefix plus the Base64 of the entry key,
                        // drawn at 600 by 600 pixels with the app logo bitmap passed in. This case
                        // then breaks into the write-back, storing the unchanged entries and
                        // refreshing the list.
                        Bitmap qrcodeBitmap = CodeCreator.createQRCode(StringDecoder.decode("") + Base64Util.encode(selectedSubscribeKey), 600, 600, logo);
                        //创建一个AlertDialog
                        View showQrcodeImageView = getLayoutInflater().inflate(R.layout.dialog_qrcode,null);
                        ((ImageView)showQrcodeImageView.findViewById(R.id.dialog_qrcode_image)).setImageBitmap(qrcodeBitmap);
                        AlertDialog showQrcodeDialog = new AlertDialog.Builder(this).create();
                        showQrcodeDialog.setTitle("订阅二维码");
                        showQrcodeDialog.setView(showQrcodeImageView);
                        // Saving uses the subscription's shown name as the file name.
                        showQrcodeDialog.setButton(AlertDialog.BUTTON_POSITIVE, "保存",
                                (dialog1, which1) -> saveQrcodeImage(qrcodeBitmap, selectedSubscribeName)
                        );
                        showQrcodeDialog.show();
                        showQrcodeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor((Integer) ThemeColors.themes[theme][1]);
                        break;
                    case 4:
                        String shareUrlBase64Encode = StringDecoder.decode("") + Base64Util.encode(selectedSubscribeKey);
                        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData pasteBuffer = ClipData.newPlainText("VIP看看订阅链接", shareUrlBase64Encode);
                        cm.setPrimaryClip(pasteBuffer);
                        Toast.makeText(this, "已复制！", Toast.LENGTH_SHORT).show();
                        try {
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrlBase64Encode);
                            Intent shareIntentFinal = Intent.createChooser(shareIntent, "订阅链接分享");
                            startActivity(shareIntentFinal);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        // Returns early, skipping the write-back and refresh, since sharing a link
                        // changes no data.
                        return;
                    case 5:
                        subscribeInfoJson.remove(selectedSubscribeKey);
                        break;
                    case 6:
                        // Clear all replaces every entry with an empty object, stored as "{}".
                        subscribeInfoJson = new JSONObject();
                        break;
                    default:
                        break;
                }
                SharedPreferences.Editor preferencesEditor = subscribePreferences.edit();
                preferencesEditor.putString(StringDecoder.decode(""), subscribeInfoJson.toString());
                preferencesEditor.apply();
                refreshSubscribeList();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        builder.create().show();
    }

    private void saveQrcodeImage(Bitmap bmp, String fileName) {

        boolean saveSuccess = false;
        // The image goes to an app-specific external folder named "二维码", as a JPEG named after the
        // subscription; a file with the same name is overwritten.
        File file = new File(getExternalFilesDir("二维码").getAbsolutePath(), fileName + ".jpeg");
        try {
            if (!file.exists()) {
                // 先得到文件的上级目录，并创建上级目录，在创建文件
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            //保证存在文件
            FileOutputStream fos = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting; the path is reported only after the stream
            // was written and closed without an IOException.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            saveSuccess = true;
        } catch (IOException e) {
            Toast.makeText(this, "保存失败！", Toast.LENGTH_SHORT).show();
        }
        if (saveSuccess) {
            Toast.makeText(this, "位置：" + file.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view) {
        // These start empty and are filled only by the two cases that open a detail page.
        String dataIndex = "";
        String dataName = "";
        String dataUrl = "";
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.download_user_download_button:
                showAddSubscribeDialog();
                break;
            case R.id.activity_subscribe_custom:
                // The custom-data entry uses "customInfo" both as the preference key and as the
                // entry key inside it.
                dataIndex = "customInfo";
                dataUrl = "customInfo";
                dataName = "自定义数据";
                openSubscribeIndex(dataIndex, dataName, dataUrl);
                break;
            case R.id.item_subscribe_parent:
                dataIndex = "subscribeInfo";
                dataName = ((TextView) view.findViewById(R.id.item_subscribe_name)).getText().toString();
                // A row's entry key comes from the tag set in refreshSubscribeList.
                dataUrl = (String) view.getTag();
                openSubscribeIndex(dataIndex, dataName, dataUrl);
                break;
            default:
                break;

        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The custom entry shows its menu but returns false, so that long click is reported as not
        // consumed; a subscription row returns true.
        boolean consume = false;
        switch (v.getId()) {
            case R.id.activity_subscribe_custom:
                showLongClickMenu();
                break;
            case R.id.item_subscribe_parent:
                subscribeParentOnLongClick(v);
                consume = true;
                break;
            default:
                break;
        }
        return consume;
    }



    /**
     * 以下为事件监测
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeSuccess(final WebCodeSuccess event) {
        // Results for other listeners are skipped by comparing the data object given to
        // WebCodeGetter with this instance.
        if (event.getData() != this) {
            return;
        }
        int requestCode = event.getRequestCode();
        switch (requestCode) {
            case 0:
                // Code 0 comes from openSubscribeLink: content is added only when applyVersionLink
                // found the version compatible.
                if (!applyVersionLink(event)) {
                    addSubscribeFromWeb(event);
                }
                break;
            case 1:
                // Code 1 comes from refreshSubscribeList re-checking a stored entry, so only the
                // version handling runs and nothing is added again.
                applyVersionLink(event);
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeFailure(final WebCodeFailure event) {
        if (event.getData() != this) {
            return;
        }
        // A failed fetch still lowers the counter so the indicator can hide; nothing is stored.
        hideLoadingIfDone();
        Toast.makeText(this, "无法获取订阅！", Toast.LENGTH_SHORT).show();
    }
}

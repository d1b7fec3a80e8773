/*
 * Shows which parts of one video source's subscription data the user takes, as a grid of switch
 * cards, and lets them open or share that data. onCreate reads the source name, url, subscription
 * state (info) and a preferences key (dataIndex) from the intent, then sets the number of grid
 * columns. It then posts populateIndex, which parses the subscription JSON and adds one card for
 * each key listed in indexItems. A switch change goes through setUnitEnabled into the "subscribe"
 * preferences. Tapping a card opens SubscribeEditorActivity, and for the custom source only, a
 * long press opens CustomJsonActivity.
 */
package so.nice.pro.Activity;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.nice.pro.R;
import so.nice.pro.StringDecoder;
import so.nice.pro.util.DensityUtils;
import so.nice.pro.util.ScreenSize;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.Widget.data.NoteParser;
import so.nice.pro.Widget.window.WindowHelper;
import so.nice.pro.util.StatusBarUtil;
import so.nice.pro.theme.ThemeColors;

/**
 * onClick dispatches on the view id, covering the grid cards as well as the share and back ids.
 * onLongClick only acts on cards.
 */
public class SubscribeIndexActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {
    private LayoutInflater inflater;                    //创建视图
    private SharedPreferences subscribePrefs;           //订阅列表数据
    private SharedPreferences themePrefs;               //主题变量
    /**
     * Parsed from info in onCreate, or left empty if that fails. setUnitEnabled edits it in place
     * and stores it back under url.
     */
    private JSONObject subscribeInfo;                   //url对应的订阅信息
    /**
     * Set by populateIndex. It stays null if the stored data is empty or fails to parse, and
     * onClick and openSubscribeEditor both read it.
     */
    private JSONObject indexData;                       //订阅索引内容
    private String name;                                //视频源名称
    private String url;                                 //视频源地址
    private String info;                                //当前订阅状态
    /**
     * Preferences key whose value is a JSON object mapping each source url to its subscription
     * info. The value "customInfo" marks the custom source.
     */
    private String dataIndex;                           //订阅index
    private boolean isCustom;                           //是否自定义源
    private GridLayout gridLayout;                      //索引网格
    private int themeIndex;                             //主题变量

    /*
        索引说明：
        第0项：      内容与订阅内容对应的Json对应
        第1项：      用户显示的名称
        第2项：      详细功能介绍
        第3项：      图标Id
     */
    private Object[][] indexItems = new Object[][]{
            {"searchConfig",        "搜索配置",     "搜索匹配模式的视频源",   R.drawable.ic_subscribe_search_config},
            {"analysisApi",         "解析接口",     "解析嗅探模式的视频源",   R.drawable.ic_subscribe_api},
            {"searchManager",       "匹配管理",     "搜索匹配模式的拓展",    R.drawable.ic_subscribe_search_manager},
            {"sniffUrlSkip",        "嗅探跳转",     "嗅探视频的单项替换",    R.drawable.ic_subscribe_skip},
            {"televisionList",      "电视直播",     "直播页面全部数据",      R.drawable.ic_subscribe_tv},
            {"fastVideoList",       "速看轮播",     "速看页面部分数据",      R.drawable.ic_subscribe_sv},
    };

    /**
     * 订阅设置
     */
    private void onSwitchChanged(SwitchCompat itemView, CompoundButton buttonView, boolean isChecked) {
        // The switch's tag is its index key, set in populateIndex. buttonView is not read.
        setUnitEnabled((String) itemView.getTag(), isChecked);
    }


    /**
     * 初始化订阅列表
     */
    private void populateIndex() {
        String subscribeData;
        if (isCustom) {                                                                                                                 //自定义数据
            subscribeData = subscribePrefs.getString("customData", null);
        } else {                                                                                                                        //缓存中的
            subscribeData = WebCodeGetter.readCache(this, url);
        }
        // With no local data there is nothing to list, so the screen closes at once.
        if (TextUtils.isEmpty(subscribeData)) {
            Toast.makeText(this, "本地订阅数据为空，请确保订阅数据能正常获取！", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        try {
            //  订阅数据中的索引内容
            indexData = isCustom ? new JSONObject(subscribeData) : new JSONObject(NoteParser.parseContent(subscribeData, url));
            // Cards follow the key order of indexData, not the order of indexItems. A key that is
            // absent from indexItems gets no card, and each key matches at most one row.
            Iterator<String> iterator = indexData.keys();
            while (iterator.hasNext()) {
                String indexUnitKey = iterator.next();
                for (Object[] indexUnitObject : indexItems) {
                    String indexKey = (String) indexUnitObject[0];  //索引项
                    if (indexUnitKey.equals(indexKey)) {
                        View itemView = inflater.inflate(R.layout.item_subscribe_index, gridLayout, false);
                        //  设置单个项宽度
                        ViewGroup.LayoutParams params = itemView.getLayoutParams();
                        // Splits the grid width evenly, e.g. a 1080 px grid with 2 columns gives
                        // 540 px cards. getWidth is non-zero here only because this method is
                        // posted from onCreate.
                        params.width = gridLayout.getWidth() / gridLayout.getColumnCount();
                        itemView.setLayoutParams(params);
                        //  设置索引名称
                        ((TextView)itemView.findViewById(R.id.item_subscribe_index_name)).setText((String) indexUnitObject[1]);
                        ((TextView)itemView.findViewById(R.id.item_subscribe_index_info)).setText((String) indexUnitObject[2]);
                        ((ImageView)itemView.findViewById(R.id.item_subscribe_index_logo)).setImageResource((Integer) indexUnitObject[3]);
                        //  设置开关
                        SwitchCompat switchCompat = itemView.findViewById(R.id.item_subscribe_index_switch);
                        // The checked state is set before the listener is attached, so showing the
                        // stored state does not call setUnitEnabled.
                        switchCompat.setChecked(isSubscribed(indexKey));
                        switchCompat.setTag(indexKey);
                        switchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> onSwitchChanged(switchCompat, buttonView, isChecked));
                        // The thumb uses column 2 of the current theme row. The track is a fixed
                        // translucent black.
                        switchCompat.setThumbTintList(ColorStateList.valueOf((Integer) ThemeColors.themes[themeIndex][2]));
                        switchCompat.setTrackTintList(ColorStateList.valueOf(Color.parseColor("#33000000")));
                        // The whole card is the listener target. onClick and onLongClick reach the
                        // index key through the card's switch tag.
                        itemView.setOnClickListener(this);
                        itemView.setOnLongClickListener(this);
                        //  将创建的项加入索引布局
                        gridLayout.addView(itemView);
                    }
                }
            }
            //  添加订阅详细信息
            TextView detailTextView = findViewById(R.id.activity_subscribe_index_detail);
            // targetVersion falls back to 1. author, contact and message use getString, which
            // throws when a key is missing; the catch then shows the error toast, while the cards
            // and any lines already appended remain.
            detailTextView.append(createStyledText("支持版本：" + indexData.optInt("targetVersion", 1) + "\n"));
            detailTextView.append(createStyledText("订阅作者：" + indexData.getString("author") + "\n"));
            detailTextView.append(createStyledText("联系方式：" + indexData.getString("contact") + "\n"));
            detailTextView.append(createStyledText("说明简介：" + indexData.getString("message")));

        } catch (JSONException e) {
            Toast.makeText(this, "本地订阅数据异常！", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * 创建文字使用主题色
     */
    public SpannableString createStyledText(String text) {
        SpannableString spannableString = new SpannableString(text);
        // Colours the label up to and including the full-width colon. For example, in "订阅作者：abc"
        // the colon is at index 4, so characters 0 to 4 get column 1 of the theme row.
        spannableString.setSpan(new ForegroundColorSpan((Integer) ThemeColors.themes[themeIndex][1]), 0, text.indexOf("：") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * 检查某个指定的索引是否被订阅
     */
    public boolean isSubscribed(String indexItemKey) {
        boolean isSubscribed = false;
        try {
            // A missing "unit" array counts as not subscribed. The exception is only logged.
            JSONArray units = subscribeInfo.getJSONArray("unit");
            // Scans the whole array. Any equal entry makes the result true, so duplicates do no
            // harm.
            for (int i = 0; i < units.length(); i++) {
                if (indexItemKey.equals(units.getString(i))) {
                    isSubscribed = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isSubscribed;
    }

    /**
     * 设置Unit订阅
     */
    public void setUnitEnabled(String indexKey, boolean status) {
        try {
            // The array is read under a key returned by StringDecoder.decode. If it is missing,
            // getJSONArray throws and nothing is saved.
            JSONArray units = subscribeInfo.getJSONArray(StringDecoder.decode("JgEHHQ=="));
            //移除重复项
            for (int i = 0; i < units.length(); i++) {
                if (indexKey.equals(units.getString(i))) {
                    units.remove(i--);
                }
            }
            //追加新项
            if (status) units.put(indexKey);
            subscribeInfo.putOpt(StringDecoder.decode("JgEHHQ=="), units);
            // Starts from the latest object stored under dataIndex, falling back to the info
            // string from the intent. Entries for other urls are kept and only this url's entry is
            // replaced.
            JSONObject newInfo = new JSONObject(subscribePrefs.getString(dataIndex, info));
            newInfo.putOpt(url, subscribeInfo);
            SharedPreferences.Editor editor = subscribePrefs.edit();
            editor.putString(dataIndex, newInfo.toString());
            // apply writes in the background. The in-memory subscribeInfo already holds the new
            // state.
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 编辑自定义订阅
     */
    public void openCustomJson(String subscribeIndex) {
        // Passes only the index key. The content to edit is not sent with the intent.
        Intent customJsonEdit = new Intent(this, CustomJsonActivity.class);
        customJsonEdit.putExtra("index", subscribeIndex);
        startActivity(customJsonEdit);
    }

    /**
     * 打开订阅编辑器
     */
    public void openSubscribeEditor(String unitKey) throws JSONException {
        // Presence is checked against indexData as parsed in populateIndex, before the custom data
        // is read again.
        if (indexData.has(unitKey)) {
            String code;
            if (isCustom) {
                String customData = subscribePrefs.getString("customData", null);
                // Re-reads customData from preferences, so the code passed on is the value stored
                // now rather than the copy parsed when the grid was built.
                indexData = new JSONObject(customData);
            }
            // getString returns a nested object or array as its JSON text, so the editor always
            // receives a string.
            code = indexData.getString(unitKey);
            Intent intent = new Intent(this, SubscribeEditorActivity.class);
            intent.putExtra("name", name);
            intent.putExtra("index", unitKey);
            intent.putExtra("code", code);
            intent.putExtra("isCustom", isCustom);
            startActivity(intent);
        }else {
            Toast.makeText(this, "订阅连接不包含此项！", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_bar_shared:
                //  复制并分享订阅Json内容
                try {
                    // Adds a placeholder under a decoded key when that key is absent. This changes
                    // indexData itself, so the placeholder stays for later shares and edits on
                    // this screen.
                    if(!indexData.has(StringDecoder.decode("PQ4DDA=="))) indexData.put( StringDecoder.decode("PQ4DDA=="), "暂无名称！");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Round-trips through fastjson into a LinkedHashMap to keep the key order. It then
                // pretty-prints the result with null values written out.
                String shared = JSON.toJSONString(JSON.parseObject(indexData.toString(), new TypeReference<LinkedHashMap<String, Object>>() {
                        }),
                        SerializerFeature.PrettyFormat,
                        SerializerFeature.WriteMapNullValue,
                        SerializerFeature.WriteDateUseDateFormat);
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("订阅内容分享", shared);
                // The text is copied before the share chooser is started, so it stays on the
                // clipboard even when no app can take the share intent.
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, "已复制！", Toast.LENGTH_SHORT).show();
                try {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shared);
                    shareIntent = Intent.createChooser(shareIntent, StringDecoder.decode("u8HMgPvgxdb3iv3Wi+HlgZr7"));
                    startActivity(shareIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.subscribe_index_view:
                //  获取单项对应订阅的名称
                String unitKey = (String) v.findViewById(R.id.item_subscribe_index_switch).getTag();
                try {
                    openSubscribeEditor(unitKey);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.back:
                finish();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe_index);
        //  获取传递的数据
        Intent intent = getIntent();
        name = intent.getStringExtra("name");
        url = intent.getStringExtra("url");
        info = intent.getStringExtra("info");   //当前指向的订阅源的订阅状态
        dataIndex = intent.getStringExtra("dataIndex");
        // Only dataIndex tells the custom source from cached ones. "customInfo" makes
        // populateIndex and openSubscribeEditor read the customData preference.
        isCustom = dataIndex.equals("customInfo");
        //  当前订阅信息
        try {
            // If info does not parse, subscribeInfo stays empty. isSubscribed then reports false
            // for every key.
            subscribeInfo = new JSONObject(info);
        } catch (JSONException e) {
            subscribeInfo = new JSONObject();
            e.printStackTrace();
        }
        WindowHelper.applyWindowFlags(this);
        WindowHelper.setStatusBarStyle(this, true);
        //  获取主题变量
        themePrefs = getSharedPreferences("themeSetting", Context.MODE_PRIVATE);
        themeIndex = themePrefs.getInt("theme", 0);
        subscribePrefs = getSharedPreferences("subscribe", Context.MODE_PRIVATE);
        inflater = getLayoutInflater();
        //  设置统一的actionbar
        LinearLayout actionBar = findViewById(R.id.subscribe_index_actionbar_container);
        actionBar.setPadding(0, (int) StatusBarUtil.getStatusBarHeight(this), 0, 0);
        actionBar.setBackgroundColor(Color.parseColor("#FFFAFAFA"));
        ((TextView) actionBar.findViewById(R.id.action_bar_title)).setText(name);
        //  索引网格
        gridLayout = findViewById(R.id.activity_subscribe_index_grid);
        //  设置列数
        int width = ScreenSize.getScreenWidth(this);
        int itemWidth = DensityUtils.dpToPx(this, 180.0F);
        // Number of 180 dp columns that fit the screen. For example, a 1080 px screen at density 3
        // gives 1080 / 540 = 2 columns.
        gridLayout.setColumnCount(width / itemWidth);
        // Posted so it runs after the grid is attached and measured, when getWidth gives the real
        // width used to size the cards.
        gridLayout.post(this::populateIndex);
    }


    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.subscribe_index_view) {
            // Returning true consumes the long press, so the card's click does not also fire. For
            // other sources, false leaves the touch to the normal click handling.
            if (isCustom) {
                openCustomJson((String) v.findViewById(R.id.item_subscribe_index_switch).getTag());
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
}

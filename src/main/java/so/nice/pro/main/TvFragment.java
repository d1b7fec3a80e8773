/*
 * Shows a live-TV channel list: loadData requests the "televisionList" array, and renderChannels
 * sorts each entry by its uiType into either a vertical list of rows (logo, source info and a
 * program-guide toggle) or a wrapping set of colored tags. Tapping a row or tag hands that
 * channel's JSON text to PlayerActivity. Tapping a row's toggle collapses every row's guide and
 * asks the WebCodeGetter for that channel's guide, passing the row's container along; the reply
 * comes back as an EventBus event, which onGetWebCodeSuccess filters by sender and showEpg draws
 * into that container. initView must run before loadData, because it registers for events and sets
 * the views, loader, theme values and starting color that the other methods read; onDestroy undoes
 * the registration.
 */
package so.nice.pro.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.nice.pro.Activity.PlayerActivity;
import so.nice.pro.R;
import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.SwipeView.SwipeRefreshLayout;
import so.nice.pro.Widget.data.JsonArrayCallback;
import so.nice.pro.Widget.data.repo.SubscribeManager;
import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;
import so.nice.pro.theme.ThemeColors;
import so.nice.pro.util.StatusBarUtil;
import so.nice.pro.http.image.ImageOptions;

/**
 * @Description: 电视直播Fragment
 */
public class TvFragment extends BaseLazyFragment implements View.OnClickListener {
    private static final String TAG = "TvFragment";
    /**
     * Holds the colored tag entries for "NotEPG" channels; renderChannels clears it on every
     * render.
     */
    private FlexboxLayout flowLayout;
    private LinearLayout errorTips;
    /**
     * Holds the "Normal" channel rows; onClick walks its children to collapse every guide before
     * expanding one.
     */
    private LinearLayout channelContainer;
    /**
     * Built in initView with this fragment as its owner; onGetWebCodeSuccess compares
     * event.getData() against this to accept only its own replies.
     */
    private WebCodeGetter epgLoader;
    private SwipeRefreshLayout swipeLayout;
    /**
     * True while a swipe-triggered request is in flight; both loadData callbacks clear it, so
     * refresh can run again after success or failure.
     */
    private boolean loading;
    // 主题设置
    private SharedPreferences themePrefs;
    private int themeIndex;
    private ImageLoader imageLoader;
    private TextView titleView;
    private LinearLayout actionBarContainer;
    /**
     * Read from the "colorful" preference (default true); selects between per-tag gradients and
     * the theme's two colors in applyGradientBackground.
     */
    private boolean colorful;
    /**
     * Row of gradientColors that the next tag will use; advanced by one per tag and wrapped to 0
     * past the end.
     */
    private int colorIndex;
    /**
     * Random start row picked once in initView, so every refresh colors the tags in the same
     * sequence.
     */
    private int initialColorIndex;
    /**
     * Each pair is {darker, lighter}; applyGradientBackground passes the lighter one first.
     */
    private String[][] gradientColors = {
            {"#3578ff", "#6195ff"},
            {"#00d651", "#34f47d"},
            {"#da8a00", "#ffaa16"},
            {"#ff6196", "#ff85ae"},
            {"#1ddca8", "#3ef2c1"},
            {"#a910e8", "#c44af6"},
            {"#7dd81c", "#97ec3d"},
            {"#ff4967", "#ff7289"},
            {"#0aa6c7", "#2ec3e3"},
            {"#ed1fed", "#ff4eff"}
    };

    /**
     * Swipe handler; ignores pulls while loading is set, so a second pull cannot start a parallel
     * request and render the list twice.
     */
    private void refresh() {
        if (loading) {
            return;
        }
        loading = true;
        // Resets the color cycle so a reloaded list gets the same tag colors as the first render.
        colorIndex = initialColorIndex;
        loadData();
    }

    /**
     * @描述 CCTV的EPG解析／当前时间黑体加粗显示
     */
    public void showEpg(WebCodeSuccess event) {
        // The container arrives in the event because onClick passed the row's container with the
        // request.
        LinearLayout epgContainer = (LinearLayout) event.getExtra();
        // Clearing first keeps a repeated reply for the same row from stacking duplicate entries.
        epgContainer.removeAllViews();
        epgContainer.setVisibility(View.VISIBLE);
        String epgString = event.getSource();
        try {
            long currentTime = new Date().getTime();
            JSONObject json = new JSONObject(epgString);
            JSONArray epgs = json.getJSONArray("EPG");
            for (int i = 0; i < epgs.length(); i++) {
                JSONObject epg = epgs.getJSONObject(i);
                String startTimeString = epg.getString("startTime");
                // A decoded suffix is appended to the text before parsing, and the result is
                // compared directly against Date.getTime() below.
                long startTime = Long.parseLong(startTimeString + StringDecoder.decode("Y19e"));
                String endTimeString = epg.getString("endTime");
                long endTime = Long.parseLong(endTimeString + StringDecoder.decode("Y19e"));
                View epgItem = getLayoutInflater().inflate(R.layout.item_tv_epg, epgContainer, false);
                TextView timeText = epgItem.findViewById(R.id.item_epg_time);
                TextView nameText = epgItem.findViewById(R.id.item_epg_name);
                Date startDate = new Date(startTime);
                // Uses the device's default time zone, so the shown start time is local time.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                timeText.setText(sdf.format(startDate));
                String programName = epg.getString("title");
                nameText.setText(programName);
                epgContainer.addView(epgItem);
                // 这个节目正在播出，时间和名称加粗显示
                if (startTime <= currentTime && currentTime <= endTime) {
                    timeText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    nameText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                }
            }
        } catch (JSONException e) {
            // A malformed reply stops the loop, leaving entries already added visible.
            e.printStackTrace();
        }
    }

    /**
     * @描述 圆角占位背景
     */
    public void setPlaceholderBackground(ImageView logoImage) {
        int height = logoImage.getLayoutParams().height;
        GradientDrawable gradientDrawable = new GradientDrawable();
        // Integer half of the layout height, e.g. a 40 px logo gets a 20 px radius, making a
        // circle or pill; this rounded gray shows until the image loads.
        gradientDrawable.setCornerRadius(height / 2);
        gradientDrawable.setColor(Color.parseColor("#E6E6E6"));
        logoImage.setBackground(gradientDrawable);
    }

    /**
     * Gives a tag a diagonal gradient and advances colorIndex, so consecutive tags step through
     * the palette.
     */
    public void applyGradientBackground(View view) {
        // Wraps before reading, e.g. after row 9 colorIndex is 10 and the next call resets it to 0
        // instead of overrunning the 10-row table.
        if (colorIndex >= gradientColors.length) {
            colorIndex = 0;
        }
        int[] colors;
        int alpha;
        if (!colorful) {
            // 非多彩主题,使用主题色进行展示
            colors = new int[]{(int) ThemeColors.themes[themeIndex][2], (int) ThemeColors.themes[themeIndex][1]};
            alpha = 255;
        } else {
            // 多彩主题,使用预定义的颜色进行展示
            colors = new int[]{Color.parseColor(gradientColors[colorIndex][1]), Color.parseColor(gradientColors[colorIndex][0])};
            // Slightly translucent, unlike the opaque theme-color version.
            alpha = 200;
        }
        GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TR_BL, colors);
        backgroundDrawable.setCornerRadius(15);
        backgroundDrawable.setAlpha(alpha);
        view.setBackground(backgroundDrawable);
        colorIndex++;
    }

    /**
     * Replaces both lists with the given array; entries whose uiType is neither "Normal" nor
     * "NotEPG" are skipped.
     */
    public void renderChannels(JSONArray channelArray) {
        channelContainer.removeAllViews();
        flowLayout.removeAllViews();
        StringDecoder.decode("IAoaPCowUzU4HDwBVEkQEUEiBg==");
        try {
            for (int i = 0; i < channelArray.length(); i++) {
                JSONObject channel = channelArray.getJSONObject(i);
                String channelUiType = channel.getString("uiType");
                switch (channelUiType) {
                    case "Normal":
                        View itemChannel = getLayoutInflater().inflate(R.layout.item_tv_normal, channelContainer, false);
                        ImageView logoImage = itemChannel.findViewById(R.id.item_tv_normal_image);
                        // 设置图像圆角占位背景
                        setPlaceholderBackground(logoImage);
                        // 拼接网址
                        String logoUrl = channel.getString("tvLogo");
                        // Logo values without an "http" prefix are treated as file names under a
                        // fixed base address.
                        if (!logoUrl.startsWith("http")) {
                            logoUrl = "http://media.example/tvLogo/" + logoUrl;
                        }
                        imageLoader.displayImage(logoUrl, logoImage, ImageOptions.getStyleOptions(ImageOptions.LoadingStyle.CIRCLE));
                        // 频道名
                        TextView title = itemChannel.findViewById(R.id.item_tv_normal_name);
                        title.setText(channel.getString(StringDecoder.decode("JxkgCA4A")));
                        // The JSON text stored here is what onClick reads when the row is tapped,
                        // so the player gets the whole channel object.
                        title.setTag(channel.toString());
                        // 来源个数
                        TextView sourceInfo = itemChannel.findViewById(R.id.item_tv_normal_source_info);
                        sourceInfo.setText("\u6765\u6e90\uff1a" + channel.getJSONArray(StringDecoder.decode("JxkiABAR")).length());
                        // 来源清晰度
                        TextView definitionInfo = itemChannel.findViewById(R.id.item_tv_definition_info);
                        // Reads the first source's tvUrlTips; a channel with an empty source array
                        // throws JSONException here, which ends the loop and leaves later channels
                        // undrawn.
                        definitionInfo.setText("\u6e05\u6670\u5ea6\uff1a" + channel.getJSONArray(StringDecoder.decode("JxkiABAR")).getJSONObject(0).getString("tvUrlTips"));
                        // 中间EPG容器
                        LinearLayout epgContainer = itemChannel.findViewById(R.id.item_tv_normal_epg_container);
                        // The epgIndex tag becomes the path segment of the guide request in
                        // onClick.
                        epgContainer.setTag(channel.getString("epgIndex"));
                        // 展开／收起EPG
                        Button entryButton = itemChannel.findViewById(R.id.item_tv_normal_button);
                        // The button carries its own row's container so onClick knows where the
                        // guide belongs.
                        entryButton.setTag(epgContainer);
                        entryButton.setOnClickListener(this);
                        entryButton.setTextColor((int) ThemeColors.themes[themeIndex][1]);
                        // 单击整个布局播放
                        View innerContainer = itemChannel.findViewById(R.id.item_tv_normal_parent);
                        innerContainer.setOnClickListener(this);
                        channelContainer.addView(itemChannel);
                        break;
                    case "NotEPG":
                        View tagChannel = getLayoutInflater().inflate(R.layout.item_flow, flowLayout, false);
                        TextView tagTitle = tagChannel.findViewById(R.id.item_flow_name);
                        tagTitle.setText(channel.getString(StringDecoder.decode("JxkgCA4A")));
                        applyGradientBackground(tagTitle);
                        // Stores the JSONObject itself; onClick calls toString on it, so both
                        // channel kinds hand the player JSON text.
                        tagTitle.setTag(channel);
                        tagTitle.setOnClickListener(this);
                        flowLayout.addView(tagChannel);
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @描述 打开播放器播放
     */
    public void openPlayer(String info) {
        Intent intent = new Intent(getActivity(), PlayerActivity.class);
        intent.putExtra("playType", "unknown");
        intent.putExtra("json", info);
        intent.putExtra("actionbarIsWhite", false);
        intent.putExtra("isTv", true);
        startActivity(intent);
        // Replaces the default activity transition with the app's entry and exit animations.
        getActivity().overridePendingTransition(R.anim.entry, R.anim.exit);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initView so the bus stops delivering events to a
        // destroyed fragment.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.item_flow_name:
            case R.id.item_tv_normal_parent:
                // A tag tap reads its own tag, while a row tap looks up the name TextView inside
                // the row, where renderChannels stored the JSON.
                String info = (view.getId() == R.id.item_flow_name) ? view.getTag().toString() : view.findViewById(R.id.item_tv_normal_name).getTag().toString();
                openPlayer(info);
                break;
            case R.id.item_tv_normal_button:
                LinearLayout epgParent = (LinearLayout) view.getTag();
                Button button = (Button) view;
                String buttonName = button.getText().toString();
                if (!buttonName.equals("\ufe3f")) {
                    // 加载EPG
                    for (int i = 0; i < channelContainer.getChildCount(); i++) {
                        View childView = channelContainer.getChildAt(i);
                        Button itemButton = childView.findViewById(R.id.item_tv_normal_button);
                        itemButton.setText(StringDecoder.decode("vNbu"));
                        View itemEpgContainer = childView.findViewById(R.id.item_tv_normal_epg_container);
                        itemEpgContainer.setVisibility(View.GONE);
                    }
                    // Produces a "/yyyy/MM/dd" date path that is appended after the channel's
                    // epgIndex.
                    SimpleDateFormat sdf = new SimpleDateFormat("/yyyy/MM/dd");
                    String todayDate = sdf.format(new Date());
                    String epgAddress = "http://iepg.app.cctv.com/api/getEPG/" + (String) epgParent.getTag() + todayDate;
                    // The container is sent along with the request and comes back as
                    // event.getExtra(), which showEpg fills.
                    epgLoader.fetchWithData(2302753, epgAddress, epgParent);
                    button.setText(StringDecoder.decode("vNfR"));
                } else {
                    // 移除EPG
                    epgParent.removeAllViews();
                    epgParent.setVisibility(View.GONE);
                    // Sets the collapsed label so the next tap on this button goes down the expand
                    // path.
                    button.setText("\ufe40");
                }
                break;
        }
    }

    /**
     * @描述 EPG获取失败
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeFailure(WebCodeFailure event) {
        event.getException().getMessage();
    }

    /**
     * @描述 EPG获取成功
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeSuccess(WebCodeSuccess event) {
        // 判断事件发起是不是自己的
        if (event.getData() != this) {
            return;
        }
        showEpg(event);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tv;
    }

    @Override
    protected void initView(View view) {
        EventBus.getDefault().register(this);
        channelContainer = view.findViewById(R.id.fragment_tv_linear_layout);
        flowLayout = view.findViewById(R.id.fragment_tv_flow_layout);
        errorTips = view.findViewById(R.id.fragment_tv_error_tips);
        // 获取EPG
        epgLoader = new WebCodeGetter(this, getContext());
        // SharedPreferences获取主题状态
        themePrefs = getActivity().getSharedPreferences("themeSetting", Context.MODE_PRIVATE);
        getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);
        // themeIndex selects the row of ThemeColors.themes used for buttons, the swipe spinner and
        // non-colorful tags.
        themeIndex = themePrefs.getInt("theme", 0);
        colorful = themePrefs.getBoolean("colorful", true);
        // 初始化图片加载器
        ImageLoaderConfiguration config = ImageOptions.createImageLoaderConfig(getContext());
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
        // 按状态栏高度设置ActionBar顶部内边距
        actionBarContainer = view.findViewById(R.id.fragment_tv_actionbar_container);
        // Top padding equal to the status bar height keeps the title below the status bar.
        actionBarContainer.setPadding(0, (int) StatusBarUtil.getStatusBarHeight(getContext()), 0, 0);
        actionBarContainer.setBackgroundColor(Color.parseColor("#FFFAFAFA"));
        titleView = actionBarContainer.findViewById(R.id.normal_actionbar_name);
        titleView.setText("\u7535\u89c6\u76f4\u64ad");
        // 初始化SwipeLayout
        swipeLayout = view.findViewById(R.id.fragment_tv_swipe_layout);
        swipeLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
        // Alternates the theme's two colors in the refresh spinner.
        swipeLayout.setColorSchemeColors((int) ThemeColors.themes[themeIndex][2], (int) ThemeColors.themes[themeIndex][1], (int) ThemeColors.themes[themeIndex][2], (int) ThemeColors.themes[themeIndex][1]);
        swipeLayout.setOnRefreshListener(this::refresh);
        // 设置初始颜色
        initialColorIndex = (int) (Math.random() * gradientColors.length);
        colorIndex = initialColorIndex;
    }

    @Override
    protected void loadData() {
        // Shows the spinner and hides any previous error before requesting the list.
        swipeLayout.setRefreshing(true);
        errorTips.setVisibility(View.GONE);
        // 获取电视直播列表
        SubscribeManager subscribeManager = SubscribeManager.getInstance(getContext().getApplicationContext());
        // The application context keeps the manager from holding this fragment's activity.
        subscribeManager.requestData("televisionList", new JsonArrayCallback() {
            @Override
            public void onError(String message) {
                // On failure the spinner stops, loading is cleared for the next pull, and the
                // error tips are shown while the previous list stays in place.
                swipeLayout.setRefreshing(false);
                loading = false;
                errorTips.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(JSONArray data) {
                // Renders before clearing loading, so a pull during rendering is still ignored.
                renderChannels(data);
                swipeLayout.setRefreshing(false);
                loading = false;
            }
        });
    }
}

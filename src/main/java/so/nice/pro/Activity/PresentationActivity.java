package so.nice.pro.Activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.wang.avi.AVLoadingIndicatorView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import so.nice.pro.APPAplication;
import so.nice.pro.Activity.download.EpisodeItem;
import so.nice.pro.Activity.download.GridItem;
import so.nice.pro.R;
import so.nice.pro.Service.DownloadService;
import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.SwipeView.SwipeRefreshLayout;
import so.nice.pro.Widget.window.WindowHelper;
import so.nice.pro.Widget.callback.ItemCallback;
import so.nice.pro.Widget.callback.SiteConfig;
import so.nice.pro.Widget.callback.ResultListener;
import so.nice.pro.Widget.callback.SearchResult;
import so.nice.pro.Widget.callback.ValueListener;
import so.nice.pro.Widget.callback.VideoSearcher;
import so.nice.pro.Widget.callback.sniff.SniffedSource;
import so.nice.pro.Widget.download.MediaInfo;
import so.nice.pro.Widget.download.SnifferListener;
import so.nice.pro.Widget.download.SniffedVideo;
import so.nice.pro.Widget.download.VideoSniffer;
import so.nice.pro.Widget.match.VideoTask;
import so.nice.pro.Widget.videotype.VideoTypeGetter;
import so.nice.pro.database.EnshrineDao;
import so.nice.pro.database.EnshrineItem;
import so.nice.pro.database.HistoryDao;
import so.nice.pro.database.HistoryItem;
import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;
import so.nice.pro.theme.ThemeColors;
import so.nice.pro.util.AppUtils;
import so.nice.pro.util.AssetTextReader;
import so.nice.pro.util.CategoryMapper;
import so.nice.pro.util.DensityUtils;
import so.nice.pro.util.FastBlur;
import so.nice.pro.util.NetworkUtil;
import so.nice.pro.util.ScreenSize;
import so.nice.pro.util.StatusBarUtil;
import so.nice.pro.util.VideoFileUtil;
import so.nice.pro.http.image.ImageOptions;

/**
 * 介简页面
 */
public class PresentationActivity
        extends AppCompatActivity
        implements ResultListener, View.OnClickListener, View.OnLongClickListener, ItemCallback
{
    private int themeIndex, introLineCount;
    private boolean whiteActionBar = true, sniffMode;
    private String title, pageUrl, year, category;
    private ImageLoader imageLoader;
    private ImageView blurImage, favoriteIcon, sourceErrorIcon, backButton, downloadIcon;
    private LinearLayout sourceLayout, actionBarContainer, flagLayout, roleLayout, jumpBar;
    private TextView actionBarName, actionBarTitle, searchInfo, downloadTips,introText;
    private GridLayout labelGrid, recommendGrid;
    private SwipeRefreshLayout refreshLayout;
    private ScrollView scrollView;
    private View gapView, lastPlayedView;
    private SearchResult sourceData;
    private String selectedSource, selectedEpisode, sourceName, picUrl, apiKey;
    private GridItem menuEvent;
    private LinkedHashMap<String, VideoTask> sourceMap;
    private VideoSniffer batchDownloader;
    private Intent downloadIntent;
    private LinkedList<SniffedVideo> pendingDownloads;
    private JSONObject detailJson;
    private SharedPreferences themePrefs, settingPrefs;
    private SiteConfig sniffRule;
    private boolean hasSubscription, taskRunning, batchAdding, downloadMode, loading, favorited, introExpanded;
    private WebCodeGetter pageFetcher;
    private HistoryDao historyStore;
    private EnshrineDao favoriteStore;
    private ArrayList<MediaInfo> selectedTasks;
    private AVLoadingIndicatorView loadingIndicator;
    private VideoSearcher loader;
    private VideoTask currentSourceItem;
    private String requestTag = String.valueOf(System.currentTimeMillis());

    static {
        StringDecoder.decode(""); 
    }

    //ScrollView滚动监听事件
    private void applyScrollAlpha( View v,  int scrollX,  int scrollY, int oldScrollX, int oldScrollY) {
         int alpha = scrollY <= 255 && scrollY >= 0 ? scrollY : 0;
        if (scrollY > 255) alpha = 255;
        if (scrollY < 70) {
            WindowHelper.setStatusBarStyle(this, true);
            whiteActionBar = true;
            actionBarTitle.setVisibility(View.INVISIBLE);
        } else {
            WindowHelper.setStatusBarStyle(this, false);
            whiteActionBar = false;
            actionBarTitle.setVisibility(View.VISIBLE);
        }
         int shade = 255 - alpha;
         String hex = Integer.toHexString(shade);
        hex = hex + hex + hex;
        if (hex.length() == 3) hex += hex;
        ColorStateList color = ColorStateList.valueOf(Color.parseColor("#" + hex));
        backButton.setBackgroundTintList(color);
        favoriteIcon.setBackgroundTintList(color);
        downloadIcon.setBackgroundTintList(color);
        sourceErrorIcon.setBackgroundTintList(color);
        actionBarTitle.setTextColor(Color.parseColor("#" + hex));
        actionBarContainer.getBackground().setAlpha(alpha);
        actionBarTitle.setAlpha(alpha);
        gapView.setAlpha(alpha);
        actionBarName.setAlpha(shade);
    }
    /**
     * 设置跳转最后一个播放的位置
     */
    private void scrollToLastPlayed() {
        scrollView.smoothScrollTo(0, labelGrid.getTop() + lastPlayedView.getTop());
    }

    /**
     * 长按视频源菜单点击后触发的事件处理
     */
    private void onSourceMenuChoice(String sourceTitle,View v, String baseName, DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                saveSubscribe(StringDecoder.decode(""),
                        pageUrl + StringDecoder.decode("") + category + StringDecoder.decode("") + year, "minus", sourceTitle, false);
                sourceLayout.removeView(v);
                reselectIfCurrentRemoved(v);
                break;
            case 1:
                saveSubscribe(StringDecoder.decode(""),
                        pageUrl + StringDecoder.decode("") + category + StringDecoder.decode("") + year, "just", sourceTitle, false);
                removeSourcesContaining(baseName, sourceTitle);
                break;
            case 2:
                saveSubscribe(StringDecoder.decode(""),
                        pageUrl + StringDecoder.decode("") + category + StringDecoder.decode("") + year, "hide", sourceTitle, false);
                removeSourcesContaining(baseName, null);
                break;
        }
    }
    /*私有方法************************************************************************************************************/
    /**
     * 处理推荐视频的点击事件
     */
    private void openRecommendPage(String href, String title, String src, View v) {
        Intent intent = new Intent(this, PresentationActivity.class);
        intent.putExtra("url", href);
        intent.putExtra("title", title);
        intent.putExtra("src", src);
        startActivity(intent);
    }

    /**
     * 处理退出提示框的退出事件
     */
    private void onExitConfirmed(DialogInterface dialogInterface, int which) {
        batchDownloader.destroy();
        finish();
    }

    /**
     * 处理设置跳转对话框点击的确定事件
     */
    private void onJumpConfirmed(EditText editText, String href, DialogInterface dialogInterface, int which) {
        String message = null, url = editText.getText().toString();
        if (url.equals("")) message = StringDecoder.decode(""); 
        else if (url.matches("\\s+.*")) message = StringDecoder.decode(""); 
        else if (!url.startsWith("http")) message = StringDecoder.decode(""); 
        if (message != null) {
            Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show();
            return;
        }
        saveSubscribe("sniffUrlSkip", href, "skipUrl", url, true);
    }

    /**
     * 清洗剧集标题
     */
    public static String cleanEpisodeName(String title) {
        //过滤特殊字符
        String regEx = "[第集期话立即播放\\p{Punct}：·！—。，；“”‘’、《》【】￥…~]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(title);
        return m.replaceAll("").trim();
    }

    /**
     * 请求获取当前的页面信息
     */
    private void fetchPageInfo() {
        pageFetcher.fetchWithMode(0, pageUrl, WebCodeGetter.FetchMode.NET_RETURN); // WebCodeFailure or WebCodeSuccess
        if (sniffMode || TextUtils.isEmpty(year)) return;
        refreshSources();
    }

    /**
     * 添加视频源选项
     */
    private void addSource(VideoTask item) {
        //判断是否是对调补充数据
        boolean isCallback = item instanceof SniffedSource;
        if (sniffMode && isCallback || !sniffMode && !isCallback) {
            sourceMap.put(item.getMatchKey(), item);
            if (selectedSource == null) selectedSource = item.getMatchKey();
            addSourceView(item.getMatchKey());
        }
    }

    /**
     * 下拉刷新页面
     */
    private void reloadPage() {
        if (loading) return;
        if (downloadMode) {
            refreshLayout.setRefreshing(false);
            Toast.makeText(this, "完成嗅探选择后重试！", Toast.LENGTH_SHORT).show();
            return;
        }
        loading = true;
        ((TextView) findViewById(R.id.presentation_intro_more)).setText("﹀");
        introText.setLines(-1);
        introText.setEllipsize(null);
        introText.setText("");
        findViewById(R.id.presentation_recommend_top_view).setVisibility(View.GONE);
        recommendGrid.setVisibility(View.GONE);
        imageLoader.displayImage(picUrl, (ImageView) findViewById(R.id.presentation_picture), ImageOptions.getRoundedOptions(5));
        loadBlurPicture(blurImage, picUrl);
        fetchPageInfo();
    }

    /**
     * 移除的是当前视频源时重新选择第一个视频源
     */
    public void reselectIfCurrentRemoved(View v) {
        if (((TextView) v.findViewById(R.id.item_source_name)).getText().toString().equals(currentSourceItem.getMatchKey()) && sourceLayout.getChildCount() > 0) {
            View cv = sourceLayout.getChildAt(0);
            TextView sourceName = cv.findViewById(R.id.item_source_name);
            String text = sourceName.getText().toString();
            selectTabStyle(sourceName);
            selectSource(text);
        }
    }

    /*事件回调************************************************************************************************************/
    @Subscribe(threadMode = ThreadMode.MAIN)
     public void onPlayNextVideo(EpisodeItem event) {
        if (!event.getFrom().equals(requestTag)) return;
        if (taskRunning) {
            Toast.makeText(this, "任务未完成，请稍后重试！", Toast.LENGTH_SHORT).show();
            return;
        }
        taskRunning = true;
        View lastView = null, currentView = null, nextView = null;
        int childCount = labelGrid.getChildCount(), index = 0;
        for (int i = 0; i < childCount; i++) {
            View childItem = labelGrid.getChildAt(i);
            TextView label = childItem.findViewById(R.id.item_label);
            label.setTextColor(Color.parseColor("#6C6C6C"));
            if (label.getText().toString().equals(event.getItem())) {
                index = i;
                currentView = childItem;
            }
        }
        if (currentView == null) {
            Toast.makeText(this, "没有下一集了！", Toast.LENGTH_SHORT).show();
            taskRunning = false;
            return;
        }
        if (index - 1 >= 0) lastView = labelGrid.getChildAt(index - 1);
        if (index + 1 < childCount) nextView = labelGrid.getChildAt(index + 1);
        //处理上一个视频
        if (lastView != null) currentView = pickLaterEpisode(lastView, currentView);
        //处理下一个视频
        if (nextView != null) currentView = pickLaterEpisode(nextView, currentView);
        TextView label = currentView.findViewById(R.id.item_label);
        if (label.getText().toString().equals(event.getItem())) {
            Toast.makeText(this, "没有下一集了！", Toast.LENGTH_SHORT).show();
            taskRunning = false;
            return;
        }
        label.setTextColor((int) ThemeColors.themes[themeIndex][1]);
        String item = label.getText().toString(), playUrl = sourceData.getParams().get(item);
        playItem(item, playUrl, event.getPlayer());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
     public void onSetItemMenu(GridItem event) {
        if (event.getFrom().equals(requestTag)) {
            menuEvent = event;
            GridLayout gridLayout = event.getGrid();
            for (Map.Entry<String, String> entry : sourceData.getParams().entrySet()) {
                String key = entry.getKey();
                View v = getLayoutInflater().inflate(R.layout.item_menu_label, gridLayout, false);
                TextView label = v.findViewById(R.id.item_menu_label);
                label.setText(key);
                label.setOnClickListener(this);
                label.setBackgroundTintList(ColorStateList.valueOf(key.equals(selectedEpisode) ? (int) ThemeColors.themes[themeIndex][1] : Color.GRAY));
                gridLayout.addView(v);
            }
        }
    }

    public String valueOrUnknown(String s) {
        return s.equals("") ? "未知" : s.replaceAll(";", " ");
    }
    /**************************************************************************************************************/
    /**
     * 解析页面详情信息
     */
    public void parseDetail( WebCodeSuccess result) {
        String html = result.getSource();
        Pattern p = Pattern.compile("window\\.__INITIAL_STATE__=(.*?\\});\\(function");
        Matcher m = p.matcher(html);
        if (!m.find()) return;
        try {
            JSONObject itemData = new JSONObject(m.group(1)).getJSONObject("detail").getJSONObject("itemData");
            if (itemData.has(StringDecoder.decode(""))) apiKey = itemData.getString(StringDecoder.decode("")); 
            if (itemData.has(StringDecoder.decode(""))) {
                introText.setText(styleIntro("简介：" + itemData.getString(StringDecoder.decode(""))));
                introLineCount = introText.getLineCount();
                if (introLineCount >= 3) introText.setLines(3);
                introText.setEllipsize(TextUtils.TruncateAt.END);
                introExpanded = false;
            }
            flagLayout.removeAllViews();
            if (TextUtils.isEmpty(year)) {
                year = itemData.getString(StringDecoder.decode(""));
                loader.setYear(year);
                if (!sniffMode) refreshSources();
            }
            if (itemData.has(StringDecoder.decode(""))) addInfoTag("评分：" + valueOrUnknown(itemData.getString(StringDecoder.decode("")))); 
            if (itemData.has(StringDecoder.decode(""))) addInfoTag("年份：" + valueOrUnknown(itemData.getString(StringDecoder.decode("")))); 
            if (itemData.has(StringDecoder.decode(""))) addInfoTag("标签：" + valueOrUnknown(itemData.getString(StringDecoder.decode("")))); 
            if (itemData.has(StringDecoder.decode(""))) addInfoTag("类型：" + valueOrUnknown(itemData.getString(StringDecoder.decode("")))); 
            if (itemData.has(StringDecoder.decode(""))) addInfoTag("演员：" + valueOrUnknown(itemData.getString(StringDecoder.decode("")))); 
            if (itemData.has(StringDecoder.decode(""))) addInfoTag("导演：" + valueOrUnknown(itemData.getString(StringDecoder.decode("")))); 
            if (itemData.has(StringDecoder.decode(""))) addInfoTag("电视台：" + valueOrUnknown(itemData.getString(StringDecoder.decode("")))); 
            if (itemData.has(StringDecoder.decode(""))) addInfoTag("更新：" + valueOrUnknown(itemData.getString(StringDecoder.decode("")))); 
            if (itemData.has(StringDecoder.decode(""))) addInfoTag("时间：" + valueOrUnknown(itemData.getString(StringDecoder.decode(""))) + "分钟"); 
            if (itemData.has(StringDecoder.decode(""))) {
                roleLayout.setVisibility(View.VISIBLE);
                roleLayout.removeAllViews();
                JSONArray roles = itemData.getJSONArray(StringDecoder.decode("")); 
                for (int i = 0; i < roles.length(); i++) {
                    JSONObject role = roles.getJSONObject(i);
                    View v = getLayoutInflater().inflate(R.layout.item_role, roleLayout, false);
                    ImageView avatar = v.findViewById(R.id.item_role_image);
                    TextView starName = v.findViewById(R.id.item_role_name), portrayal = v.findViewById(R.id.item_role_portray);
                    imageLoader.displayImage(role.getString("image"), avatar, ImageOptions.getStyleOptions(ImageOptions.LoadingStyle.CIRCLE));
                    starName.setText(role.getString("star"));
                    String roleText = role.getString("cate").equals(StringDecoder.decode("")) ? "导演" : role.getString("role"); 
                    portrayal.setText(roleText.equals("") ? "主演" : roleText); 
                    roleLayout.addView(v);
                }
            }
            if (itemData.has(StringDecoder.decode(""))) { 
                JSONArray recommendList = itemData.getJSONArray(StringDecoder.decode(""));  
                if (recommendList.length() > 0) {
                    findViewById(R.id.presentation_recommend_top_view).setVisibility(View.VISIBLE);
                    recommendGrid.setVisibility(View.VISIBLE);
                    recommendGrid.removeAllViews();
                    int size = recommendList.length() > 12 ? 12 : recommendList.length();
                    for (int j = 0; j < size; j++) {
                        JSONObject recommend = recommendList.getJSONObject(j);
                        View v = getLayoutInflater().inflate(R.layout.item_video_card, recommendGrid, false);
                        v.setLayoutParams(new ViewGroup.LayoutParams(ScreenSize.getScreenWidth(this) / recommendGrid.getColumnCount(), ViewGroup.LayoutParams.MATCH_PARENT));
                        ImageView imageView = v.findViewById(R.id.video_card_src);
                        TextView name = v.findViewById(R.id.video_card_name), info = v.findViewById(R.id.video_card_info);
                        String picture = recommend.getString("v_picurl"), videoName = recommend.getString("name"),
                                videoInfo = recommend.getString(StringDecoder.decode("")), href = "https://waptv.sogou.com" + recommend.getString("url"); 
                        if (videoInfo.equals("")) videoInfo = "未知";
                        imageLoader.displayImage(picture, imageView, ImageOptions.getRoundedStyleOptions(ImageOptions.LoadingStyle.VERTICAL, 5));
                        name.setText(videoName);
                        info.setText(videoInfo);
                        v.setOnClickListener(w -> openRecommendPage(href, videoName, picture, w));
                        recommendGrid.addView(v);
                    }
                }
            }
            detailJson = itemData;  
            if (sniffMode) switchToSniffMode();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除包含指定字样的播放源
     */
    public void removeSourcesContaining(String text, String exceptValue) {
        LinkedList<View> list = new LinkedList<>();
        for (int j = 0; j < sourceLayout.getChildCount(); j++) {
            View cv = sourceLayout.getChildAt(j);
            TextView sourceName = cv.findViewById(R.id.item_source_name);
            String valueText = sourceName.getText().toString();
            if (!valueText.contains(text)) continue;
            if (exceptValue == null || !valueText.equals(exceptValue)) list.add(cv);
        }
        //删除播放源
        for (View v : list) {
            sourceLayout.removeView(v);
            reselectIfCurrentRemoved(v);
        }
    }

    /*界面排版相关方法************************************************************************************************************/
    /**
     * 恢复默认的选项卡样式
     */
    public void resetTabStyle( TextView target) {
        target.setTextColor(Color.BLACK);
        target.setBackground(null);
    }

    /**
     * 背景模糊化
     */
    public void loadBlurPicture( ImageView target,  String picurl) {
        FastBlur.cropBottom = false;
        FastBlur.horizontalRadius = 5f;
        FastBlur.verticalRadius = 5f;
        FastBlur.iterations = 8;
        imageLoader.loadImage(picurl, ImageOptions.getDefaultOptions(),
                new BlurLoadListener(this, target));
    }

    /**
     * 标签被选中样式
     */
    public void selectTabStyle( TextView target) {
        GradientDrawable drawable = new GradientDrawable();
        ViewGroup.LayoutParams params = target.getLayoutParams();
        drawable.setCornerRadius(params.height / 2);
        drawable.setColor((int) ThemeColors.themes[themeIndex][1]);
        target.setTextColor(Color.WHITE);
        target.setBackground(drawable);
    }

    /**
     * 添加播放地址标签
     */
    public void showEpisodes( String sourceName,  SearchResult playGroup) {
        this.sourceName = sourceName;
        sourceData = playGroup;
        for (Map.Entry<String, String> entry : playGroup.getParams().entrySet()) {
            String item = entry.getKey();
            View view = getLayoutInflater().inflate(R.layout.item_video_label, labelGrid, false);
            //标签设置部分
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = labelGrid.getWidth() / labelGrid.getColumnCount();
            view.setLayoutParams(params);
            TextView child = view.findViewById(R.id.item_label);
            child.setText(item);
            child.setOnLongClickListener(this);
            if (selectedEpisode != null && selectedEpisode.equals(item)) {
                child.setTextColor((int) ThemeColors.themes[themeIndex][1]);
                lastPlayedView = view;
            }
            labelGrid.addView(view);
        }
        //提示文字部分
        String infoText = sourceMap.get(sourceName).getDescription();
        if (infoText != null) { 
            searchInfo.setVisibility(View.VISIBLE);
            searchInfo.setText(infoText);
        } else searchInfo.setVisibility(View.GONE);
        if (playGroup.getParams().size() > 80) jumpBar.setVisibility(View.VISIBLE);
        else jumpBar.setVisibility(View.GONE);
    }

    /**
     * 构建播放源对象
     */
    public void buildSourceItems( String sourceName,  JSONArray jsonArray) throws JSONException {
        LinkedHashMap<String, String> list = new LinkedHashMap<>();
        switch (category) { //构建综艺链接
            case "综艺":
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    if (item.getString(StringDecoder.decode("")).equals(sourceName)) { 
                        JSONArray date = item.getJSONArray("date");
                        for (int j = 0; j < date.length(); j++) {
                            JSONObject dateEntry = date.getJSONObject(j);
                            String yearText = dateEntry.getString("year"),
                                    monthText = dateEntry.getString("month");
                            String[] days = dateEntry.getString("day").
                                    replaceAll("\\[", "").
                                    replaceAll("\\]", "").split(",");
                            for (String day : days) {
                                String time = yearText + monthText + new DecimalFormat("00").format(Integer.parseInt(day));
                                String itemURL = pageUrl.substring(0, pageUrl.indexOf(StringDecoder.decode(""), 10)) + "/play?query=" + URLEncoder.encode(title) + "%20" + time + "&date=" + time + "&key=" + apiKey + "&st=5&tvsite=" + sourceName; 
                                time = cleanEpisodeName(time);
                                list.put(time, itemURL);
                            }
                        }
                    }
                }
                break;
            case "电影":
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    if (item.getString(StringDecoder.decode("")).equals(sourceName)) { 
                        String label = "预告";
                        if (item.has("language")) {
                            label = item.getString("language");
                            if (label.equals("")) label = "正片";
                        }
                        String href = item.getString(StringDecoder.decode(""));   
                        label = cleanEpisodeName(label);
                        list.put(label, href);
                    }
                }
                break;
            default:
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    String index = String.valueOf(item.getInt("index"));
                    if (index.equals("0")) continue;
                    String href = pageUrl.substring(0, pageUrl.indexOf(StringDecoder.decode(""), 10)) + item.getString(StringDecoder.decode(""));  
                    index = cleanEpisodeName(index);
                    list.put(index, href);
                }
                break;
        }
        SniffedSource callbackItem = new SniffedSource();
        callbackItem.setMatchKey(sourceName);
        callbackItem.setResult(new SearchResult("Sniffer", sourceName, list, "unknown"));
        addSource(callbackItem);
    }

    /**
     * 退出提示对话框
     */
    public void showExitDialog() {
        //弹出提示框提示退出
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.create();
        dialog.setTitle("退出提醒");
        dialog.setMessage("还有" +
                (batchDownloader.getPendingCount() + 1) +
                "个任务未完成，退出将停止嗅探！");
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "退出", (dialogInterface, i) -> onExitConfirmed(dialogInterface, i));
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", (di, i) -> {});
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor((int) ThemeColors.themes[themeIndex][1]);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor((int) ThemeColors.themes[themeIndex][2]);
    }

    /**
     * 设置跳转地址询问对话框
     */
    public void showJumpDialog( String href) {
        EditText input = new EditText(this);
        input.setLines(1);
        input.setBackgroundResource(R.drawable.bg_ellipse);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setTextSize(14f);
        input.setHint("请输入跳转链接！");
        //创建对话框
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("嗅探跳转：");
        builder.setView(input);
        builder.setPositiveButton("确定", (dialogInterface, i) -> onJumpConfirmed(input, href, dialogInterface, i));
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor((int) ThemeColors.themes[themeIndex][1]);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        int margin = DensityUtils.dpToPx(this, 25f);
        params.setMargins(margin, margin, margin, margin);
        input.setLayoutParams(params);
        int padding = DensityUtils.dpToPx(this, 10f);
        input.setPadding(padding, padding, padding, padding);
    }

    /**
     * 批量下载
     */
    public void downloadBatch() {
        batchAdding = true;
        if (sourceData.getPlayType().equals("unknown")) queueAllForDownload();
        else startDownloadService();
        for (int j = 0; j < labelGrid.getChildCount(); j++) {
            View view = labelGrid.getChildAt(j);
            view.findViewById(R.id.item_label_select).setVisibility(View.GONE);
        }
    }

    @Override
    public void onError(Exception ex) {
        //出现异常
        Toast.makeText(this, currentSourceItem.getMatchKey() + "获取选集失败！", Toast.LENGTH_SHORT).show();
        loadingIndicator.setVisibility(View.GONE);
    }
    /**************************************************************************************************************/
    /**
     * 启动下载服务
     */
    public void startDownloadService() {
        downloadIntent = new Intent(this, DownloadService.class);
        //设置命令
        downloadIntent.putExtra("startId", 1192227);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(downloadIntent);
        else startService(downloadIntent);
    }

    /**
     * 设置视频源
     *
     * @param value 传入的视频源名称
     */
    public void selectSource( String value) {
        labelGrid.removeAllViews();
        //获取将显示的数据
        loadingIndicator.setVisibility(View.VISIBLE);
        searchInfo.setText("加载中..."); 
        currentSourceItem = sourceMap.get(value);
        sniffRule = sniffMode ? null : loader.findSite(value);
        loader.startSearch(currentSourceItem, this);
    }

    public void refreshSources() {
        clearViews();
        sniffMode = false;
        loading = true;
        refreshLayout.setRefreshing(true);
        loader.restart();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
     public void onDownloadBinder( DownloadService.DownloadBinder binder) {
        if (binder.getCommand() != 1192227 || !batchAdding) return;
        if (sourceData.getPlayType().equals("unknown")) {
            for (SniffedVideo task : pendingDownloads) {
                binder.addTask(task.getType(), false,
                        task.getSource(),
                        task.getName(), task.getItem(),
                        task.getPlayUrl(), task.getHeaders(), task.getResponse());
            }
            pendingDownloads.clear();
            downloadTips.setVisibility(View.GONE);
            binder.startPending();
            batchDownloader.destroy();
        } else {
            for (MediaInfo task : selectedTasks) {
                loader.resolvePlayUrl(currentSourceItem, sourceData, task.getUrl(), new ValueListener() {
                    @Override
                    public void onValue(String playUrl,  Object header) {
                        HashMap<String, String> headers = VideoSearcher.buildHeaders(sourceData,header);
                        String tagType = VideoTypeGetter.getTypeTag(playUrl);
                        binder.addTask(tagType == null ? sourceData.getPlayType() : tagType, true,
                                task.getSourceName(),
                                task.getTitle(),
                                task.getItemName(), playUrl, headers, null);
                    }

                    @Override
                    public void onError(Exception e) {
                        Toast.makeText(PresentationActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        batchAdding = false;
        Toast.makeText(this, "添加完成", Toast.LENGTH_SHORT).show();
    }

    public void switchToSniffMode() {
        clearViews();
        sniffMode = true;
        loading = true;
        refreshLayout.setRefreshing(true);
        loader.clearTasks();
        if (detailJson == null) return;
        if (!hasSubscription) {
            Toast.makeText(this, "您未添加订阅或自定义数据！", Toast.LENGTH_LONG).show();
            refreshLayout.setRefreshing(false);
            loading = false;
            loadingIndicator.setVisibility(View.GONE);
            return;
        }
        try {
            parseSources(detailJson);
        } catch (JSONException e) {
            e.printStackTrace();
            if (sourceLayout.getChildCount() == 0) {
                if (settingPrefs.getBoolean("useSniffer", false)) {
                    Toast.makeText(this, "切换为搜索匹配模式", Toast.LENGTH_SHORT).show();
                    refreshSources();
                } else {
                    Toast.makeText(this, "无结果", Toast.LENGTH_SHORT).show();
                    loadingIndicator.setVisibility(View.GONE);
                    searchInfo.setVisibility(View.GONE);
                }
            }
        }
        refreshLayout.setRefreshing(false);
        loading = false;
    }

    /**
     * 回调时视频查询完成
     */
    @Override
    public void onReady() {
        if (sourceLayout.getChildCount() == 0) {
            if (!settingPrefs.getBoolean("useSniffer", false)) {
                Toast.makeText(this, "切换为解析嗅探模式", Toast.LENGTH_SHORT).show();
                switchToSniffMode();
            } else {
                Toast.makeText(this, "无结果", Toast.LENGTH_SHORT).show();
                loadingIndicator.setVisibility(View.GONE);
                searchInfo.setVisibility(View.GONE);
            }
        }
        refreshLayout.setRefreshing(false);
        loading = false;
    }

    public void playEpisode( String item,  String url,  Object header) {
        selectedEpisode = item;
        selectedSource = sourceName;
        saveHistory(null);
        if (favorited) saveFavorite(null);
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("name", title);
        intent.putExtra("item", item);
        intent.putExtra("url", url);
        intent.putExtra("source", sourceName);
        intent.putExtra("actionbarIsWhite", whiteActionBar);
        intent.putExtra("from", requestTag);
        if (sniffRule != null) {
            intent.putExtra("sniffTargetRegex", sniffRule.getTargetRegex());
            intent.putExtra("sniffTargetExtensions", sniffRule.getTargetExtensions());
            intent.putExtra("sniffExcludeRegex", sniffRule.getExcludeRegex());
            intent.putExtra("sniffJustUseCustomHeader", sniffRule.getSourceType().equals("WebPage"));
        }
        intent.putExtra("playType", resolvePlayType(url, header));
        HashMap<String, String> headers = VideoSearcher.buildHeaders(sourceData, header);
        if (headers != null)
            intent.putExtra("header", new JSONObject(headers).toString());
        startActivity(intent);
        overridePendingTransition(R.anim.entry, R.anim.exit);
    }

    /**
     * 收藏管理
     */
    public void saveFavorite( String playUrl) {
        Integer old = favoriteStore.findIdByName(title);
        if (old != null) favoriteStore.deleteByIds(new Integer[]{old});
        EnshrineItem item = new EnshrineItem();
        int newId = favoriteStore.maxId();
        item.setId(newId + 1);
        item.setName(title);
        item.setHref(pageUrl);
        item.setYear(year);
        item.setSrc(picUrl);
        item.setSource(sourceName);
        item.setItem(selectedEpisode);
        if (playUrl != null) {
            item.setPlayUrl(playUrl);  
        } else item.setPlayUrl("");
        item.setHeader("");
        favoriteStore.add(item);
    }

    /**
     * 历史记录管理
     */
    public void saveHistory( String playUrl) {
        Integer old = historyStore.findIdByName(title);
        if (old != null) historyStore.deleteByIds(new Integer[]{old});
        HistoryItem item = new HistoryItem();
        int newId = historyStore.maxId();
        item.setId(newId + 1);
        item.setName(title);
        item.setHref(pageUrl);
        item.setYear(year);
        item.setSrc(picUrl);
        item.setSource(sourceName);
        item.setItem(selectedEpisode);
        if (playUrl != null) {
            item.setPlayUrl(playUrl);  
        } else item.setPlayUrl("");
        item.setHeader("");
        historyStore.add(item);
    }

    /**
     * 添加视频信息标签
     */
    public void addInfoTag( String text) {
        TextView child = new TextView(this);
        child.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
        child.setLines(1);
        child.setEllipsize(TextUtils.TruncateAt.END);
        child.setText(text);
        child.setTextColor(Color.WHITE);
        flagLayout.addView(child);
    }

    /**
     * 更新下载提示文字
     */
    public void updateDownloadTips() {
        int num = batchDownloader.getPendingCount();
        if (num == 0) startDownloadService();
        else {
            if (downloadTips.getVisibility() == View.GONE)
                downloadTips.setVisibility(View.VISIBLE);
            downloadTips.setText(String.valueOf(num));
        }
    }

    /**
     * 保存订阅数据信息
     */
    public void saveSubscribe( String standard,  String href,  String action,  String value, boolean oneOnly) {
        try {
            SharedPreferences preferences = getSharedPreferences("subscribe", Context.MODE_PRIVATE);
            JSONObject subscribe = new JSONObject(preferences.getString(StringDecoder.decode(""), "{}"));  
            JSONObject byHref = subscribe.has(standard) ? subscribe.getJSONObject(standard) : new JSONObject();
            JSONObject item = byHref.has(href) ? byHref.getJSONObject(href) : new JSONObject();
            if (!oneOnly) {
                String previous = item.has(action) ? item.getString(action) : "";
                value = TextUtils.isEmpty(previous) ? previous + value : previous + "@" + value;
            }
            item.putOpt(action, value);
            byHref.putOpt(href, item);
            subscribe.putOpt(standard, byHref);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(StringDecoder.decode(""), subscribe.toString());
            editor.apply();
            loader.reloadConfig();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析嗅探模式的播放源
     */
    public void parseSources( JSONObject sources) throws JSONException {
        if (sources == null) return;
        sourceLayout.removeAllViews();
        //解析
        JSONArray sites = null;
        String groupKey = null, listKey = null, itemsKey = null;   
        switch (category) {
            case "综艺":
                groupKey = StringDecoder.decode(""); 
                listKey = StringDecoder.decode(""); 
                break;
            case "剧集":
            case "动漫":
                groupKey = StringDecoder.decode(""); 
                listKey = StringDecoder.decode(""); 
                itemsKey = "info";
                break;
            case "电影":
                groupKey = StringDecoder.decode(""); 
                listKey = StringDecoder.decode(""); 
                break;
        }
        sites = sources.getJSONObject(groupKey).getJSONArray(listKey);
        for (int i = 0; i < sites.length(); i++) {
            JSONObject obj = sites.getJSONObject(i);
            String name = obj.getString("site");
            buildSourceItems(name, itemsKey != null ? obj.getJSONArray(itemsKey) : sites);
        }
    }

    @Override
    public void onResult(SearchResult result) {
        if (currentSourceItem.getMatchKey().equals(result.getMatchKey()) && labelGrid.getChildCount() == 0) {
            showEpisodes(currentSourceItem.getMatchKey(), result);
            loadingIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * 创建快捷方式
     */
    public void createShortcut() {
        Intent shortcutIntent = new Intent(this, PresentationActivity.class);
        shortcutIntent.putExtra("url", pageUrl);
        shortcutIntent.putExtra("title", title);
        shortcutIntent.putExtra("src", picUrl);
        shortcutIntent.putExtra("year", year);  
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager manager = (ShortcutManager) getApplicationContext().getSystemService(SHORTCUT_SERVICE);
            if (manager.isRequestPinShortcutSupported()) {
                //创建桌面快捷方式
                Intent intent = new Intent(getApplicationContext(), PresentationActivity.class);
                intent.putExtras(shortcutIntent);
                intent.setAction(Intent.ACTION_VIEW);
                ShortcutInfo info = new ShortcutInfo.Builder(getApplicationContext(), title)
                        .setIcon(Icon.createWithResource(getApplicationContext(), R.drawable.logo_sonice_pro))
                        .setShortLabel(title)
                        .setIntent(intent)
                        .build();
                PendingIntent shortcutCallBack = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(getApplicationContext(), PresentationActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                manager.requestPinShortcut(info, shortcutCallBack.getIntentSender());
            }
        } else {
            Intent addShortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            // 快捷方式名称
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
            addShortcutIntent.putExtra("duplicate", false); // 不允许重复创建
            // 快捷图标是以程序的方式创建
            Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this, R.drawable.logo_sonice_pro);
            shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
            // 设置关联程序
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            // 发出广播
            sendBroadcast(addShortcutIntent);
        }
        Toast.makeText(this, "已创建桌面快捷方式", Toast.LENGTH_SHORT).show();
    }

    public void addSourceView( String value) {
        View view = getLayoutInflater().inflate(R.layout.item_source, sourceLayout, false);
        view.setOnLongClickListener(this);
        TextView source = view.findViewById(R.id.item_source_name);
        //按默认显示增加事件
        if (sourceLayout.getChildCount() == 0 || value.equals(selectedSource)) {
            //恢复默认按钮样式
            for (int j = 0; j < sourceLayout.getChildCount(); j++)
                resetTabStyle(sourceLayout.getChildAt(j).findViewById(R.id.item_source_name));
            //添加默认选中样式
            selectTabStyle(source);
            //设置视频源
            selectSource(value);
        }
        source.setText(value); //添加内容
        sourceLayout.addView(view); //添加布局
        //将选中的选卡滚动显示到当前位置
        if (value.equals(selectedSource)) {
            HorizontalScrollView sourceScroll = (HorizontalScrollView) sourceLayout.getParent().getParent();
            sourceScroll.post(() -> sourceScroll.smoothScrollTo(view.getLeft(), 0));
        }
    }

    /**
     * 解析选中的视频并加入下载队列
     */
    public void queueAllForDownload() {
        if (pendingDownloads == null) pendingDownloads = new LinkedList<>();
        if (batchDownloader == null || batchDownloader.isDestroyed()) {
            batchDownloader = new VideoSniffer(this, this, new LinearLayout(this), themeIndex);
            batchDownloader.setListener(new SnifferListener() {
                @Override
                public void onSniffStart() {}

                @Override
                public void onSniffed( SniffedVideo result) {
                    pendingDownloads.add(result);
                    updateDownloadTips();
                }

                @Override
                public void onSniffFailed( String message) {
                    Toast.makeText(PresentationActivity.this, message, Toast.LENGTH_SHORT).show();
                    updateDownloadTips();
                }
            });
        }
        if (selectedTasks.size() == 0) return;
        for (MediaInfo task : selectedTasks) {
            loader.resolvePlayUrl(currentSourceItem, sourceData, task.getUrl(), new ValueListener() {
                @Override
                public void onValue( String url,  Object header) {
                    String type = resolvePlayType(url, header);
                    SniffedVideo result;
                    if (type.equals("unknown")) { //从网页提取
                        task.setUrl(url);
                        batchDownloader.addTask(task);
                    } else { //直接下载
                        result = new SniffedVideo(task.getSourceName(), task.getTitle(),
                                task.getItemName(),
                                url, null, type,
                                url, null, null);
                        pendingDownloads.add(result);
                    }
                    updateDownloadTips();
                }

                @Override
                public void onError( Exception ex) {
                    Toast.makeText(PresentationActivity.this, task.getItemName() + "失败！", Toast.LENGTH_SHORT).show();
                    updateDownloadTips();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,  Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick( View v) {
        String text = null;
        switch (v.getId()) {
            case R.id.back_layout:
                finish();   
                break;
            case R.id.presentation_download_layout:
                if (downloadMode) {
                    downloadMode = false;
                    v.findViewById(R.id.presentation_download).setBackgroundResource(R.drawable.action_bar_download_off);
                    if (selectedTasks.size() != 0) downloadBatch();
                } else {
                    if (loading) {
                        Toast.makeText(this, "进度完成后重试！", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    if (batchAdding) {
                        Toast.makeText(this, "批量添加完成后重试！", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    selectedTasks = new ArrayList<>();
                    downloadMode = true;
                    v.findViewById(R.id.presentation_download).setBackgroundResource(R.drawable.action_bar_download_on);
                    text = "请选择需要下载的视频！";
                    downloadTips.setVisibility(View.GONE);
                }
                break;
            case R.id.presentation_shortcut_layout:
                createShortcut();
                break;
            case R.id.presentation_enshirne_layout:
                if (!favorited) {
                    favorited = true;
                    favoriteIcon.setBackgroundResource(R.drawable.action_bar_enshirned);
                    saveFavorite(null);
                } else {
                    favorited = false;
                    favoriteIcon.setBackgroundResource(R.drawable.action_bar_enshirne);
                    favoriteStore.deleteByName(title);
                }
                break;
            case R.id.item_label:
                if (downloadMode) {
                    selectItemForDownloadEvent(v);
                    break;
                }
                openPlayerActivityEvent(v);
                break;
            case R.id.item_role_view:
                String name = ((TextView) v.findViewById(R.id.item_role_name)).getText().toString();
                Intent intent = new Intent(this, SearchActivity.class);
                intent.putExtra("searchName", name);
                startActivity(intent);
                break;
            case R.id.item_source_linearlayout:
                if (downloadMode) {
                    text = StringDecoder.decode("");
                    break;
                }
                TextView sourceTitle = v.findViewById(R.id.item_source_name);
                if (sourceTitle.getText().toString().equals(currentSourceItem.getMatchKey()) && sourceData != null && sourceData.getMatchKey().equals(currentSourceItem.getMatchKey())) //倒序播放列表
                {
                    LinkedHashMap<String, String> value = sourceData.getParams();
                    LinkedHashMap<String, String> reverseHashMap = new LinkedHashMap<>();
                    ListIterator<Map.Entry<String, String>> iterator = new ArrayList<>(value.entrySet()).listIterator(value.size());
                    while (iterator.hasPrevious()) {
                        Map.Entry<String, String> previous = iterator.previous();
                        reverseHashMap.put(previous.getKey(), previous.getValue());
                    }
                    value.clear();
                    value.putAll(reverseHashMap);
                    labelGrid.removeAllViews();
                    onResult(sourceData);
                } else { //初始化本地Tab选项卡
                    for (int i = 0; i < sourceLayout.getChildCount(); i++) {
                        View view = sourceLayout.getChildAt(i);
                        resetTabStyle(view.findViewById(R.id.item_source_name));
                    }
                    //为获取到的子选项卡着色
                    selectTabStyle(sourceTitle);
                    selectSource(sourceTitle.getText().toString());
                }
                break;
            case R.id.item_menu_label:
                String playItemName = ((TextView) v).getText().toString();
                String playUrl = sourceData.getParams().get(playItemName);
                //传值化和改变状态
                playItem(playItemName, playUrl, menuEvent.getPlayer());
                highlightEpisode(playItemName);
                break;
            case R.id.presentation_source_switch:
                if (downloadMode) {
                    text = StringDecoder.decode("");
                    break;
                }
                if (sniffMode) refreshSources();
                else switchToSniffMode();
                text = "临时切换为" + StringDecoder.decode(sniffMode ? "" : "");
                break;
            case R.id.presentation_intro_more:
                if (!introExpanded) {
                    ((TextView) v).setText("︿");
                    introText.setLines(introLineCount);
                    introText.setEllipsize(null);
                    introExpanded = true;
                } else {
                    ((TextView) v).setText("﹀");
                    if (introLineCount >= 3)introText.setLines(3);
                    introText.setEllipsize(TextUtils.TruncateAt.END);
                    introExpanded = false;
                }
                break;
            case R.id.presentation_jump_top:
                scrollView.fullScroll(ScrollView.FOCUS_UP);
                break;
            case R.id.presentation_jump_bottom:
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                break;
            case R.id.presentation_jump_last_time:
                if (lastPlayedView == null) return;
                scrollView.post(this::scrollToLastPlayed);
                break;
        }
        if (text != null) Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presentation);
        initViews();
        refreshLayout.setRefreshing(true);
        loading = true;
        fetchPageInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        loader.release();
        EventBus.getDefault().unregister(this);
        if (batchDownloader != null && !batchDownloader.isDestroyed()) {
            batchDownloader.destroy();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
     public void onGetWebCodeFailure( WebCodeFailure event) {
        if (event.getData() != this) return;
        String text;
        if (NetworkUtil.isNetworkConnected(this)) text = StringDecoder.decode(""); 
        else text = StringDecoder.decode(""); 
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        loadingIndicator.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        loading = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
     public void onGetWebCodeSuccess( WebCodeSuccess result) {
        if (result.getData() != this) return;
        switch (result.getRequestCode()) {
            case 0:
                parseDetail(result);
                break;
            case 1:
                String href = result.getSource();
                if (href.contains("window.location.replace('")) {
                    int beginIndex = href.indexOf("window.location.replace('") + "window.location.replace('".length();
                    int endIndex = href.indexOf("'", beginIndex);
                    href = href.substring(beginIndex, endIndex);
                } else href = result.getRequestId();
                showJumpDialog(href);
                break;
        }
    }

    /**
     * 监听返回按键，有未完成的批量任务时提示退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //如果是后退键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //如果有未完成任务则提示退出
            if (batchDownloader != null && !batchDownloader.isDestroyed() && batchAdding) {
                showExitDialog();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onLongClick( View v) {
        switch (v.getId()) {
            case R.id.presentation_picture:
                try {
                    if (AppUtils.isCopyAllowed(this)) {
                        String href = picUrl.substring(picUrl.lastIndexOf("http"));
                        copyToClipboard(URLDecoder.decode(href, "utf-8"));
                    }
                    break;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.presentation_actionbar_name:
                if (AppUtils.isCopyAllowed(this))
                    copyToClipboard(pageUrl);
                break;
            case R.id.item_source_linearlayout:
                if (!sniffMode) onSourceLongClickEvent(v);
                break;
            case R.id.item_label:
                if (sourceData.getPlayType().equals("unknown")) {
                    String playItemName = ((TextView) v).getText().toString();
                    String playUrl = sourceData.getParams().get(playItemName);
                    loader.resolvePlayUrl(currentSourceItem, sourceData, playUrl, new ValueListener() {
                        @Override
                        public void onValue( String url,  Object header) {
                            if (url.contains("query=") && url.contains("sogou.com")) {
                                //请求跳转页面
                                pageFetcher.fetch(1, url);
                                Toast.makeText(PresentationActivity.this, "请稍后！", Toast.LENGTH_LONG).show();
                            } else showJumpDialog(url);
                        }

                        @Override
                        public void onError( Exception ex) {
                            Toast.makeText(PresentationActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                } else Toast.makeText(this, "非嗅探类型无法设置跳转！", Toast.LENGTH_LONG).show();
                break;
        }
        return true;
    }

    /**
     * 视频源点击事件(长按)
     */
    public void onSourceLongClickEvent( View v) {
        String sourceTitle = ((TextView) v.findViewById(R.id.item_source_name)).getText().toString();
        String baseName = sourceTitle;
        if (sourceTitle.matches(".*\\d+")) {
            Pattern p = Pattern.compile("\\d*");
            Matcher m = p.matcher(baseName);
            baseName = m.replaceAll("").trim();
        }
        String info = baseName; 
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择：");
        String items[] = {"屏蔽 " + info + " 源的 " + sourceTitle + " 子项", "只留 " + info + " 源的 " + sourceTitle + " 子项",
                "屏蔽 " + info + " 源的 所有子项"};
        builder.setItems(items, (dialogInterface, i) -> onSourceMenuChoice(sourceTitle, v, info, dialogInterface, i));
        builder.create().show();
    }

    /**
     * 播放按钮点击事件
     */
    public void openPlayerActivityEvent( View v) {
        //重新初始化着色
        for (int i = 0; i < labelGrid.getChildCount(); i++) {
            View o = labelGrid.getChildAt(i);
            TextView text = o.findViewById(R.id.item_label);
            text.setTextColor(Color.parseColor("#6C6C6C"));
        }
        //改变状态
        TextView label = (TextView) v;
        label.setTextColor((int) ThemeColors.themes[themeIndex][1]);
        String name = label.getText().toString();
        String result = sourceData.getParams().get(name);
        loader.resolvePlayUrl(currentSourceItem, sourceData, result, new ValueListener() {
            @Override
            public void onValue( String playUrl, Object header) {
                playEpisode(name, playUrl, header);
            }

            @Override
            public void onError(Exception ex) {
                Toast.makeText(PresentationActivity.this, "获取失败！", Toast.LENGTH_SHORT).show();
            }
        });
        //记录最后播放的位置
        lastPlayedView = (ViewGroup) v.getParent().getParent();
    }

    /**
     * 选中当前项目
     */
    public void highlightEpisode( String name) {
        for (int j = 0; j < labelGrid.getChildCount(); j++) {
            View cv = labelGrid.getChildAt(j);
            TextView label = cv.findViewById(R.id.item_label);
            if (label.getText().toString().equals(name)) {
                label.setTextColor((int) ThemeColors.themes[themeIndex][1]);
                lastPlayedView = labelGrid.getChildAt(j);
            } else label.setTextColor(Color.parseColor("#6C6C6C"));
        }
    }

    /**
     * 复制内容到剪贴板
     */
    public void copyToClipboard( String text) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("VIP看看", text);
        cm.setPrimaryClip(clipData);
        Toast.makeText(this, "复制成功！", Toast.LENGTH_LONG).show();
    }

    /**
     * 选出序号较大的选项
     */
    public View pickLaterEpisode( View leftView,  View rightView) {
        TextView leftLabel = leftView.findViewById(R.id.item_label);
        TextView rightLabel = rightView.findViewById(R.id.item_label);
        String leftText = leftLabel.getText().toString(), rightText = rightLabel.getText().toString();
        try {
            int left = Integer.parseInt(leftText), right = Integer.parseInt(rightText);
            if (left > right) return leftView;
            return rightView;
        } catch (NumberFormatException e) {
            return leftText.compareTo(rightText) >= 0 || rightText.length() < leftText.length() ?
                    leftView : rightView;
        }
    }

    /**
     * 获取视频类型
     */
    public String resolvePlayType( String url,  Object header) {
        String type;
        if (sniffMode) return "unknown";
        type = sourceData.getPlayType();
        if (type.equals("undetermined")) {
            String tagType = VideoTypeGetter.getTypeTag(url);
            if (tagType != null) return tagType;
        }
        if (header instanceof String) {
            type = (String) header;
            if (((String) header).equals("m3u8") || ((String) header).equals("hls")) {
                type = StringDecoder.decode(""); 
            }
            if (((String) header).equals("mp4")) {
                type = "mp4";
            }
        }
        return type;
    }

    /**
     * 选择事件和已选择事件
     */
    public void selectItemForDownloadEvent( View v) {
        ViewGroup parent = (ViewGroup) v.getParent().getParent();
        //选择图标
        ImageView selectIcon = parent.findViewById(R.id.item_label_select);
        String item = ((TextView) v).getText().toString(), result = sourceData.getParams().get(item);
        MediaInfo task;
        if (selectIcon.getVisibility() == View.VISIBLE) {
            //移除这个任务
            selectIcon.setVisibility(View.GONE);
            for (MediaInfo sniffTask : selectedTasks) {
                if (sniffTask.getItemName().equals(item)) {
                    selectedTasks.remove(sniffTask);
                    break;
                }
            }
            return;
        } else selectIcon.setVisibility(View.VISIBLE);
        if (sniffMode)
            task = new MediaInfo(false, title,
                    sourceName,
                    item, result,
                    null, null, null,
                    getSniffWaitTime());
        else
            task = new MediaInfo(sniffRule.getSourceType().equals("WebPage"), title, sourceName, item, result, sniffRule.getTargetRegex(), sniffRule.getTargetExtensions(), sniffRule.getExcludeRegex(), getSniffWaitTime());
        selectedTasks.add(task);
    }

    /**
     * 播放指定选集，有本地文件时直接播放本地文件
     */
    public void playItem( String item,  String url,  PlayerActivity player) {
        selectedEpisode = item;
        String localPath = VideoFileUtil.findLocalFile(this, title, sourceName, item);
        if (localPath != null) {
            player.setPlayInfo(selectedEpisode, localPath, localPath, null, localPath.substring(localPath.lastIndexOf(".") + 1));
            saveHistory(localPath);
            if (favorited) saveFavorite(localPath); //把视频存入到收藏视频里面
            taskRunning = false;
            return;
        }
        saveHistory(null);
        if (favorited) saveFavorite(null);
        loader.resolvePlayUrl(currentSourceItem, sourceData, url, new ValueListener() {
            @Override
            public void onValue( String playUrl,  Object header) {
                String text = "视频获取中！";
                if (sourceData.getPlayType().equals("unknown")) { //嗅探模式
                    VideoSniffer sniffer = new VideoSniffer(PresentationActivity.this, PresentationActivity.this, new LinearLayout(PresentationActivity.this), themeIndex);
                    sniffer.setListener(new SnifferListener() {
                        @Override
                        public void onSniffStart() {
                        }

                        @Override
                        public void onSniffFailed( String message) {
                            sniffer.destroy();
                            taskRunning = false;
                            Toast.makeText(PresentationActivity.this, message, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSniffed( SniffedVideo result) {
                            player.setPlayInfo(result.getItem(),
                                    result.getPageUrl(), result.getPlayUrl(),
                                    new JSONObject(result.getHeaders()).toString(),
                                    resolvePlayType(result.getPlayUrl(), header));
                            sniffer.destroy();
                            taskRunning = false;
                            saveHistory(result.getPlayUrl());
                            if (favorited) saveFavorite(result.getPlayUrl());
                        }
                    });
                    if (!sniffMode) {
                        MediaInfo task = new MediaInfo(sniffRule.getSourceType().equals("WebPage"), title,
                                sourceName,
                                item,
                                playUrl,
                                sniffRule.getTargetRegex(), sniffRule.getTargetExtensions(), sniffRule.getExcludeRegex(), getSniffWaitTime());
                        sniffer.addTask(task);
                    } else {
                        MediaInfo task = new MediaInfo(false, title,
                                sourceName,
                                item,
                                playUrl, null, null, null, getSniffWaitTime());
                        sniffer.addTask(task);
                    }
                    text = "视频嗅探中！";
                } else {
                    HashMap<String, String> headers = VideoSearcher.buildHeaders(sourceData, header);
                    String headerJson;
                    if (headers != null) headerJson = new JSONObject(headers).toString();
                    else headerJson = null;
                    player.setPlayInfo(item, url, playUrl, headerJson, resolvePlayType(playUrl, header));
                    taskRunning = false;
                    saveHistory(playUrl);
                    if (favorited) saveFavorite(playUrl);
                }
                Toast.makeText(PresentationActivity.this, text, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Exception ex) {
                taskRunning = false;
                Toast.makeText(PresentationActivity.this, "获取失败，请重试！", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public SpannableString styleIntro( String introText) {
        SpannableString spanString = new SpannableString(introText);
        ForegroundColorSpan color = new ForegroundColorSpan((int) ThemeColors.themes[themeIndex][1]);
        spanString.setSpan(color, 0, introText.indexOf("：") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanString;
    }

    @Override
    public void onFinish() {
        Toast.makeText(this, currentSourceItem.getMatchKey() + " 选集为空！", Toast.LENGTH_SHORT).show();
        loadingIndicator.setVisibility(View.GONE);
        View clearView = null;
        for (int j = 0; j < sourceLayout.getChildCount(); j++) {
            View cv = sourceLayout.getChildAt(j);
            TextView text = cv.findViewById(R.id.item_source_name);
            String matchKey = currentSourceItem.getMatchKey();
            if (text.getText().toString().equals(matchKey)) {
                clearView = sourceLayout.getChildAt(j);
            }
            resetTabStyle(text);
        }
        //移除视频源
        if (clearView != null) {
            sourceLayout.removeView(clearView);
            sourceMap.remove(currentSourceItem.getMatchKey());
        }
        //移出后初始化工作
        if (sourceLayout.getChildCount() > 0) {
            TextView o = sourceLayout.getChildAt(0).findViewById(R.id.item_source_name);
            selectTabStyle(o);
            selectSource(o.getText().toString());
        }
    }

    public int getSniffWaitTime() {
        if (sniffRule == null) return 0;
        return sniffRule.getFetchOption();
    }

    @SuppressLint("Range")
    public void initViews() {
        Intent intent = getIntent();
        if (intent.hasExtra("year")) year = intent.getStringExtra("year");
        pageUrl = intent.getStringExtra("url");
        picUrl = intent.getStringExtra("src");
        title = intent.getStringExtra("title");
        category = CategoryMapper.toCategory(pageUrl);
        EventBus.getDefault().register(this);
        pageFetcher = new WebCodeGetter(this, this);
        loader = new VideoSearcher(this, title, category, year, true, this);
        historyStore = new HistoryDao(this);
        favoriteStore = new EnshrineDao(this);
        //设置图片框
        ImageLoaderConfiguration imageLoaderConfiguration = ImageOptions.createImageLoaderConfig(this);
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(imageLoaderConfiguration);
        themePrefs = getSharedPreferences("themeSetting", Context.MODE_PRIVATE);
        settingPrefs = getSharedPreferences("setting", Context.MODE_PRIVATE);
        themeIndex = themePrefs.getInt("theme", 0);
        sniffMode = settingPrefs.getBoolean("useSniffer", false);
        SharedPreferences subscribePrefs = getSharedPreferences("subscribe", Context.MODE_PRIVATE);
        String exampleData = AssetTextReader.readText(this, "init/customData.json");
        hasSubscription = !subscribePrefs.getString("subscribeInfo", "{}").equals("{}") || !subscribePrefs.getString("customData", exampleData).equals(exampleData);
        ((TextView) findViewById(R.id.presentation_intro_more)).setTextColor((int) ThemeColors.themes[themeIndex][1]);
        sourceMap = new LinkedHashMap<>();
        //设置封面图片
        ImageView imageView = findViewById(R.id.presentation_picture);
        imageLoader.displayImage(picUrl, imageView, ImageOptions.getRoundedStyleOptions(ImageOptions.LoadingStyle.VERTICAL, 5));
        actionBarName = findViewById(R.id.presentation_actionbar_name);
        actionBarName.setText(title);
        imageView.setOnLongClickListener(this);
        actionBarName.setOnLongClickListener(this);
        introText = findViewById(R.id.presentation_intro_text);
        sourceLayout = findViewById(R.id.presentation_source_layout);
        searchInfo = findViewById(R.id.video_search_info);
        flagLayout = findViewById(R.id.presentation_flag_Layout);
        roleLayout = findViewById(R.id.presentation_role_layout);
        jumpBar = findViewById(R.id.presentation_jump_bar);
        loadingIndicator = findViewById(R.id.presentation_indicator);
        loadingIndicator.setIndicatorColor((int) ThemeColors.themes[themeIndex][1]);
        WindowHelper.applyWindowFlags(this);
        WindowHelper.setStatusBarStyle(this, true);
        actionBarContainer = findViewById(R.id.presentation_actionbar_container);
        actionBarContainer.setPadding(0, (int) StatusBarUtil.getStatusBarHeight(this), 0, 0);
        findViewById(R.id.presentation_info_layout).setPadding(DensityUtils.dpToPx(this, 10f),
                (int) StatusBarUtil.getStatusBarHeight(this) + DensityUtils.dpToPx(this, 60f),
                DensityUtils.dpToPx(this, 10f),
                DensityUtils.dpToPx(this, 10f));
        actionBarContainer.setBackgroundColor(Color.parseColor("#FFFAFAFA"));
        actionBarContainer.getBackground().setAlpha(0);
        backButton = findViewById(R.id.back);
        backButton.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        downloadIcon = findViewById(R.id.presentation_download);
        downloadIcon.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        favoriteIcon = findViewById(R.id.presentation_enshirne);
        favoriteIcon.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        sourceErrorIcon = findViewById(R.id.presentation_source_error);
        sourceErrorIcon.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        actionBarTitle = findViewById(R.id.presentation_actionbar_title);
        actionBarTitle.setSelected(true);
        actionBarTitle.setTextColor(Color.WHITE);
        actionBarTitle.setText(title);
        actionBarTitle.setAlpha(0);
        gapView = findViewById(R.id.presentation_gap);
        gapView.setAlpha(0);
        downloadTips = findViewById(R.id.presentation_download_tips);
        downloadTips.setBackgroundTintList(ColorStateList.valueOf((int) ThemeColors.themes[themeIndex][1]));
        EnshrineItem favorite = favoriteStore.findByName(title);
        if (favorite != null) {
            favorited = true;
            sourceName = favorite.getSource();
            selectedEpisode = favorite.getItem();
            favoriteIcon.setBackgroundResource(R.drawable.action_bar_enshirned);
        }
        blurImage = findViewById(R.id.presentation_blur);
        loadBlurPicture(blurImage, picUrl);
        labelGrid = findViewById(R.id.presentation_grid);
        labelGrid.setColumnCount(ScreenSize.getScreenWidth(this) / DensityUtils.dpToPx(this, 88f));
        recommendGrid = findViewById(R.id.presentation_recommend);
        recommendGrid.setColumnCount(ScreenSize.getScreenWidth(this) / DensityUtils.dpToPx(this, 116f));
        refreshLayout = findViewById(R.id.presentation_swipe_layout);
        refreshLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
        refreshLayout.setColorSchemeColors(
                (int) ThemeColors.themes[themeIndex][2],
                (int) ThemeColors.themes[themeIndex][1],
                (int) ThemeColors.themes[themeIndex][2],
                (int) ThemeColors.themes[themeIndex][1]);
        refreshLayout.setOnRefreshListener(this::reloadPage);
        scrollView = findViewById(R.id.presentation_scroll);
        scrollView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> applyScrollAlpha(v, scrollX, scrollY, oldScrollX, oldScrollY));
        APPAplication.loadAdSetting(this);
    }

    public void clearViews() {
        sourceLayout.removeAllViews();
        labelGrid.removeAllViews();
        HistoryItem history = historyStore.findByName(title);
        if (history != null) {
            selectedEpisode = history.getItem();
            selectedSource = history.getSource();
        }
    }

    @Override
    public void onItem(VideoTask result) {
        addSource(result);
    }

}

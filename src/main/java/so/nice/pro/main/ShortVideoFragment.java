package so.nice.pro.main;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.LinkedList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import so.nice.pro.APPAplication;
import so.nice.pro.Activity.PlayerActivity;
import so.nice.pro.R;
import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.SwipeView.SwipeRefreshLayout;
import so.nice.pro.Widget.callback.VideoSearcher;
import so.nice.pro.Widget.data.JsonArrayCallback;
import so.nice.pro.Widget.data.repo.SubscribeManager;
import so.nice.pro.Widget.e.html.WebLoginSession;
import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;
import so.nice.pro.theme.ThemeColors;
import so.nice.pro.util.DensityUtils;
import so.nice.pro.util.NetworkUtil;
import so.nice.pro.util.StatusBarUtil;
import so.nice.pro.http.base64.CryptoUtil;
import so.nice.pro.http.image.ImageOptions;

/**
 * 速看轮播页
 */
public class ShortVideoFragment extends Fragment implements View.OnClickListener {
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * 搜索结果中的视频页链接
     */
    private LinkedList<String> linkList;
    private View headerView;
    private FlexboxLayout flowLayout;
    private LinearLayout parentLayout;

    private View footerView;
    private WebCodeGetter webCodeGetter;

    private SharedPreferences themeSetting;

    private SharedPreferences setting;

    /**
     * 链接访问失败时是否还能换一个链接重试
     */
    private boolean retryLink = true;
    /**
     * 搜索失败时是否还能清除cookie重试
     */
    private boolean retryCookie = true;
    /**
     * 是否正在加载
     */
    private boolean loading;
    private int theme = 0;
    private boolean colorful;
    private boolean closeJingyanSv;

    private String[][] colors = new String[][]{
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
     * 当前使用的颜色下标
     */
    private int colorIndex;
    private LinearLayout actionBarContainer;
    private LinearLayout errorTips;
    private View rootView;
    private ImageLoader imageLoader;
    /**
     * 页面是否对用户可见
     */
    private boolean visible = false;
    /**
     * 每次刷新时的起始颜色下标
     */
    private int startColorIndex;
    private String currentUrl;

    static {
        // 类加载时预先调用解码器
        StringDecoder.decode("");
    }

    private void onRefresh() {
        loadData(currentUrl);
    }

    private void onLoginResult(boolean success) {
        if (success) {
            searchRecommend();
        } else {
            swipeRefreshLayout.setRefreshing(false);
            loading = false;
            if (visible) {
                Toast.makeText(getContext(), "BD登陆失败！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 处理html
     *
     * @return 返回的是body的HTML内容（不包含body本身）
     */
    public static String normalizeHtml(String rawHtml) {
        try {
            Document doc = Jsoup.parseBodyFragment(rawHtml);
            return doc.body().html();
        } catch (Exception e) {
            e.printStackTrace();
            return rawHtml;
        }
    }

    public void parseVideoPage(WebCodeSuccess success) {
        /**
         * 获取网页源码
         */
        String source = success.getSource();
        /**
         * 将源码内容解析成Document对象
         */
        Document doc = Jsoup.parse(source);
        /**
         * 判断源码中是否存在视频列表
         */
        if (doc.toString().contains("item-wrap")) {
            /**
             * 获取视频作者
             */
            String name = doc.getElementsByClass("ident-info-nickname ident-over").get(0).ownText();
            /**
             * 获取作者头像
             */
            String imgSpec = doc.getElementsByClass("ident-img").get(0).attr("style");
            String headImg = imgSpec.substring(imgSpec.indexOf("http"), imgSpec.lastIndexOf(")"));
            /**
             * 绑定视频源头
             */
            bindHeader(name, headImg, success.getRequestId());
            /**
             * 将视频源头载入父容器最顶端
             */
            parentLayout.addView(headerView);

            for (Element item : doc.getElementsByClass("item-wrap")) {
                if (!item.toString().contains("该视频已失联")) {
                    String videoUrl = item.getElementsByTag("div").get(1).attr("data-url");
                    String detailsString = item.getElementsByClass("video-abstract spec-desc-elem").get(0).ownText();
                    String videoName = null;
                    if (videoName == null && detailsString.contains("《") && detailsString.contains("》")) {
                        videoName = detailsString.substring(detailsString.indexOf("《") + 1, detailsString.indexOf("》"));
                    }
                    if (videoName == null && detailsString.contains("<") && detailsString.contains(">")) {
                        videoName = detailsString.substring(detailsString.indexOf("<") + 1, detailsString.indexOf(">"));
                    }
                    Element imgElement = item.getElementsByTag("img ").get(0);
                    String videoImg = imgElement.hasAttr("src") ? imgElement.attr(StringDecoder.decode("")) : imgElement.attr(StringDecoder.decode(""));
                    String duration = item.getElementsByClass("duration").get(0).ownText();
                    String infoString = item.getElementsByClass("item-source-left line-clamp-1").get(0).ownText();
                    if (videoName == null && infoString.contains(StringDecoder.decode("")) && infoString.contains(StringDecoder.decode(""))) {
                        videoName = infoString.substring(
                                infoString.indexOf(StringDecoder.decode("")) + 1,
                                infoString.indexOf(StringDecoder.decode(""))
                        );
                    }
                    if (videoName == null && infoString.contains(StringDecoder.decode("")) && infoString.contains(StringDecoder.decode(""))) {
                        videoName = infoString.substring(
                                infoString.indexOf(StringDecoder.decode("")) + 1,
                                infoString.indexOf(StringDecoder.decode(""))
                        );
                    }
                    if (videoName == null && infoString.contains("-") && infoString.contains(" ")) {
                        videoName = infoString.substring(
                                infoString.indexOf("-") + 1,
                                infoString.indexOf(" ")
                        );
                    }
                    if (videoName == null && infoString.contains(StringDecoder.decode("")) && infoString.contains(":")) {
                        videoName = infoString.substring(
                                infoString.indexOf(StringDecoder.decode("")) + 1,
                                infoString.indexOf(":")
                        );
                    }
                    if (videoName == null && infoString.contains("「") && infoString.contains("」")) {
                        videoName = infoString.substring(
                                infoString.indexOf("「") + 1,
                                infoString.indexOf("」")
                        );
                    }
                    if (videoName == null && infoString.contains("【") && infoString.contains("】")) {
                        videoName = infoString.substring(
                                infoString.indexOf("【") + 1,
                                infoString.indexOf("】")
                        );
                    }
                    if (videoName == null && infoString.contains(StringDecoder.decode("")) && infoString.indexOf("：", infoString.indexOf(StringDecoder.decode(""))) != -1) {
                        videoName = infoString.substring(
                                infoString.indexOf(StringDecoder.decode("")) + 1,
                                infoString.indexOf("：", infoString.indexOf(StringDecoder.decode("")))
                        );
                    }
                    int startIndex = infoString.indexOf(StringDecoder.decode("")) + 1;
                    int endIndex = infoString.indexOf(StringDecoder.decode(""), startIndex);
                    // startIndex 为 0 表示没有找到分隔符
                    if (videoName == null && startIndex != 0) {
                        if (endIndex != -1) {
                            videoName = infoString.substring(startIndex, endIndex);
                        } else {
                            videoName = infoString.substring(startIndex);
                        }
                    }
                    if (videoName == null) {
                        if (detailsString.contains(StringDecoder.decode(""))) {
                            detailsString = detailsString.substring(0, detailsString.indexOf(StringDecoder.decode("")));
                        }
                        if (detailsString.contains(StringDecoder.decode(""))) {
                            detailsString = detailsString.substring(0, detailsString.indexOf(StringDecoder.decode("")));
                        }
                        if (detailsString.contains(";")) {
                            videoName = detailsString.substring(0, detailsString.indexOf(";"));
                        } else {
                            videoName = detailsString;
                        }
                        if (videoName.contains("；")) {
                            videoName = videoName.substring(0, videoName.indexOf("；"));
                        }
                    }
                    if (infoString.contains(StringDecoder.decode(""))) {
                        infoString = infoString.substring(0, infoString.indexOf(StringDecoder.decode("")));
                    }
                    if (infoString.contains(StringDecoder.decode(""))) {
                        infoString = infoString.substring(infoString.indexOf(StringDecoder.decode("")) + 1);
                    }

                    View view = getLayoutInflater().inflate(R.layout.item_short_video_card, parentLayout, false);
                    view.setOnClickListener(this);
                    ImageView imageView = view.findViewById(R.id.item_short_video_item_image);
                    TextView nameView = view.findViewById(R.id.item_short_video_item_name);
                    TextView durationView = view.findViewById(R.id.item_short_video_item_duration);
                    TextView infoView = view.findViewById(R.id.item_short_video_item_source);

                    imageLoader.displayImage(videoImg, imageView, ImageOptions.getRoundedStyleOptions(ImageOptions.LoadingStyle.HORIZONTAL, 5));

                    nameView.setText(videoName);
                    nameView.setEllipsize(TextUtils.TruncateAt.END);
                    view.setTag(videoUrl);
                    durationView.setText("时间：" + duration);
                    infoView.setText("来源：" + infoString);

                    parentLayout.addView(view);
                    currentUrl = success.getRequestId();
                    retryLink = true;
                }
            }

            parentLayout.addView(footerView);
            swipeRefreshLayout.setRefreshing(false);
            loading = false;
        } else {
            if (retryLink) {
                openRecommendUrl(null);
                retryLink = false;
            } else {
                if (visible) {
                    Toast.makeText(getContext(), "访问太快，稍后再来！", Toast.LENGTH_SHORT).show();
                }
                showError();
            }
        }

    }

    public void showError() {
        swipeRefreshLayout.setRefreshing(false);
        loading = false;
        errorTips.setVisibility(View.VISIBLE);
    }

    public String getCookie() {
        return getActivity().getSharedPreferences("cookies", Context.MODE_PRIVATE).getString("https://www.baidu.com", null);
    }

    public void loadData(String currentWebUrl) {
        if (loading) {
            return;
        } else {
            colorIndex = startColorIndex;
            swipeRefreshLayout.setRefreshing(true);
            loading = true;
        }
        errorTips.setVisibility(View.GONE);
        parentLayout.removeAllViews();

        loadFlowList();
        if (currentWebUrl != null) {
            openRecommendUrl(currentWebUrl);
        } else {
            if(closeJingyanSv){
                //设置中关闭了经验短视频
                return;
            }
            String cookie = getCookie();
            if (cookie == null) {

                new WebLoginSession(false, getActivity(), "BDS", "https://www.baidu.com/", 0, success -> {
                    onLoginResult(success);
                });
            } else {

                searchRecommend();
            }

        }
    }

    public void searchRecommend() {
        if (linkList != null && !linkList.isEmpty()) {

            openRecommendUrl(null);
        } else {
            Random random = new Random();
            int randomPage = random.nextInt(76);
            String cookie = getCookie();
            // 287445282：搜索推荐列表的请求码
            webCodeGetter.fetch(287445282, "https://www.baidu.com/s?wd=%E5%BD%B1%E8%A7%86%E6%8E%A8%E8%8D%90&pn=" + randomPage + "0&oq=%E5%BD%B1%E8%A7%86%E6%8E%A8%E8%8D%90&cl=0&ct=2097152&ie=utf-8&si=jingyan.baidu.com" + "&Header={\"User-Agent\":\"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/88.0.4324.150 Safari/537.36 Edg/88.0.705.63\"" + (
                    /**
                     * 判断cookie是否存在
                     */
                    cookie == null ? "" : (",\"Cookie\":\"" + cookie + "\"")
            ) + "}");
        }
    }

    public void addFlowItems(JSONArray array) {
        if (array.length() == 0) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject object = array.getJSONObject(i);
                View itemView = getLayoutInflater().inflate(R.layout.item_flow, flowLayout, false);
                TextView textView = itemView.findViewById(R.id.item_flow_name);

                textView.setText(object.getString("fvName"));
                applyGradientBackground(textView);
                textView.setTag(object);
                textView.setOnClickListener(this);

                flowLayout.addView(itemView);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        parentLayout.addView(flowLayout);
        hideLoadingIfEmpty();
    }


    public void loadFlowList() {

        flowLayout.removeAllViews();
        SubscribeManager.getInstance(getContext().getApplicationContext()).requestData("fastVideoList", new JsonArrayCallback() {
            @Override
            public void onSuccess(JSONArray array) {
                addFlowItems(array);
            }

            @Override
            public void onError(String error) {
                hideLoadingIfEmpty();
            }
        });

    }

    public void bindHeader(String author, String headImg, String currentUrl) {

        TextView authorText = headerView.findViewById(R.id.item_short_video_header_user_name);
        TextView destinationText = headerView.findViewById(R.id.item_short_video_header_goto);
        ImageView headImgView = headerView.findViewById(R.id.item_short_video_header_img);
        ImageView arrowView = headerView.findViewById(R.id.item_short_video_go);

        authorText.setText(author);
        authorText.setTextColor((Integer) ThemeColors.themes[theme][1]);
        destinationText.setText("去源网");
        destinationText.setOnClickListener(this);

        imageLoader.displayImage(headImg, headImgView, ImageOptions.getDefaultOptions());
        applyRoundBackground(headImgView);
        arrowView.setColorFilter((Integer) ThemeColors.themes[theme][1]);
    }

    public void applyGradientBackground(View view) {
        if (colorIndex >= colors.length) {
            colorIndex = 0;
        }
        int[] gradientColors;
        int alpha;
        if (!colorful) {
            gradientColors = new int[]{(Integer) ThemeColors.themes[theme][2], (Integer) ThemeColors.themes[theme][1]};
            alpha = 255;
        } else {
            gradientColors = new int[]{Color.parseColor(colors[colorIndex][1]), Color.parseColor(colors[colorIndex][0])};
            alpha = 200;
        }
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TR_BL, gradientColors);
        background.setCornerRadius(15);
        background.setAlpha(alpha);
        view.setBackground(background);
        colorIndex++;
    }

    public void applyRoundBackground(View view) {
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TR_BL, new int[]{(Integer) ThemeColors.themes[theme][2], (Integer) ThemeColors.themes[theme][1]});
        background.setCornerRadius(view.getLayoutParams().height / 2);
        view.setBackground(background);
    }

    @Override
    public View onCreateView(LayoutInflater rootInflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = rootInflater.inflate(R.layout.fragment_sv, container, false);
            initViews(rootView);
            APPAplication.loadAdSetting(getActivity());

        }
        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fragment_sv_card:


                String cardTitle = ((TextView)view.findViewById(R.id.item_short_video_item_name)).getText().toString();
                String cardUrl = (String) view.getTag();

                Intent cardIntent = new Intent(getContext(), PlayerActivity.class);
                cardIntent.putExtra(StringDecoder.decode(""), cardTitle);
                cardIntent.putExtra(StringDecoder.decode(""), "");
                cardIntent.putExtra(StringDecoder.decode(""), "");
                cardIntent.putExtra(StringDecoder.decode(""), cardUrl);
                cardIntent.putExtra(StringDecoder.decode(""), true);
                cardIntent.putExtra(StringDecoder.decode(""), false);
                cardIntent.putExtra(StringDecoder.decode(""), "mp4");

                startActivity(cardIntent);
                getActivity().overridePendingTransition(R.anim.entry, R.anim.exit);
                break;
            case R.id.item_flow_name:

                String flowJson = view.getTag().toString();
                try {
                    JSONObject flowObj = new JSONObject(flowJson);
                    String videoUrl = flowObj.optBoolean("encrypted", false) ?
                            CryptoUtil.decrypt(flowObj.getString(StringDecoder.decode(""))) : flowObj.getString(StringDecoder.decode(""));

                    Intent flowIntent = new Intent(getActivity(), PlayerActivity.class);
                    flowIntent.putExtra(StringDecoder.decode(""), flowObj.getString("fvName"));
                    flowIntent.putExtra(StringDecoder.decode(""), "");
                    flowIntent.putExtra(StringDecoder.decode(""), "");
                    flowIntent.putExtra(StringDecoder.decode(""), videoUrl);
                    flowIntent.putExtra(StringDecoder.decode(""), flowObj.optString("extensions", "unknown"));
                    flowIntent.putExtra(StringDecoder.decode(""), flowObj.optBoolean(StringDecoder.decode("")));
                    flowIntent.putExtra(StringDecoder.decode(""), true);
                    flowIntent.putExtra(StringDecoder.decode(""), false);

                    startActivity(flowIntent);
                    getActivity().overridePendingTransition(R.anim.entry, R.anim.exit);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.item_short_video_header_goto:

                try {
                    Intent headerIntent = new Intent();
                    headerIntent.setAction(Intent.ACTION_VIEW);
                    headerIntent.setData(Uri.parse(currentUrl));
                    startActivity(headerIntent);

                } catch (ActivityNotFoundException e) {
                    // 没有能打开链接的应用，忽略
                }
                break;
            case R.id.item_short_video_footer_exchange:

                loadData(null);
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeFailure(WebCodeFailure failure) {

        if (failure.getData() != this) {
            return;
        }

        if (NetworkUtil.isNetworkConnected(getContext())) {

            if (failure.getRequestId().contains("www.baidu.com/link?url=") && retryLink) {

                retryLink = false;
                openRecommendUrl(null);

            } else if (failure.getRequestId().contains("www.baidu.com/s?wd=") && retryCookie) {

                retryCookie = false;
                retryWithoutCookie();

            } else {

                showError();
            }

        } else {
            showError();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeSuccess(WebCodeSuccess success) {

        if (success.getData() != this) {
            return;
        }
        switch (success.getRequestCode()) {
            case 287445282:
                // 搜索推荐列表
                parseSearchResult(success);
                break;
            case 571548177:
                // 视频页
                parseVideoPage(success);
                break;
            default:
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visible = isVisibleToUser;
    }

    public void parseSearchResult(WebCodeSuccess success) {

        String html = normalizeHtml(success.getSource());
        Pattern pattern = Pattern.compile("<a target=\"_blank\" href=\"(http://www.baidu.com/link\\?url=.*?)\" class=\"c-showurl c-color-gray\" style=\"text-decoration:none;position:relative;\">");
        linkList = new LinkedList<>();

        for (Matcher matcher = pattern.matcher(html); matcher.find(); ) {

            String url = matcher.group(1);
            linkList.add(url);
        }
        openRecommendUrl(null);
    }


    public void hideLoadingIfEmpty() {
        if (closeJingyanSv || flowLayout.getChildCount() != 0 && parentLayout.getChildCount() != 1) {
            swipeRefreshLayout.setRefreshing(false);
            loading = false;
        }
    }



    public void retryWithoutCookie() {

        SharedPreferences sp = getActivity().getSharedPreferences("cookies", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("https://www.baidu.com");
        editor.apply();
        // The load that failed is still marked as running; the retry is a new load.
        loading = false;
        loadData(null);
    }


    public void openRecommendUrl(String url) {
        if (linkList.size() == 0) {
            if(NetworkUtil.isNetworkConnected(getContext())){

                if (retryCookie) {
                    retryCookie = false;
                    retryWithoutCookie();
                } else {
                    if (visible) {
                        Toast.makeText(getContext(), "您被临时屏蔽了，稍后再来！", Toast.LENGTH_LONG).show();
                        errorTips.setVisibility(View.VISIBLE);
                    }
                    swipeRefreshLayout.setRefreshing(false);
                    loading = false;
                }
            }

            return;
        }
        String targetUrl = url;
        String candidate;
        if (targetUrl == null) {
            Random random = new Random();
            // Avoids the link now shown, unless it is the only one.
            do {
                int index = random.nextInt(linkList.size());
                candidate = linkList.get(index);
            } while (candidate.equals(currentUrl) && linkList.size() > 1);
            targetUrl = candidate;
        }
        String cookie = getCookie();


        // 571548177：打开视频页的请求码
        webCodeGetter.fetch(571548177, VideoSearcher.replacePlaceholders(getContext(), targetUrl + "&Header={\"User-Agent\":\"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/88.0.4324.150 Safari/537.36 Edg/88.0.705.63\"" + (
                cookie == null ? "" : (",\"Cookie\":\"" + cookie + "\"")
        ) + "}"));
    }

    protected void initViews(View view) {
        EventBus.getDefault().register(this);
        webCodeGetter = new WebCodeGetter(this, getContext());
        themeSetting = getActivity().getSharedPreferences("themeSetting", Context.MODE_PRIVATE);
        setting = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);
        theme = themeSetting.getInt("theme", 0);
        colorful = themeSetting.getBoolean("colorful", true);
        closeJingyanSv = setting.getBoolean("closeJingyanSv", false);
        ImageLoaderConfiguration config = ImageOptions.createImageLoaderConfig(getContext());
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);


        parentLayout = view.findViewById(R.id.fragment_sv_parent);
        actionBarContainer = view.findViewById(R.id.fragment_short_video_actionbar_container);
        /**
         * 为状态栏留出顶部空间
         */
        actionBarContainer.setPadding(0, (int) StatusBarUtil.getStatusBarHeight(getContext()), 0, 0);
        actionBarContainer.setBackgroundColor(Color.parseColor("#FFFAFAFA"));
        TextView actionBarTitle = actionBarContainer.findViewById(R.id.normal_actionbar_name);
        actionBarTitle.setText("速看轮播");

        flowLayout = new FlexboxLayout(getContext());
        flowLayout.setFlexWrap(FlexWrap.WRAP);
        flowLayout.setBackgroundColor(Color.parseColor("#FAFAFA"));
        flowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        int padding = DensityUtils.dpToPx(getContext(), 15);
        flowLayout.setPadding(padding, 0, padding, padding);
        footerView = getLayoutInflater().inflate(R.layout.item_short_video_footer, parentLayout, false);
        footerView.setOnClickListener(this);
        ImageView footerImage = footerView.findViewById(R.id.item_short_video_footer_image);
        footerImage.setColorFilter((Integer) ThemeColors.themes[theme][1]);
        headerView = getLayoutInflater().inflate(R.layout.item_short_video_jingyan, parentLayout, false);
        errorTips = view.findViewById(R.id.fragment_sv_error_tips);
        swipeRefreshLayout = view.findViewById(R.id.fragment_short_video_swipe_layout);
        swipeRefreshLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
        swipeRefreshLayout.setColorSchemeColors((Integer) ThemeColors.themes[theme][2], (Integer) ThemeColors.themes[theme][1], (Integer) ThemeColors.themes[theme][2], (Integer) ThemeColors.themes[theme][1]);
        swipeRefreshLayout.setOnRefreshListener(() -> onRefresh());
        colorIndex = colors.length;
        Random randomGenerator = new Random();
        colorIndex = (int) (randomGenerator.nextDouble() * colorIndex);
        startColorIndex = colorIndex;
        loadData(null);
    }
}

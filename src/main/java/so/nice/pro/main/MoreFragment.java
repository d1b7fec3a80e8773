/*
 * Shows a grid of video cards scraped from a web list page and lets the user narrow it with filter
 * rows, quick-filter cards, pull-to-refresh and paging. loadData reads the start URL and a tips
 * banner from the arguments and calls loadShield, which must load the shield list before the first
 * page is fetched. Responses come back as EventBus events on the main thread and are routed by
 * request code: 1193046 goes to handleInitialState (a full HTML page carrying filters and query
 * parameters), and 140084 goes to handleListData (the next JSON page). The flags loading and
 * loadingMore make every user-triggered request wait until the current one ends, and both are
 * cleared on each success or failure event. queryParams from the page state is the shared source
 * for filter and paging URLs, and the five parallel lists hold one entry per kept card.
 */
package so.nice.pro.main;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.nice.pro.R;
import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.SwipeView.SwipeRefreshLayout;
import so.nice.pro.Widget.WrapRecyclerView;
import so.nice.pro.Widget.data.JsonObjectCallback;
import so.nice.pro.Widget.note.WebCodeLoader;
import so.nice.pro.adapter.VideoCardAdapter;
import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;
import so.nice.pro.http.image.ImageOptions;
import so.nice.pro.theme.ThemeColors;
import so.nice.pro.util.CategoryMapper;
import so.nice.pro.util.DensityUtils;
import so.nice.pro.util.ScreenSize;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Fragment whose arguments must carry a "url" string and may carry an "adObject" JSON string; it
 * subscribes to EventBus from initView until onDestroy.
 */
@SuppressLint("ValidFragment")
public class MoreFragment extends BaseLazyFragment {
    /**
     * URL of the last full-page request; reload and loadShield fetch it again, and the filter
     * handlers overwrite it with each new query URL.
     */
    private String currentUrl;
    private SharedPreferences preferences;
    private LinearLayout errorTips;
    private GridLayoutManager layoutManager;
    private LinearLayout quickFilterLayout;
    private LinearLayout filterLayout;
    /**
     * Page query parameters from the embedded state; null until the first full page parses, which
     * is why onLoadMore checks it.
     */
    private JSONObject queryParams;
    /**
     * Filter header: always the first header, so it sits at adapter position 0, which the scroll
     * logic hides by jumping to position 1.
     */
    private View headerView;
    private VideoCardAdapter adapter;
    private WrapRecyclerView recyclerView;
    /**
     * titles, urls, pictures, infos and dates are parallel lists: the same index in each describes
     * one card, and parseResults always appends to all five together.
     */
    private ArrayList<String> titles;
    private ArrayList<String> urls;
    private ArrayList<String> pictures;
    private ArrayList<String> infos;
    private ArrayList<String> dates;
    private WebCodeLoader shieldLoader;
    /**
     * Shield entries keyed by video name; null until loadShield succeeds, and parseResults calls
     * has on it for every result.
     */
    private JSONObject shieldData;
    /**
     * Number of results that parseResults dropped since the last resetLists; loadMore adds it to
     * the paging offset.
     */
    private int shieldedCount;
    private boolean loadingMore;
    private SwipeRefreshLayout mSwipeLayout;
    private boolean loading;
    /**
     * Index into colors for the next quick-filter card; it starts at a random pair and styleCard
     * wraps it to 0 after the last pair.
     */
    private int colorOrder;
    private int theme;
    private boolean colorful;
    private ImageLoader imageLoader;

    /**
     * Each pair holds two shades for one card: styleCard uses the second shade for the top-right
     * end of the gradient and for the letter, and the first shade for the bottom-left end.
     */
    private String[][] colors = {{"#3578ff", "#6195ff"}, {"#00d651", "#34f47d"}, {"#da8a00", "#ffaa16"}, {"#ff6196", "#ff85ae"}, {"#1ddca8", "#3ef2c1"}, {"#a910e8", "#c44af6"}, {"#7dd81c", "#97ec3d"}, {"#ff4967", "#ff7289"}, {"#0aa6c7", "#2ec3e3"}, {"#ed1fed", "#ff4eff"}};

    /**
     * While true, onScrolled does not snap the list back past the filter header; it becomes false
     * once the first visible item is beyond position 1.
     */
    private boolean waitToScrollToTop;

    private WebCodeGetter webCodeGetter;
    private JSONObject adObject;
    /**
     * Set on finger down and cleared on finger up by onTouch, so onScrolled can tell a drag by the
     * user from a fling or programmatic scroll.
     */
    private boolean touching;

    static {
        StringDecoder.decode("HgAcDCIGVDkEBicW");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_more;
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW; if no app can handle it, a toast is shown
     * instead of letting the exception escape.
     */
    private void openUrl(String url, View v) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getContext(), "无法打开！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The error tips retry what failed: pages cannot be parsed without shieldData, so the shield
     * list is requested first if it never loaded; otherwise the current URL is reloaded. A retry
     * is ignored while a request is running.
     */
    private void onErrorTipsClick(View v) {
        if (loadingMore == true || loading == true) {
            return;
        } else if (shieldData == null) {
            loadShield();
        } else {
            reload();
        }
    }

    private void onRefresh() {
        if (loadingMore == true || loading == true) {
            return;
        } else {
            reload();
        }
    }

    /**
     * Pull-up handler of the swipe layout.
     */
    private void onLoadMore() {
        if (loadingMore == true || loading == true) {
            return;
        } else if (queryParams == null) {
            // No page has loaded, so there is no query to continue: the error tips stay.
            onLoadFailed();
        } else {
            loadMore();
        }
    }

    /**
     * button and v are the same filter button: the listener passes both. The row is two parents up
     * (button, then its inflated box, then the row) and carries the parameter name as its tag. All
     * buttons in the row are reset before the clicked one is highlighted, so each row shows one
     * selection.
     */
    private void onFilterClick(Button button, View v) {
        if (loadingMore == true || loading == true) {
            return;
        } else {
            loading = true;
            mSwipeLayout.setRefreshing(true);
        }
        LinearLayout row = (LinearLayout) button.getParent().getParent();
        String name = (String) row.getTag();
        int childCount = row.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View box = row.getChildAt(i);
            Button rowButton = box.findViewById(R.id.tips_button);
            resetButton(rowButton);
        }
        Button clickedButton = v.findViewById(R.id.tips_button);
        highlightButton(clickedButton);
        resetLists();
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://wapv.sogou.com/list?");
        String query = ((Button) v).getText().toString();
        // The two sort labels map to the keywords the query expects; "全部" means the parameter
        // should be dropped from the query.
        if (query.equals("好评")) {
            query = "score";
        }
        if (query.equals("最新")) {
            query = "time";
        }
        boolean remove = query.equals("全部");

        try {
            if (queryParams.has(name) && remove) {
                queryParams.remove(name);
            } else {
                queryParams.put(name, query);
            }
            // Rebuilds the whole query string from queryParams. A value whose text starts with "["
            // is a JSON array, and only its first element is sent; for example ["a","b"] becomes
            // key=a. Values are UTF-8 URL-encoded, and "&" is added only between pairs.
            Iterator<String> iterator = queryParams.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = queryParams.getString(key);
                if (value.startsWith("[")) {
                    JSONArray jsonArray = new JSONArray(value);
                    value = jsonArray.get(0).toString();
                }
                urlBuilder.append(key + "=" + URLEncoder.encode(value, "utf-8"));
                if (iterator.hasNext()) {
                    urlBuilder.append("&");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String url = urlBuilder.toString();
        currentUrl = url;
        // Request code 1193046 routes the response to handleInitialState, which replaces
        // queryParams and the card lists with the new page.
        webCodeGetter.fetch(1193046, url);
    }

    /**
     * Quick-filter cards set the parameter named by quickFilterLayout's tag, which addQuickFilters
     * sets to the filter option name. The card's displayed text becomes the value.
     */
    private void onQuickFilterClick(View v) {
        if (loadingMore == true || loading == true) {
            return;
        } else {
            loading = true;
            mSwipeLayout.setRefreshing(true);
        }
        String name = (String) quickFilterLayout.getTag();
        TextView nameView = v.findViewById(R.id.item_more_rapid_screening_name);
        String citySelectValue = nameView.getText().toString();
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://wapv.sogou.com/list?");

        try {
            queryParams.put(name, citySelectValue);
            Iterator<String> iterator = queryParams.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = queryParams.getString(key);
                if (value.startsWith("[")) {
                    JSONArray jsonArray = new JSONArray(value);
                    value = jsonArray.get(0).toString();
                }
                urlBuilder.append(key + "=" + URLEncoder.encode(value, "utf-8"));
                if (iterator.hasNext()) {
                    urlBuilder.append("&");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        resetLists();
        String url = urlBuilder.toString();
        currentUrl = url;
        webCodeGetter.fetch(1193046, url);
        // Keeps the matching filter row in step with the quick filter: the button whose text
        // equals the chosen value is highlighted, and the others are reset.
        LinearLayout linearLayout = headerView.findViewWithTag(name);
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            View box = linearLayout.getChildAt(i);
            Button button = box.findViewById(R.id.tips_button);
            if (button.getText().toString().equals(citySelectValue)) {
                highlightButton(button);
                HorizontalScrollView hs = (HorizontalScrollView) linearLayout.getParent();
                // The scroll is posted so it runs after pending layout, when the button box has
                // its final left position.
                hs.post(() -> hs.smoothScrollTo(((View) button.getParent()).getLeft(), 0));
            } else {
                resetButton(button);
            }
        }
        // Position 1 is the first header after the filter header, so the filter rows are scrolled
        // out of view again.
        layoutManager.scrollToPositionWithOffset(1, 0);
    }

    /**
     * Returns false so the RecyclerView still handles every event; the method only records whether
     * a finger is down.
     */
    private boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                break;
            case MotionEvent.ACTION_UP:
                touching = false;
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Returns null only if UTF-8 were unsupported, which the Java platform requires, so in
     * practice it returns the decoded text.
     */
    public String decodeUrl(String text) {
        try {
            return URLDecoder.decode(text, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Searches every filter row in order and returns the first button whose text equals
     * targetString, or null if none matches. filterLayout must already be set, which buildFilters
     * does before calling addQuickFilters.
     */
    public Button getTargetButton(String targetString) {
        for (int j = 0; j < filterLayout.getChildCount(); j++) {
            HorizontalScrollView scrollView = (HorizontalScrollView) filterLayout.getChildAt(j);
            LinearLayout horizontalLayout = (LinearLayout) scrollView.getChildAt(0);
            for (int i = 0; i < horizontalLayout.getChildCount(); i++) {
                View box = horizontalLayout.getChildAt(i);
                Button button = box.findViewById(R.id.tips_button);
                if (button.getText().equals(targetString)) {
                    return button;
                }
            }
        }
        return null;
    }

    /**
     * Builds the short status line for a card. doctype "1" to "4" selects one of four formats, and
     * any other value keeps the default "未知". Types 1 and 2 show episode progress from a nested
     * object, type 3 shows the score, and type 4 shows the last update, each with a fixed suffix.
     * A missing doctype throws JSONException, which stops the whole page parse in the caller.
     */
    public String infoText(JSONObject content) throws JSONException {
        String text = "未知";
        String docType = content.getString("doctype");
        int typeIndex;
        switch (docType) {
            case "1":
                typeIndex = 0;
                break;
            case "2":
                typeIndex = 1;
                break;
            case "3":
                typeIndex = 2;
                break;
            case "4":
                typeIndex = 3;
                break;
            default:
                typeIndex = -1;
                break;
        }
        switch (typeIndex) {
            case 0:
            case 1:
                JSONObject source = content.getJSONObject(StringDecoder.decode("Oh8PDTwVTDELMDUAHDYPDFMk"));
                if (source.has("episode")) {
                    String episode = source.getString(StringDecoder.decode("Nh8HGgwBRQ=="));
                    String totalEpisode = source.getString("finish_episode");
                    // When the current episode equals the final episode count, the "complete" form
                    // is shown; otherwise the text reads "更新至" plus the episode number.
                    if (episode.equals(totalEpisode)) {
                        text = episode + StringDecoder.decode("uvTojObN");
                    } else {
                        text = "更新至" + episode + StringDecoder.decode("uvTo");
                    }
                }
                break;
            case 2:
                String score = content.getString("score");
                // An empty score leaves the default text rather than showing a bare suffix.
                if (score.equals("")) {
                    return text;
                } else {
                    text = score + StringDecoder.decode("tufo");
                    break;
                }
            case 3:
                JSONObject totalObject = content.getJSONObject(StringDecoder.decode("Oh8PDTwVTDELMDUAHDYPDFMk"));
                if (totalObject.has("last_update")) {
                    String lastUpdate = totalObject.getString(StringDecoder.decode("Pw4dHTwQUDQTGzY="));
                    text = lastUpdate + StringDecoder.decode("tfPx");
                }
                break;
            default:
                break;
        }
        return text;
    }

    /**
     * Builds the tips banner header from adObject. The "tips" value is rendered as HTML, and
     * setSelected(true) lets a marquee-style TextView scroll. Only the exact URL "about:blank"
     * leaves the banner without a click action.
     */
    public View createAdView() {
        View adView = getLayoutInflater().inflate(R.layout.tips_view, recyclerView, false);
        TextView adTextView = adView.findViewById(R.id.tips_text);
        adTextView.setSelected(true);
        adTextView.setText(Html.fromHtml(adObject.optString("tips")));
        String url = adObject.optString("url");
        if (!url.equals("about:blank")) {
            adView.setOnClickListener(v -> openUrl(url, v));
        }
        return adView;
    }

    /**
     * Assigns new lists rather than clearing the old ones. The adapter keeps its old references
     * until setupAdapter passes the new lists through setData. shieldedCount is zeroed so that
     * paging offsets restart from zero.
     */
    public void resetLists() {
        titles = new ArrayList<>();
        urls = new ArrayList<>();
        pictures = new ArrayList<>();
        infos = new ArrayList<>();
        dates = new ArrayList<>();
        shieldedCount = 0;
    }

    /**
     * Builds the JSON list endpoint URL from the same queryParams as the page, leaving out the
     * "uuid" key, and requests it with code 140084 so the response goes to handleListData.
     */
    public void loadMore() {
        loadingMore = true;
        StringBuilder builder = new StringBuilder();
        builder.append("https://wapv.sogou.com/napi/video/classlist?");
        Iterator<String> iterator = queryParams.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.equals("uuid")) {
                continue;
            } else {
                try {
                    String value = queryParams.getString(key);
                    if (value.startsWith("[")) {
                        JSONArray jsonArray = new JSONArray(value);
                        value = jsonArray.get(0).toString();
                    }
                    builder.append(key + "=" + URLEncoder.encode(value, "utf-8"));
                    if (iterator.hasNext()) {
                        builder.append("&");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        // Matches "start=" with any digits, including none, so an empty start value is also
        // rewritten.
        Pattern pattern = Pattern.compile("start=\\d*");
        Matcher matcher = pattern.matcher(builder.toString());
        // The server offset counts kept items plus shielded ones that were skipped. For example,
        // 20 kept and 3 skipped gives start=23, so skipped items are not fetched again. Only an
        // existing start parameter is rewritten; if queryParams has none, the URL carries no offset.
        webCodeGetter.fetch(140084, matcher.replaceFirst("start=" + (titles.size() + shieldedCount)));
    }

    /**
     * Appends the next page to the existing lists; loadMore does not reset them, so the cards
     * accumulate. A JSON error leaves the lists unchanged, but loadingMore is still cleared.
     */
    public void handleListData(WebCodeSuccess sourceEvent) {
        try {
            JSONObject fullInfoObj = new JSONObject(sourceEvent.getSource());
            JSONObject listDataObj = fullInfoObj.getJSONObject("listData");
            JSONArray fullinfo = listDataObj.getJSONArray("results");
            parseResults(fullinfo);
            setupAdapter();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        loadingMore = false;
    }

    /**
     * The regex captures the object assigned to window.__INITIAL_STATE__, up to the first "}" that
     * is directly followed by ");(function". Because the match is non-greedy, the captured text
     * ends at that first closing brace.
     */
    public void handleInitialState(WebCodeSuccess sourceEvent) {
        Pattern pattern = Pattern.compile("window\\.__INITIAL_STATE__=(.*?\\});\\(function");
        Matcher matcher = pattern.matcher(sourceEvent.getSource());
        // If the page has no state block, queryParams and the filters keep their previous values.
        if (matcher.find()) {
            JSONObject fullInfoObj = null;
            try {
                fullInfoObj = new JSONObject(matcher.group(1));
                JSONObject searchObj = fullInfoObj.getJSONObject("search");
                JSONObject searchDataObj = searchObj.getJSONObject("searchData");
                // The page's own "$params" replaces queryParams, so later filter and paging URLs
                // start from what the server reports, not from the URL that was sent.
                queryParams = searchDataObj.getJSONObject("$params");
                JSONArray fullinfo = searchDataObj.getJSONArray("results");
                // Results are parsed before the filters are built, so a JSON error in the results
                // or list also leaves the filters unbuilt.
                resetLists();
                parseResults(fullinfo);
                setupAdapter();
                JSONObject listObj = searchDataObj.getJSONObject("list");
                JSONArray filterListObj = listObj.getJSONArray("filter_list");
                buildFilters(filterListObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        loading = false;
    }

    /**
     * Clears both swipe indicators and both busy flags, then shows the error tips, which are the
     * user's way to retry.
     */
    public void onLoadFailed() {
        mSwipeLayout.setRefreshing(false);
        mSwipeLayout.setLoading(false);
        loading = false;
        loadingMore = false;
        errorTips.setVisibility(View.VISIBLE);
    }

    /**
     * Error tips are hidden before the fetch. The list jumps to position 1 so that the filter
     * header stays hidden behind the quick filters.
     */
    public void reload() {
        loading = true;
        resetLists();
        errorTips.setVisibility(View.GONE);
        // This fetch mode may answer from local data first and then from the network, so a second
        // response can follow; each full page replaces the list.
        webCodeGetter.fetchWithMode(1193046, currentUrl, WebCodeGetter.FetchMode.LOCAL_RETURN_AND_NET_REFRESH);
        layoutManager.scrollToPositionWithOffset(1, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initView, so the destroyed fragment stops receiving
        // fetch events.
        EventBus.getDefault().unregister(this);
    }

    public void resetButton(Button button) {
        button.setTextColor(Color.BLACK);
        button.setBackground(null);
    }

    /**
     * Gives the button a pill shape: the corner radius is half the inflated layout height, using
     * integer division. Its color is entry 1 of the current theme, with white text.
     */
    public void highlightButton(Button button) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(button.getLayoutParams().height / 2);
        gradientDrawable.setColor((Integer) ThemeColors.themes[theme][1]);
        button.setTextColor(Color.WHITE);
        button.setBackground(gradientDrawable);
    }

    public void bindButton(Button button) {
        button.setOnClickListener(v -> onFilterClick(button, v));
    }

    /**
     * Builds the filter rows only once: if filterLayout already has children, the method returns,
     * so later pages and filter changes keep the existing rows and the click handlers manage their
     * highlighting. Each row is a horizontal scroller whose LinearLayout is tagged with the option
     * name, with "全部" first and then the options in order.
     */
    public void buildFilters(JSONArray filterListObj) throws JSONException {
        if (filterListObj != null && filterListObj.length() != 0) {
            filterLayout = headerView.findViewById(R.id.filtrate_layout);
            if (filterLayout.getChildCount() != 0) {
                return;
            }
            for (int i = 0; i < filterListObj.length(); i++) {
                JSONObject filterObj = filterListObj.getJSONObject(i);
                JSONArray optionListObj = filterObj.getJSONArray("option_list");
                int selected = Integer.parseInt(filterObj.getString("selected"));
                String optionName = filterObj.getString("option_name");
                // The option named "zone" also feeds the quick-filter cards, which are built
                // before this row is added to filterLayout.
                if (optionName.equals("zone")) {
                    addQuickFilters(optionName, optionListObj);
                }
                HorizontalScrollView hs = new HorizontalScrollView(getContext());
                hs.setHorizontalScrollBarEnabled(false);
                LinearLayout linearLayout = new LinearLayout(getContext());
                linearLayout.setTag(optionName);
                View allBox = LayoutInflater.from(getContext()).inflate(R.layout.item_pages_button, linearLayout, false);
                Button allButton = allBox.findViewById(R.id.tips_button);
                allButton.setText("全部");
                allButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                allButton.setBackgroundColor(Color.parseColor("#00000000"));
                bindButton(allButton);
                linearLayout.addView(allBox);
                // "selected" is an index into option_list, and -1 means no option is chosen, so
                // "全部" is highlighted. The "全部" button is not counted in this index, which is why
                // the loop compares j directly.
                if (selected == -1) {
                    highlightButton(allButton);
                }
                for (int j = 0; j < optionListObj.length(); j++) {
                    String option = optionListObj.getString(j);
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.item_pages_button, linearLayout, false);
                    Button button = view.findViewById(R.id.tips_button);
                    button.setText(option);
                    button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                    button.setBackgroundColor(Color.parseColor(StringDecoder.decode("cF9eWVNVEGBC")));
                    bindButton(button);
                    linearLayout.addView(view);
                    if (j == selected) {
                        highlightButton(button);
                    }
                }
                hs.addView(linearLayout);
                filterLayout.addView(hs);
            }
            headerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Styles one quick-filter card. colorOrder wraps before it is used: with 10 pairs, a card at
     * index 9 uses the last pair and leaves colorOrder at 10, so the next card wraps to pair 0.
     * When colorful mode is off, every card uses theme entries 2 and 1, and the text uses entry 2.
     */
    public void styleCard(View view) {
        if (colorOrder >= colors.length) {
            colorOrder = 0;
        }
        TextView embellish = view.findViewById(R.id.item_more_rapid_screening_embellish);
        int[] colorArray = null;
        int textColor;
        if (!colorful) {
            colorArray = new int[]{(Integer) ThemeColors.themes[theme][2], (Integer) ThemeColors.themes[theme][1]};
            textColor = (Integer) ThemeColors.themes[theme][2];
        } else {
            colorArray = new int[]{Color.parseColor(colors[colorOrder][1]), Color.parseColor(colors[colorOrder][0])};
            textColor = Color.parseColor(colors[colorOrder][1]);
        }
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TR_BL, colorArray);
        embellish.setTextColor(textColor);
        gd.setCornerRadius(15);
        view.setBackground(gd);
        colorOrder++;
    }

    public void bindCard(View view) {
        view.setOnClickListener(v -> onQuickFilterClick(v));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeFailure(WebCodeFailure webCodeFailure) {
        // EventBus delivers every fetch event to all registered instances, so only events whose
        // data is this fragment are handled.
        if (webCodeFailure.getData() != this) {
            return;
        }
        onLoadFailed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeSuccess(WebCodeSuccess sourceEvent) {
        // Events from other instances are ignored. An unknown request code still reaches the lines
        // below, which clear the indicators and busy flags.
        if (sourceEvent.getData() != this) {
            return;
        }
        int requestCode = sourceEvent.getRequestCode();
        switch (requestCode) {
            case 140084:
                handleListData(sourceEvent);
                break;
            case 1193046:
                handleInitialState(sourceEvent);
                break;
        }
        mSwipeLayout.setRefreshing(false);
        mSwipeLayout.setLoading(false);
        loading = false;
        loadingMore = false;
    }

    /**
     * Shows four consecutive options starting at a random index in the range [0, length - 3). For
     * example, with 10 options the start is 0 to 6, and the last card uses an index no higher than
     * 9. Each card has weight 1, so the four cards share the row equally, and its badge shows the
     * option's first character.
     */
    public void addQuickFilters(String name, JSONArray optionListObj) throws JSONException {
        quickFilterLayout.setTag(name);
        int randomNumber = (int) (Math.random() * (optionListObj.length() - 3));
        for (int i = 0; i < 4; i++) {
            String option = optionListObj.getString(randomNumber);
            randomNumber++;
            View view = getLayoutInflater().inflate(R.layout.item_more_rapid_screening, quickFilterLayout, false);
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            TextView tv = view.findViewById(R.id.item_more_rapid_screening_name);
            TextView embellish = view.findViewById(R.id.item_more_rapid_screening_embellish);
            tv.setText(option);
            embellish.setText(option.substring(0, 1));
            view.setTag(getTargetButton(option));
            styleCard(view.findViewById(R.id.item_more_rapid_screening_frame_layout));
            bindCard(view);
            quickFilterLayout.addView(view);
        }
        quickFilterLayout.setVisibility(View.VISIBLE);
    }

    /**
     * On the first call, creates the adapter and does the one-time setup: scroll and touch
     * listeners, full-width spans for headers and footers, and the headers in order (filter rows,
     * quick filters, tips banner), which become positions 0, 1 and 2. Later calls only push the
     * current lists into the existing adapter.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setupAdapter() {
        if (adapter != null) {
            adapter.setData(titles, urls, pictures, infos, dates);
            recyclerView.notifyDataChanged();
        } else {
            adapter = new VideoCardAdapter(getContext(), titles, urls, pictures, infos, dates);
            recyclerView.setAdapter(adapter);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    switch (newState) {
                        case RecyclerView.SCROLL_STATE_IDLE:
                            if (loadingMore == true || loading == true) {
                                return;
                            } else {
                                // Loads more only when scrolling stops with the very last item
                                // visible. For example, with 20 cards, 3 headers and no footer,
                                // the last visible position is 22, which becomes 23 after adding 1
                                // and equals the total, so the next page is requested.
                                int lastVisibleItem = layoutManager.findLastVisibleItemPosition() + 1;
                                if (lastVisibleItem != urls.size() + MoreFragment.this.recyclerView.getHeaderCount()
                                        + MoreFragment.this.recyclerView.getFooterCount()) {
                                    return;
                                }
                                loadMore();
                                mSwipeLayout.setLoading(true);
                            }
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    StringDecoder.decode("HgAcDCIGVDkEBicW");
                    // Hides the filter header unless the user drags to it. A fling or programmatic
                    // scroll that reaches position 0 is pushed back to position 1. If a finger is
                    // down when position 0 is reached, waitToScrollToTop keeps the header
                    // reachable until the user scrolls past position 1.
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                    if (waitToScrollToTop) {
                        if (firstVisibleItemPosition <= 1) {
                            return;
                        } else {
                            waitToScrollToTop = false;
                        }
                    }
                    if (touching) {
                        if (firstVisibleItemPosition == 0) {
                            waitToScrollToTop = true;
                        }
                    } else if (firstVisibleItemPosition == 0) {
                        layoutManager.scrollToPositionWithOffset(1, 0);
                    }
                }
            });

            recyclerView.setOnTouchListener((v, event) ->
                    onTouch(v, event)
            );
            recyclerView.addHeaderView(headerView);
            // 头布局和尾布局占满一整行
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return (recyclerView.isHeader(position) || recyclerView.isFooter(position)) ?
                            layoutManager.getSpanCount() : 1;
                }
            });

            // Starts past the filter header, so the filter rows appear only when the user pulls
            // the list down.
            layoutManager.scrollToPositionWithOffset(1, 0);

            recyclerView.addHeaderView(quickFilterLayout);
            recyclerView.addHeaderView(createAdView());
        }
    }

    public void parseResults(JSONArray fullinfo) throws JSONException {
        for (int i = 0; i < fullinfo.length(); i++) {
            JSONObject obj = fullinfo.getJSONObject(i);
            String picture = obj.getString("v_picurl");
            String picurlPattern = "http.*(http.*)";
            if (picture.matches(picurlPattern)) {
                picture = decodeUrl(picture.substring(picture.lastIndexOf("http")));
            }
            String name = obj.getString("name");
            String url = "https://wapv.sogou.com" + obj.getString("url");
            String type = infoText(obj);
            String date = obj.getString("year");
            // A result is dropped only when its name, year and category all match a shield entry.
            // Each drop raises shieldedCount so the paging offset stays aligned.
            if (shieldData.has(name)) {
                JSONObject info = shieldData.getJSONObject(name);
                if (info.getString("year").equals(date) && info.getString("type").equals(CategoryMapper.toCategory(url))) {
                    shieldedCount++;
                    continue;
                }
            }
            urls.add(url);
            titles.add(name);
            pictures.add(picture);
            infos.add(type);
            dates.add(date);
        }
    }

    /**
     * Marks the fragment busy and requests the shield list under the "shieldManager" key. On
     * success, the first page is fetched only while the list has no child views, so a later
     * success does not reload a list that is already shown. On error, the tips are shown so the
     * user can retry.
     */
    public void loadShield() {
        mSwipeLayout.setRefreshing(true);
        loading = true;
        shieldLoader.requestDataWithCache("shieldManager", true, new JsonObjectCallback() {
            @Override
            public void onError(String error) {
                onLoadFailed();
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                shieldData = jsonObject;
                if (recyclerView.getChildCount() == 0) {
                    webCodeGetter.fetchWithMode(1193046, currentUrl, WebCodeGetter.FetchMode.LOCAL_RETURN_AND_NET_REFRESH);
                }
            }
        });
    }

    /**
     * Registers for fetch events and reads the theme index and colorful flag from the
     * "themeSetting" preferences. It then prepares the headers, which stay hidden until there is
     * content, and sizes the grid to one column per 116 dp of screen width. For example, on a 1080
     * px screen where 116 dp is 348 px, the grid has 3 columns.
     */
    @Override
    protected void initView(View view) {
        EventBus.getDefault().register(this);
        webCodeGetter = new WebCodeGetter(this, getContext());
        shieldLoader = WebCodeLoader.getInstance(getContext());
        preferences = getContext().getSharedPreferences("themeSetting", Context.MODE_PRIVATE);
        theme = preferences.getInt("theme", 0);
        colorful = preferences.getBoolean("colorful", true);
        resetLists();
        ImageLoaderConfiguration config = ImageOptions.createImageLoaderConfig(getContext());
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
        quickFilterLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = DensityUtils.dpToPx(getContext(), 5);
        lp.setMargins(margin, margin, margin, margin);
        quickFilterLayout.setLayoutParams(lp);
        quickFilterLayout.setOrientation(LinearLayout.HORIZONTAL);
        quickFilterLayout.setBackgroundResource(R.drawable.bg_yd_card);
        quickFilterLayout.setVisibility(View.GONE);
        headerView = getLayoutInflater().inflate(R.layout.item_header_filtrate, null);
        headerView.setVisibility(View.GONE);
        recyclerView = view.findViewById(R.id.fragment_main_recyclerview);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        int screenWidth = ScreenSize.getScreenWidth(getActivity());
        int spanCount = screenWidth / DensityUtils.dpToPx(getContext(), 116);
        layoutManager = new GridLayoutManager(getContext(), spanCount);
        recyclerView.setLayoutManager(layoutManager);
        errorTips = view.findViewById(R.id.fragment_more_error_tips);
        errorTips.setOnClickListener(v -> onErrorTipsClick(v));

        mSwipeLayout = view.findViewById(R.id.more_swip_layout);
        mSwipeLayout.setMode(SwipeRefreshLayout.Mode.BOTH);
        mSwipeLayout.setColorSchemeColors((Integer) ThemeColors.themes[theme][2], (Integer) ThemeColors.themes[theme][1], (Integer) ThemeColors.themes[theme][2], (Integer) ThemeColors.themes[theme][1]);
        mSwipeLayout.setOnRefreshListener(() -> onRefresh());
        mSwipeLayout.setOnLoadListener(() -> onLoadMore());
        // Starts true so that the first scroll events after loading do not fight the initial jump
        // to position 1.
        waitToScrollToTop = true;
        colorOrder = new Random().nextInt(colors.length);
    }

    /**
     * Runs after initView. A missing or malformed "adObject" becomes an empty object, so
     * createAdView can still read it with optString. The page fetch waits for loadShield to
     * succeed.
     */
    @Override
    protected void loadData() {
        Bundle bundle = getArguments();
        currentUrl = bundle.getString("url");
        try {
            adObject = new JSONObject(bundle.getString("adObject", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
            adObject = new JSONObject();
        }
        loadShield();
    }
}

/*
 * Runs a search screen that shows web-fetched hot words, live suggestions while typing and a
 * stored search history, and sends submitted queries to two fragments paged in a ViewPager.
 * Network work goes through WebCodeGetter.fetch with request code 0 for hot words and 1 for
 * suggestions, and results come back as EventBus success or failure events that are routed to the
 * parse methods. The fragments announce themselves on the same bus, and a query submitted before
 * both are known waits in pendingQuery. History is kept through SearchDao and rebuilt into views
 * after every change. initViews must run after setContentView and before any fetch, since it
 * registers with the bus and creates the loader.
 */
package so.nice.pro.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.flexbox.FlexboxLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import so.nice.pro.R;
import so.nice.pro.Widget.SwipeView.SwipeRefreshLayout;
import so.nice.pro.Widget.window.WindowHelper;
import so.nice.pro.StringDecoder;
import so.nice.pro.adapter.FragmentListPagerAdapter;
import so.nice.pro.database.SearchDao;
import so.nice.pro.database.SearchHistoryItem;
import so.nice.pro.main.StarSearchFragment;
import so.nice.pro.main.SearchDetailFragment;
import so.nice.pro.util.NetworkUtil;
import so.nice.pro.util.StatusBarUtil;
import so.nice.pro.http.image.ImageOptions;
import so.nice.pro.theme.ThemeColors;
import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;

/**
 * Handles SearchView text changes and submits as its listener; onClick is a plain public method
 * that dispatches on the clicked view's id.
 */
public class SearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private SwipeRefreshLayout swipeLayout;
    private ViewPager viewPager;
    /**
     * Shared by both requests; the request code passed to fetch decides which parse method
     * receives the reply.
     */
    private WebCodeGetter webLoader;
    private ImageLoader imageLoader;
    private SearchView searchView;
    private FlexboxLayout hotWordFlow;
    private SearchDao historyStore;
    private ScrollView indexScroll;
    private LinearLayout indexContainer;
    private LinearLayout historyContainer;

    private SearchDetailFragment sourceFragment;
    private StarSearchFragment sogouFragment;

    /**
     * Filled in step with hotWordUrls, so index i in both lists comes from the same matched link.
     */
    private ArrayList<String> hotWordNames;
    private ArrayList<String> hotWordUrls;
    private ArrayList<SearchHistoryItem> historyItems;
    /**
     * Suggestion words; a row's position in this array is stored as the tag on its input view.
     */
    private String[] hotIndexWords;

    /**
     * Row of ThemeColors.themes; columns 1 and 2 of that row give the accent colors used
     * throughout.
     */
    private int themeIndex;
    /**
     * colorCursor picks the colorPairs entry for the next hot-word background; startColorIndex is
     * its random first value.
     */
    private int startColorIndex, colorCursor;
    private boolean colorful;
    private SharedPreferences themePrefs;

    private String pendingQuery;
    /**
     * hotWordsLoading is true from a hot-word fetch until its success or failure event, and stops
     * pull-to-refresh from starting a second fetch.
     */
    private boolean firstSearchSource, hotWordsLoading;

    /**
     * Ten two-color gradient pairs for hot-word chips when colorful mode is on.
     */
    private String[][] colorPairs;

    static {
        // Decoded at class load; the result is not used
        StringDecoder.decode("AAoPGwANYTMGBiUGGhA=");
    }

    public SearchActivity() {
        colorPairs = new String[][]{{"#3578ff", "#6195ff"},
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
    }

    /**
     * Pull-to-refresh handler. Resetting colorCursor to 0 makes a refresh start at the first color
     * pair, unlike the first load, which starts at the random startColorIndex.
     */
    private void loadHotWords() {
        if (hotWordsLoading) return;
        colorCursor = 0;
        swipeLayout.setRefreshing(true);
        hotWordFlow.removeAllViews();
        hotWordsLoading = true;
        webLoader.fetch(0, "https://waptv.sogou.com/frags/search_hot_word.html");
    }

    /**
     * Has the DialogInterface listener signature so it can be the clear dialog's positive button.
     * Collects the ids of the rows the store returns for 0 to maxId, deletes them in one call,
     * then rebuilds the history views.
     */
    private void clearHistory(DialogInterface dialog, int which) {
        int maxId = historyStore.maxId();
        historyItems = historyStore.listRange(0, maxId);
        Integer[] ids = new Integer[historyItems.size()];
        for (int i = 0; i < historyItems.size(); i++)
            ids[i] = historyItems.get(i).getId();
        historyStore.deleteByIds(ids);
        historyItems = new ArrayList<>();
        refreshHistoryViews();
    }

    /**
     * Posted by refreshIndex, so it runs after the old rows are removed. The array position stored
     * as the tag lets onClick find the word without reading text.
     */
    private void addIndexViews() {
        for (int i = 0; i < hotIndexWords.length; i++) {
            View indexItem = getLayoutInflater().inflate(R.layout.item_search_index, null);
            ((TextView) indexItem.findViewById(R.id.item_search_index_text)).setText(hotIndexWords[i]);
            indexItem.findViewById(R.id.item_search_index_input).setTag(i);
            ((ImageView) indexItem.findViewById(R.id.item_search_index_info)).setImageTintList(ColorStateList.valueOf((int) ThemeColors.themes[themeIndex][2]));
            indexContainer.addView(indexItem);
        }
        // An empty reply splits to a single empty string (e.g. "".split(",") gives [""]), which
        // hides the suggestion area instead of showing one blank row.
        if (hotIndexWords[0].equals(""))
            indexScroll.setVisibility(View.GONE);
    }

    /**
     * Deletes any row with the same text first, so a repeated search ends up as one row with a
     * fresh id of maxId()+1, not a duplicate.
     */
    public void saveHistory(String wordName) {
        Integer id = historyStore.findIdByInfo(wordName);
        if (id != null) {
            historyStore.deleteByIds(new Integer[]{id});
        }
        SearchHistoryItem item = new SearchHistoryItem();
        item.setId(historyStore.maxId() + 1);
        item.setInfo(wordName);
        historyStore.add(item);
    }

    /**
     * Called from both fragment-start events and acts only once both references are set. The page
     * switch to index 1 selects SearchDetailFragment, the second fragment added in initViews, and
     * runs on every such call while firstSearchSource is set.
     */
    public void deliverPendingSearch() {
        if (sourceFragment != null && sogouFragment != null) {
            if (pendingQuery != null) {
                sogouFragment.loadSearch(pendingQuery);
                sourceFragment.loadSearch(pendingQuery);
                pendingQuery = null;
            }
            if (firstSearchSource) {
                viewPager.setCurrentItem(1);
            }
        }
    }

    public void parseHotWords(WebCodeSuccess ev) {
        // Putting adjacent tags on separate lines stops the greedy .* from spanning links, because
        // . does not match a newline; `<a href="a">x</a> <a href="b">y</a>` then yields two
        // matches instead of one.
        String response = ev.getSource().replaceAll("> <", ">\n<");
        Pattern linkPattern = Pattern.compile("href=\".*\">.*</a>", Pattern.CASE_INSENSITIVE);
        // A page with no link at all is treated as a failed fetch and retried once with the
        // alternate host; a linkless alternate page ends the load with no words.
        if (!linkPattern.matcher(response).find() && !ev.getRequestId().startsWith("https://wapv.")) {
            webLoader.fetch(0, "https://wapv.sogou.com/frags/search_hot_word.html");
            return;
        }
        hotWordNames = new ArrayList<>();
        hotWordUrls = new ArrayList<>();
        String linePattern = "href=\"(.*)\">(.*)</a>";
        extractHotWords(response, linePattern);
        addHotWordViews();
        // The hot-word section is only made visible after a page with links has been parsed.
        findViewById(R.id.activity_hot_search_parent).setVisibility(View.VISIBLE);
        swipeLayout.setRefreshing(false);
        hotWordsLoading = false;
    }


    public void parseIndexWords(WebCodeSuccess ev) {
        String response = ev.getSource();
        // Keeps the text from two characters past the first comma up to the first ']'; for
        // x,["a","b"] that is "a","b", which after quote removal splits into a and b.
        response = response.substring(response.indexOf(",") + 2, response.indexOf("]"));
        hotIndexWords = response.replaceAll("\"", "").split(",");
        refreshIndex();
    }


    public void initViews() {
        // Registered first so fragment-start and fetch events reach this activity from the start.
        EventBus.getDefault().register(this);
        webLoader = new WebCodeGetter(this, this);
        themePrefs = getSharedPreferences("themeSetting", MODE_PRIVATE);
        themeIndex = themePrefs.getInt("theme", 0);
        colorful = themePrefs.getBoolean("colorful", true);
        WindowHelper.applyWindowFlags(this);
        WindowHelper.setStatusBarStyle(this, true);
        ((LinearLayout) findViewById(R.id.search_actionbar_container)).setPadding(0, (int) StatusBarUtil.getStatusBarHeight(this), 0, 0);
        historyStore = new SearchDao(this);
        hotWordNames = new ArrayList<>();
        hotWordUrls = new ArrayList<>();
        ImageLoaderConfiguration config = ImageOptions.createImageLoaderConfig(this);
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
        hotWordFlow = findViewById(R.id.hot_search);
        swipeLayout = findViewById(R.id.search_swipe_layout_hot_search);
        searchView = findViewById(R.id.search_word);
        indexScroll = findViewById(R.id.activity_search_scroll_index);
        indexContainer = findViewById(R.id.activity_search_index);
        historyContainer = findViewById(R.id.search_history_search);
        searchView.setOnQueryTextListener(this);
        searchView.setSubmitButtonEnabled(false);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint("\u5f71\u7247\u540d\u3001\u660e\u661f\u3001\u5bfc\u6f14");
        GradientDrawable drawable = new GradientDrawable();
        // A corner radius of half the declared height rounds both ends fully.
        int radius = searchView.getLayoutParams().height / 2;
        drawable.setCornerRadius(radius);
        drawable.setColor(Color.parseColor("#E6E6E6"));
        searchView.setBackground(drawable);
        SearchView.SearchAutoComplete textView = searchView.findViewById(R.id.search_src_text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        View autoView = searchView.findViewById(R.id.search_plate);
        // A transparent plate lets the rounded background drawable show through.
        autoView.setBackgroundColor(Color.parseColor("#00000000"));
        viewPager = findViewById(R.id.search_activity_viewpager);
        // Order matters: index 0 is StarSearchFragment and index 1 is SearchDetailFragment, which
        // deliverPendingSearch switches to.
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new StarSearchFragment());
        fragments.add(new SearchDetailFragment());
        FragmentManager manager = getSupportFragmentManager();
        FragmentListPagerAdapter adapter = new FragmentListPagerAdapter(manager, fragments);
        viewPager.setAdapter(adapter);
        swipeLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
        swipeLayout.setColorSchemeColors((int) ThemeColors.themes[themeIndex][2], (int) ThemeColors.themes[themeIndex][1], (int) ThemeColors.themes[themeIndex][2], (int) ThemeColors.themes[themeIndex][1]);
        swipeLayout.setOnRefreshListener(SearchActivity.this::loadHotWords);
        // Random first color pair, e.g. 7 gives chips the pairs 7, 8, 9, 0, 1 and so on.
        startColorIndex = (int) (Math.random() * colorPairs.length);
        colorCursor = startColorIndex;
        refreshHistoryViews();
        Intent intent = getIntent();
        if (intent.hasExtra("firstSearchSource")) {
            // Changed only when the extra is present, so it otherwise stays false.
            firstSearchSource = intent.getBooleanExtra("firstSearchSource", false);
        }
        if (intent.hasExtra("searchName")) {
            String wordName = intent.getStringExtra("searchName");
            // Submitting here runs onQueryTextSubmit at once, usually before the fragments have
            // started, so the query is parked in pendingQuery.
            searchView.setQuery(wordName, true);
        }
    }


    /**
     * Appends to the current lists, so callers must reset them first; group 1 is the href value
     * and group 2 the link text.
     */
    public void extractHotWords(String response, String linePattern) {
        Pattern p = Pattern.compile(linePattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = p.matcher(response);
        while (matcher.find()) {
            hotWordUrls.add(matcher.group(1));
            hotWordNames.add(matcher.group(2));
        }
    }

    public void showClearDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage("\u786e\u8ba4\u6e05\u7a7a\uff1f");
        dialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                "\u6e05\u7a7a",
                SearchActivity.this::clearHistory
        );

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "\u53d6\u6d88", (_dialog, which) -> { });
        dialog.show();
        // Button colors are set after show() because AlertDialog only creates its buttons when
        // shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor((int) ThemeColors.themes[themeIndex][1]);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor((int) ThemeColors.themes[themeIndex][2]);
    }


    /**
     * The views are rebuilt only when a stored row with that text was found.
     */
    public void removeHistory(String wordName) {
        Integer keyId = historyStore.findIdByInfo(wordName);
        if (keyId != null) {
            historyStore.deleteByIds(new Integer[]{keyId});
            refreshHistoryViews();
        }
    }

    public void onClick(View v) {
        String searchWord;
        switch (v.getId()) {
            case R.id.search_remove_all_history:
                showClearDialog();
                break;
            case R.id.item_search_index_input:
                searchWord = hotIndexWords[(int) v.getTag()];
                // Fills the box without submitting so the suggestion can be edited; tapping the
                // suggestion text instead submits it.
                searchView.setQuery(searchWord, false);
                break;
            case R.id.item_search_index_text:
                searchWord = ((TextView) v).getText().toString();
                searchView.setQuery(searchWord, true);
                break;
            // A history row is handled by swapping v for the row's text view and falling into the
            // hot-word case.
            case R.id.item_history_search:
                // Falls through with the entry's text view
                v = v.findViewById(R.id.item_history_search_info);
            case R.id.item_flow_name:
                searchWord = ((TextView) v).getText().toString();
                searchView.setQuery(searchWord, true);
                break;
            case R.id.search_history_delete:
                removeHistory((String) v.getTag());
                break;
            case R.id.search_go:
                onQueryTextSubmit(searchView.getQuery().toString());
                break;
            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initViews();
        // Starts the same hot-word fetch as loadHotWords but keeps the random colorCursor set in
        // initViews.
        swipeLayout.setRefreshing(true);
        hotWordsLoading = true;
        webLoader.fetch(0, "https://waptv.sogou.com/frags/search_hot_word.html");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeFailure(WebCodeFailure ev) {
        // The bus is shared, so events from other screens' loaders are ignored by checking the
        // data reference.
        if (ev.getData() != this) return;
        if (NetworkUtil.isNetworkConnected(this))
            Toast.makeText(this, "\u6570\u636e\u83b7\u53d6\u5931\u8d25\uff01", Toast.LENGTH_SHORT).show();
        // Only a hot-word failure resets the refresh state; a failed suggestion fetch leaves the
        // screen unchanged.
        switch (ev.getRequestCode()) {
            case 0:
                swipeLayout.setRefreshing(false);
                hotWordsLoading = false;
                break;
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeSuccess(WebCodeSuccess ev) {
        if (ev.getData() != this) return;
        switch (ev.getRequestCode()) {
            case 0:
                parseHotWords(ev);
                break;
            case 1:
                parseIndexWords(ev);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSogouFragmentStart(StarSearchFragment ev) {
        sogouFragment = ev;
        deliverPendingSearch();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSourceFragmentStart(SearchDetailFragment ev) {
        sourceFragment = ev;
        deliverPendingSearch();
    }

    @Override
    public boolean onQueryTextChange(String nextText) {
        // Each non-blank change sends a new suggestion request; whitespace-only text returns false
        // without fetching.
        if (nextText.length() > 0) {
            if (nextText.matches("\\s*")) return false;
            String wordName = URLEncoder.encode(nextText);
            indexScroll.setVisibility(View.VISIBLE);
            webLoader.fetch(1, "http://vs.sugg.sogou.com/sugg/ajaj_json.jsp?type=vc&key=" + wordName);
        } else {
            // Clearing the box goes back to hot words and history and hides results and
            // suggestions.
            swipeLayout.setVisibility(View.VISIBLE);
            indexScroll.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            refreshHistoryViews();
        }
        return true;
    }

    /**
     * Wraps colorCursor before use, so it stays within the ten pairs however many chips are added.
     * With colorful off, the theme's two colors are used at full alpha; otherwise the pair's
     * second color runs to its first at alpha 200 of 255. The cursor advances in both modes.
     */
    public void setItemBackground(View v) {
        GradientDrawable bg;
        int[] colors;
        int alpha;
        if (colorCursor >= colorPairs.length) {
            colorCursor = 0;
        }
        if (!colorful) {
            colors = new int[]{(int) ThemeColors.themes[themeIndex][2], (int) ThemeColors.themes[themeIndex][1]};
            alpha = 255;
        } else {
            colors = new int[]{Color.parseColor(colorPairs[colorCursor][1]), Color.parseColor(colorPairs[colorCursor][0])};
            alpha = 200;
        }
        bg = new GradientDrawable(GradientDrawable.Orientation.TR_BL, colors);
        bg.setCornerRadius(15);
        bg.setAlpha(alpha);
        v.setBackground(bg);
        colorCursor++;
    }

    @Override
    public boolean onQueryTextSubmit(String nextText) {
        // Rejects empty and whitespace-only queries and returns false for them.
        if (!nextText.equals("") && !nextText.matches("\\s*")) {
            // Both fragments get the same query; without both references it is kept for
            // deliverPendingSearch.
            if (sourceFragment != null && sogouFragment != null) {
                sogouFragment.loadSearch(nextText);
                sourceFragment.loadSearch(nextText);
            } else {
                // Delivered once both fragments have started
                pendingQuery = nextText;
            }
            indexScroll.setVisibility(View.GONE);
            swipeLayout.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            // Only submitted queries are saved, not suggestions fetched while typing.
            saveHistory(nextText);
            searchView.clearFocus();
            searchView.setFocusable(false);
            return true;
        }
        return false;
    }


    public void refreshIndex() {
        indexContainer.removeAllViews();
        // Posting defers building the new rows to a later pass of the UI thread, after the
        // removal.
        indexContainer.post(SearchActivity.this::addIndexViews);
    }

    public void refreshHistoryViews() {
        int totalRecords = historyStore.count();
        historyItems = historyStore.listRange(0, totalRecords);
        // The display runs in the reverse of the order the store returns.
        Collections.reverse(historyItems);
        if (historyItems.size() <= 0) {
            findViewById(R.id.search_history_layout).setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.search_history_layout).setVisibility(View.VISIBLE);
        historyContainer.removeAllViews();
        for (int i = 0; i < historyItems.size(); i++) {
            View historyItem = getLayoutInflater().inflate(R.layout.item_search_history, null);
            ((TextView) historyItem.findViewById(R.id.item_history_search_info)).setText(historyItems.get(i).getInfo());
            // The delete button carries the entry text, which removeHistory uses to find the
            // stored row.
            historyItem.findViewById(R.id.search_history_delete).setTag(historyItems.get(i).getInfo());
            historyContainer.addView(historyItem);
        }
    }

    public void addHotWordViews() {
        for (int i = 0; i < hotWordNames.size(); i++) {
            // Inflating with the flexbox as parent but not attached gives the chip that parent's
            // layout params before it is added.
            View wordView = getLayoutInflater().inflate(R.layout.item_flow, hotWordFlow, false);
            TextView textView = wordView.findViewById(R.id.item_flow_name);
            textView.setText(hotWordNames.get(i));
            setItemBackground(textView);
            hotWordFlow.addView(wordView);
        }
    }


}

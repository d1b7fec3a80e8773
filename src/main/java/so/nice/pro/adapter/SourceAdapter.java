/*
 * A RecyclerView adapter lists the sources found for a search; each row shows a poster, a title,
 * four label-and-value lines and a favourite icon. Tapping a row asks the host's loader for that
 * source's episode list and fills the row's grid with one label per episode, after collapsing any
 * other open grid. Tapping an episode label stores the row's series, item and sniff settings in
 * shared fields, resolves a play URL and opens PlayerActivity. Play writes history and refreshes
 * any existing favourite. The adapter registers with EventBus in its constructor. Player events
 * whose page id equals sessionTag then play the next episode or build the player's episode menu,
 * reusing the fields set by the last label click.
 */
package so.nice.pro.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import so.nice.pro.R;
import so.nice.pro.StringDecoder;
import so.nice.pro.Activity.PlayerActivity;
import so.nice.pro.Activity.download.EpisodeItem;
import so.nice.pro.Activity.download.GridItem;
import so.nice.pro.Widget.callback.SiteConfig;
import so.nice.pro.Widget.callback.ResultListener;
import so.nice.pro.Widget.callback.SearchResult;
import so.nice.pro.Widget.callback.ValueListener;
import so.nice.pro.Widget.callback.VideoSearcher;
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
import so.nice.pro.http.image.ImageOptions;
import so.nice.pro.main.SearchDetailFragment;
import so.nice.pro.theme.ThemeColors;
import so.nice.pro.util.DensityUtils;
import so.nice.pro.util.ScreenSize;
import so.nice.pro.util.VideoFileUtil;

/**
 * Also acts as the click listener for both episode labels in rows and menu labels in the player's
 * grid, telling them apart by view id in onClick.
 */
public class SourceAdapter extends RecyclerView.Adapter<SourceAdapter.ItemHolder> implements View.OnClickListener{

    /**
     * Supplies the Context and Activity, and the loader that fetches episode lists, site settings
     * and play URLs.
     */
    final public SearchDetailFragment host;

    /**
     * Every holder ever created, in creation order, so that grids can be collapsed and name
     * colours reset across all rows, not only visible ones.
     */
    private ArrayList<ItemHolder> holders;
    /**
     * Row index into ThemeColors.themes; column 1 of that row is the accent colour used for every
     * highlight here.
     */
    public int themeIndex;
    private EnshrineDao favoriteStore;
    private ArrayList<VideoTask> items;
    private String selectedName, selectedSource, selectedLabel;
    private boolean selectedFavorited;
    /**
     * Grid of the row whose episode label was last clicked; set only in onClick and read by
     * onPlayNextVideo and highlightLabel.
     */
    private GridLayout labelGrid;
    private ImageLoader imageLoader;
    /**
     * currentSeries, currentItem and sniffConfig describe the episode last chosen and are filled
     * together by an episode-label click before any play path reads them.
     */
    public SearchResult currentSeries;
    public VideoTask currentItem;
    public SiteConfig sniffConfig;
    /**
     * Last GridItem accepted by onSetItemMenu; a menu-label click plays through its player.
     */
    private GridItem menuEvent;
    /**
     * Creation time in milliseconds, sent to the player as "from"; events carrying a different
     * value are ignored, so each adapter only reacts to players it launched.
     */
    private String sessionTag = String.valueOf(System.currentTimeMillis());
    private HistoryDao historyStore;
    /**
     * Set while a next-episode request is running so a second one is refused, and cleared by each
     * outcome the play listeners report.
     */
    public boolean busy;

    public SourceAdapter(SearchDetailFragment host, ArrayList<VideoTask> items) {
        this.host = host;
        this.items = items;
        // Registration starts at construction, so the owner must call unregister when done or the
        // bus keeps a reference to this adapter.
        EventBus.getDefault().register(this);
        historyStore = new HistoryDao(host.getContext());
        favoriteStore = new EnshrineDao(host.getContext());
        holders = new ArrayList<>();
        // Falls back to theme 0 when no theme has been saved.
        themeIndex = host.getContext().getSharedPreferences("themeSetting", Context.MODE_PRIVATE).getInt("theme", 0);
        ImageLoaderConfiguration config = ImageOptions.createImageLoaderConfig(host.getContext());
        imageLoader = ImageLoader.getInstance();
        // Initialises the shared ImageLoader singleton with this context's configuration on every
        // construction.
        imageLoader.init(config);
    }

    private void toggleFavorite(ItemHolder holder, View v) {

        // Turning on reads the row position from the icon tag set in onBindViewHolder and stores a
        // new favourite with no episode or URL, which recordFavorite saves as empty strings.
        if (!holder.favorited) {
            holder.favorited = true;
            holder.favoriteIcon.setImageResource(R.drawable.action_bar_enshirned);
            holder.favoriteIcon.setColorFilter((int) ThemeColors.themes[themeIndex][1]);
            int position = (int) v.getTag();
            VideoTask task = items.get(position);
            recordFavorite(true, task.getTitle(), task.getMatchKey(), null, null, task.getPoster(), task.getYear());
        } else {
            holder.favorited = false;
            holder.favoriteIcon.setImageResource(R.drawable.action_bar_enshirne);
            holder.favoriteIcon.setColorFilter(null);
            // Turning off deletes by the displayed title only, so a stored favourite with that
            // name is removed whatever source it came from.
            favoriteStore.deleteByName(holder.nameText.getText().toString());
        }

    }

    private void toggleEpisodeList(ItemHolder holder, VideoTask item, int position, View v) {

        // Only one grid is open at a time: tapping an open row closes it, and tapping a closed row
        // first closes every other open row.
        if (holder.episodesExpanded) {
            holder.episodeGrid.removeAllViews();
            holder.episodeGrid.setVisibility(View.GONE);
            holder.episodesExpanded = false;
        } else {
            for (ItemHolder h : holders) {
                if (h.episodesExpanded) {
                    h.episodeGrid.removeAllViews();
                    h.episodeGrid.setVisibility(View.GONE);
                    h.episodesExpanded = false;
                }
            }

            Toast.makeText(host.getContext(), "获取选集", Toast.LENGTH_SHORT).show();
            // The episode list arrives asynchronously; the grid is cleared again before filling so
            // a repeated result does not add labels twice.
            host.getLoader().startSearch(item, new ResultListener() {
                @Override
                public void onError(Exception e) {
                    Toast.makeText(host.getContext(), "选集获取失败！", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResult(SearchResult series) {
                    // position is the adapter position captured at click time; the grid filled is
                    // that of the clicked holder.
                    holder.episodeGrid.removeAllViews();
                    showEpisodes(series, holder, position);
                }

                @Override
                public void onFinish() {
                    Toast.makeText(host.getContext(), "选集为空！", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    // 冒号及其之前的部分使用主题色
    public SpannableString styledTitle(String content) {
        // With no full-width colon the index is -1 and the span covers 0 to 0, so nothing is
        // coloured; for "年份：2020" the colon is at 2 and characters 0 to 2 take the accent colour.
        SpannableString ss = new SpannableString(content);
        int colonIndex = content.indexOf("：");
        ss.setSpan(
                new ForegroundColorSpan(
                        (int)
                                ThemeColors
                                        .themes[themeIndex][1]),
                0,
                colonIndex + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        return ss;
    }

    public int getSniffWaitTime() {
        // sniffConfig is null until an episode label has been clicked, so this is only meaningful
        // after that.
        return sniffConfig.getFetchOption();
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {

        VideoTask item = items.get(position);

        imageLoader.displayImage(
                item.getPoster(),
                holder.cover,
                ImageOptions.getRoundedStyleOptions(
                        ImageOptions.LoadingStyle.VERTICAL,
                        5
                )
        );

        holder.nameText.setText(item.getTitle());

        // Each info line is formatted by setInfoText, which also replaces an empty or "null"
        // value.
        setInfoText("来源", item.getMatchKey(), holder.sourceInfoA);
        setInfoText("类型", item.getGenre(), holder.sourceInfoB);
        setInfoText("年份", item.getYear(), holder.sourceInfoC);
        setInfoText("状态", item.getDescription(), holder.sourceInfoD);

        // The position stored here is what toggleFavorite reads to find the item, since the icon
        // listener itself gets only the view.
        holder.favoriteIcon.setTag(position);

        // The filled favourite icon appears only when both the name and source match the stored
        // selection and selectedFavorited is set. Name colouring below ignores the flag.
        if (item.getTitle().equals(selectedName)
                && item.getMatchKey().equals(selectedSource)
                && selectedFavorited) {

            holder.favoriteIcon.setImageResource(
                    R.drawable.action_bar_enshirned
            );

            holder.favoriteIcon.setColorFilter(
                    (int)
                            ThemeColors
                                    .themes[themeIndex][1]
            );

            holder.favorited = true;

        } else {

            holder.favoriteIcon.setImageResource(
                    R.drawable.action_bar_enshirne
            );

            holder.favoriteIcon.setColorFilter(null);

            holder.favorited = false;
        }

        // Listeners are replaced on every bind so they capture the holder and position of the
        // current binding, not of an earlier reuse.
        holder.favoriteIcon.setOnClickListener(v ->
                toggleFavorite(holder, v));

        holder.itemView.setOnClickListener(v ->
                toggleEpisodeList(holder, item, position, v));

        // TextUtils.equals accepts null on both sides, so before any selection is set no row is
        // coloured.
        if (TextUtils.equals(selectedName, item.getTitle())
                && TextUtils.equals(selectedSource, item.getMatchKey())) {

            holder.nameText.setTextColor(
                    (int)
                            ThemeColors
                                    .themes[themeIndex][1]
            );

            // showEpisodes reads this flag to decide whether to accent the selected episode label
            // inside this row.
            holder.isSelected = true;

        } else {

            holder.nameText.setTextColor(
                    Color.BLACK
            );
        }
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_search_source, parent, false);

        ItemHolder holder = new ItemHolder(view);

        // Holders are appended in creation order; a holder is rebound to other positions, so the
        // list is not indexed by position.
        holders.add(holder);

        return holder;
    }

    public void unregister(){
        // Must be called by the owner when the adapter is discarded to balance the registration in
        // the constructor.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Fills the grid of the holder with one label per key of series.getParams(), in the map's
     * iteration order. Each label carries the item's index and its holder; the series is stored
     * as the grid's tag, and onClick reads it back from there.
     */
    public void showEpisodes(SearchResult series, ItemHolder holder, int index) {

        // The grid is shown before it is filled; labels are added in the iteration order of the
        // map returned by getParams.
        holder.episodeGrid.setVisibility(View.VISIBLE);
        Map<String, String> params = series.getParams();

        for (Map.Entry<String, String> entry : params.entrySet()) {

            View labelView = LayoutInflater.from(host.getContext()).inflate(R.layout.item_video_label, holder.episodeGrid, false);

            ViewGroup.LayoutParams layoutParams = labelView.getLayoutParams();
            // Each label is one column wide: with a 1080-pixel screen and 4 columns every label is
            // 270 pixels.
            layoutParams.width = ScreenSize.getScreenWidth(host.getContext()) / holder.episodeGrid.getColumnCount();
            labelView.setLayoutParams(layoutParams);

            TextView label = labelView.findViewById(R.id.item_label);
            label.setText(entry.getKey());
            // The plain tag holds the item index that onClick uses with items.get, and the keyed
            // tag holds the holder whose grid and name must be updated on click.
            label.setTag(index);
            label.setTag(R.id.item_search_source_grid, holder);
            label.setOnClickListener(this);

            // A label is accented only in the row marked selected, and only if its text equals the
            // stored selected label.
            if (holder.isSelected && entry.getKey().equals(selectedLabel)) {
                label.setTextColor(
                        (int)
                                ThemeColors
                                        .themes[themeIndex][1]);
            }

            holder.episodeGrid.addView(labelView);
        }

        // The series is kept on the grid so a later label click can recover exactly the list that
        // produced its labels.
        holder.episodeGrid.setTag(series);

        holder.episodesExpanded = true;
    }

    // 设置“标签：值”形式的信息文本，值为空时显示未知
    public void setInfoText(String label, String value, TextView textView) {

        // A value that is null, empty or the text "null" shows as unknown; otherwise "年份" with
        // "2020" becomes "年份：2020", then styled so the label part is accented.
        String text;

        if (TextUtils.isEmpty(value) || value.equals("null")) {
            text = label + "：未知";
        } else {
            text = label + "：" + value;
        }

        textView.setText(styledTitle(text));
    }

    /**
     * selectedFavorited controls only the favourite icon in onBindViewHolder; name and label
     * highlighting depend on name, source and label alone.
     */
    public void setSelection(String name, String source, String label, boolean favorited){
        // Takes effect on the next bind; callers must refresh the list to see it.
        selectedName = name;
        selectedSource = source;
        selectedLabel = label;
        selectedFavorited = favorited;
    }

    public void play(VideoTask data, String item, String playUrl, Object headers){
        // History is always written, while recordFavorite with needRecord false only refreshes a
        // favourite that already exists for this title.
        recordHistory(data.getTitle(), data.getMatchKey(), item, null, data.getPoster(), data.getYear());
        recordFavorite(false, data.getTitle(), data.getMatchKey(), item, null, data.getPoster(), data.getYear());
        Intent intent = new Intent(host.getContext(), PlayerActivity.class);
        intent.putExtra("name", data.getTitle());
        intent.putExtra("item", item);
        intent.putExtra("url", playUrl);
        intent.putExtra("source", data.getMatchKey());
        intent.putExtra("actionbarIsWhite",false);
        // The player sends this value back in its events, which is how onPlayNextVideo and
        // onSetItemMenu recognise it.
        intent.putExtra("from", sessionTag);
        intent.putExtra("sniffTargetRegex", sniffConfig.getTargetRegex());
        intent.putExtra("sniffTargetExtensions", sniffConfig.getTargetExtensions());
        intent.putExtra("sniffExcludeRegex", sniffConfig.getExcludeRegex());
        // True only when the site's source type is exactly "WebPage".
        intent.putExtra("sniffJustUseCustomHeader", sniffConfig.getSourceType().equals("WebPage"));
        intent.putExtra("playType", resolvePlayType(playUrl, headers));
        HashMap<String,String> headersMap = VideoSearcher.buildHeaders(currentSeries, headers);
        // The header extra is added only when buildHeaders returns a map, sent as a JSON object
        // string.
        if(headersMap != null) intent.putExtra("header", new JSONObject(headersMap).toString());
        host.getContext().startActivity(intent);
        // The transition is applied after startActivity so it affects the launch just made.
        host.getActivity().overridePendingTransition(
                R.anim.entry,
                R.anim.exit);
    }

    public void recordFavorite(boolean needRecord, String name, String source, String item, String playUrl, String src, String year) {
        // An existing favourite with this name is deleted and written again with a new id of maxId
        // plus one, which moves it above older entries; with needRecord false and no existing
        // entry nothing is stored.
        Integer existingId = favoriteStore.findIdByName(name);
        boolean exists = existingId != null;

        if (exists) {
            // 删除旧收藏
            favoriteStore.deleteByIds(new Integer[]{existingId});
        } else if (!needRecord) {
            // 不允许新增收藏记录
            return;
        }

        //收藏保存这条记录
        EnshrineItem enshrineData = new EnshrineItem();
        // Href and header are always stored empty, and null year, poster, item or URL become empty
        // strings.
        enshrineData.setId(favoriteStore.maxId() + 1);
        enshrineData.setName(name);
        enshrineData.setHref("");
        enshrineData.setYear(year == null ? "" : year);
        enshrineData.setSrc(src == null ? "" : src);
        enshrineData.setSource(source);
        enshrineData.setItem(item == null ? "" : item);
        enshrineData.setPlayUrl(playUrl == null ? "" : playUrl);
        enshrineData.setHeader("");
        favoriteStore.add(enshrineData);
    }

    public void recordHistory(String name, String source, String item, String playUrl, String src, String year){
        // Any earlier history entry with the same name is removed first, so each title keeps a
        // single entry that is rewritten with the newest id.
        Integer existingDataId = historyStore.findIdByName(name);
        boolean alreadyExists =  (existingDataId != null);

        if (alreadyExists) {
            historyStore.deleteByIds(new Integer[]{existingDataId});
        }

        HistoryItem historyData = new HistoryItem();
        historyData.setId(historyStore.maxId()+1);
        historyData.setName(name);
        historyData.setHref("");
        historyData.setYear(year == null ? "" : year);
        historyData.setSrc(src == null ? "" : src);
        historyData.setSource(source);
        // Unlike the other optional fields, the episode is stored as given, including null.
        historyData.setItem(item);
        historyData.setPlayUrl(playUrl == null ? "" : playUrl);
        historyData.setHeader("");
        historyStore.add(historyData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayNextVideo(EpisodeItem event) {
        // Runs on the main thread, and only for events whose page id equals this adapter's
        // sessionTag.
        if(event.getFrom().equals(sessionTag)) {
            // While busy, a second request only shows a toast; the first request's play callbacks
            // clear the flag.
            if (busy) {
                Toast.makeText(host.getContext(), "任务未完成，请稍后重试！", Toast.LENGTH_SHORT).show();
            } else {
                busy = true;
                int index = 0;
                View btn = null;
                View neighbour = null;
                // btn stays null if no label text matches event.getItem(), as when the grid was
                // collapsed; there is then no next episode to find.
                int count = labelGrid.getChildCount();
                // Every label is greyed and the one whose text equals the playing episode is
                // remembered with its index.
                for (int i = 0; i < count; i++) {
                    View v = labelGrid.getChildAt(i);
                    TextView tv = v.findViewById(R.id.item_label);
                    tv.setTextColor(Color.parseColor("#6C6C6C"));
                    if (tv.getText().toString().equals(event.getItem())) {
                        btn = v;
                        index = i;
                    }
                }
                if (btn == null) {
                    Toast.makeText(host.getContext(), "没有下一集了！", Toast.LENGTH_SHORT).show();
                    busy = false;
                    return;
                }

                // The current label is compared with its two neighbours and the larger wins; for
                // labels "2","3","4" playing "3", the previous neighbour "2" loses to "3" and then
                // "4" beats "3", so "4" plays, and the grid order can run either way.
                if ((index - 1) >= 0) {
                    neighbour = labelGrid.getChildAt(index - 1);
                    btn = pickLargerLabel(neighbour, btn);
                }
                if ((index + 1) < count) {
                    neighbour = labelGrid.getChildAt(index + 1);
                    btn = pickLargerLabel(neighbour, btn);
                }

                TextView textView = btn.findViewById(R.id.item_label);

                // If the current label beat both neighbours it is the highest episode, so there is
                // no next one and busy is cleared.
                if (textView.getText().toString().equals(event.getItem())) {
                    Toast.makeText(host.getContext(), "没有下一集了！", Toast.LENGTH_SHORT).show();
                    busy = false;
                    return;
                }
                textView.setTextColor((int) ThemeColors.themes[themeIndex][1]);
                String item = textView.getText().toString();
                // The label text is the key into the series' params map, whose value is passed on
                // as the episode URL to resolve.
                String playUrl = currentSeries.getParams().get(item);
                resolveAndPlay(item, playUrl, event.getPlayer());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetItemMenu(GridItem event) {
        // The GridItem's page id must match sessionTag. The event is kept so menu-label clicks can
        // later reach its player.
        if(event.getFrom().equals(sessionTag)){
            menuEvent = event;
            GridLayout menuGrid = event.getGrid();
            // Builds one menu label per episode in the params map's iteration order, with the
            // stored selected label tinted in the accent colour and the rest grey.
            Map<String, String> params = currentSeries.getParams();

            for (Map.Entry<String, String> item : params.entrySet()) {
                String key = item.getKey();

                LayoutInflater inflater = LayoutInflater.from(host.getContext());
                View labelView = inflater.inflate(R.layout.item_menu_label, menuGrid, false);
                TextView menuLabel = labelView.findViewById(R.id.item_menu_label);
                menuLabel.setText(key);
                // Menu labels carry no tags; onClick finds their episode by text alone.
                menuLabel.setOnClickListener(this);
                menuLabel.setBackgroundTintList(ColorStateList.valueOf(key.equals(selectedLabel)?(int) ThemeColors.themes[themeIndex][1]: Color.GRAY));
                menuGrid.addView(labelView);

            }
        }
    }

    @Override
    public int getItemCount(){
        return items.size();
    }

    /**
     * Views of one source row plus per-row flags: favourited mirrors the icon, isSelected marks
     * the row of the stored selection, and episodesExpanded records whether the grid is filled and
     * shown.
     */
    class ItemHolder extends RecyclerView.ViewHolder {
        public ImageView cover;
        public TextView nameText;
        public TextView sourceInfoA;
        public TextView sourceInfoB;
        public TextView sourceInfoC;
        public TextView sourceInfoD;

        public GridLayout episodeGrid;
        public ImageView favoriteIcon;
        public boolean favorited;
        public boolean isSelected;
        public boolean episodesExpanded;

        public ItemHolder(View v) {
            super(v);

            this.cover = v.findViewById(R.id.item_search_source_src);
            this.nameText = v.findViewById(R.id.item_search_source_name);

            this.sourceInfoA = v.findViewById(R.id.item_search_source_info_a);
            this.sourceInfoB = v.findViewById(R.id.item_search_source_info_b);
            this.sourceInfoC = v.findViewById(R.id.item_search_source_info_c);
            this.sourceInfoD = v.findViewById(R.id.item_search_source_info_d);

            this.episodeGrid = v.findViewById(R.id.item_search_source_grid);
            this.favoriteIcon = v.findViewById(R.id.item_search_source_enshirne);

            // Columns are as many 88 dp cells as fit across the screen: a 1080-pixel screen at 3
            // pixels per dp gives 1080 / 264 = 4 columns.
            episodeGrid.setColumnCount(ScreenSize.getScreenWidth(host.getContext()) / DensityUtils.dpToPx(host.getContext(), 88.0f));
        }
    }

    @Override
    public void onClick(View v) {

        // Row episode labels and player menu labels share this listener and are told apart by
        // their view id.
        switch (v.getId()) {
            case R.id.item_label:

                TextView btn = (TextView) v;

                int index = (int) btn.getTag();

                ItemHolder holder = (ItemHolder) btn.getTag(R.id.item_search_source_grid);

                // Remembering this grid lets the next-episode and highlight code work on the row
                // the user last played from.
                labelGrid = holder.episodeGrid;

                // All row names go black and only the clicked row takes the accent colour, so one
                // row at a time shows as current.
                for (int i = 0; i < holders.size(); i++) {
                    holders.get(i).nameText.setTextColor(Color.BLACK);
                }

                holder.nameText.setTextColor(
                        (int)
                                ThemeColors
                                        .themes[themeIndex][1]);

                currentSeries = (SearchResult) holder.episodeGrid.getTag();
                currentItem = items.get(index);
                // Sniff settings are looked up by the series' match key and are needed by play and
                // by the sniffing path.
                sniffConfig = host.getLoader().findSite(currentSeries.getMatchKey());

                final String episode = btn.getText().toString();

                highlightLabel(episode);

                // The params value for the clicked episode is resolved asynchronously; on success
                // play opens the player, and on error only a toast is shown.
                host.getLoader().resolvePlayUrl(currentItem, currentSeries, currentSeries.getParams().get(episode), new ValueListener() {
                    @Override
                    public void onValue(String playUrl, Object headers) {
                        play(currentItem, episode, playUrl, headers);
                    }

                    @Override
                    public void onError(Exception e) {
                        Toast.makeText(host.getContext(), "获取失败！", Toast.LENGTH_SHORT).show();
                    }
                });

                break;

            case R.id.item_menu_label:

                btn = (TextView) v;
                String label = btn.getText().toString();
                // Plays through the player of the last accepted GridItem, using the label text to
                // look up the episode URL in currentSeries, then mirrors the choice in the row's
                // grid.
                resolveAndPlay(label, currentSeries.getParams().get(label), menuEvent.getPlayer());
                highlightLabel(label);
                break;
        }
    }

    /**
     * Only the label whose text equals episode gets the theme colour; all others return to grey.
     */
    public void highlightLabel(String episode) {

        // Works on labelGrid, so a label must have been clicked first; each child is expected to
        // contain an item_label view.
        for (int i = 0; i < labelGrid.getChildCount(); i++) {

            View v = labelGrid.getChildAt(i);

            TextView tv = v.findViewById(R.id.item_label);

            tv.setTextColor(
                    tv.getText().toString().equals(episode)
                            ? (int)
                            ThemeColors
                                    .themes[themeIndex][1]
                            : Color.parseColor("#6C6C6C")
            );

        }

    }

    public void clearEpisodeViews(){
        // Collapses every open row grid, the same steps toggleEpisodeList applies before opening a
        // new one.
        for (ItemHolder h : holders) {
            if (h.episodesExpanded) {
                h.episodeGrid.removeAllViews();
                h.episodeGrid.setVisibility(View.GONE);
                h.episodesExpanded = false;
            }
        }
    }

    public View pickLargerLabel(
            View v1,
            View v2) {

        TextView tv1 = v1.findViewById(R.id.item_label);

        TextView tv2 = v2.findViewById(R.id.item_label);

        String s1 = tv1.getText().toString();
        String s2 = tv2.getText().toString();

        // Labels that both parse as integers compare by value, and a tie returns v2.
        try {

            int n1 = Integer.parseInt(s1);
            int n2 = Integer.parseInt(s2);

            return n1 > n2
                    ? v1
                    : v2;

        } catch (NumberFormatException e) {

            // Otherwise v2 wins only if it sorts after v1 and is at least as long: "ep1" against
            // "ep2" gives v2, while "ep9" against "ep10" gives v1 because '9' sorts after '1'.
            if (s1.compareTo(s2) < 0 && s2.length() >= s1.length()) {
                return v2;
            }

            return v1;
        }
    }


    public String resolvePlayType(String playUrl, Object headers) {
        // A String header of "m3u8" or "hls", or of "mp4", decides the type directly, whatever the
        // URL; any other header falls through to the series.
        if(headers instanceof String){
            String header = (String)headers;
            if (header.equals("m3u8") || header.equals("hls")) {
                return StringDecoder.decode("PlwbUQ==");
            }
            else if (header.equals("mp4")) {
                return "mp4";
            }
        }

        String type = currentSeries.getPlayType();

        // Only the value "undetermined" triggers detection from the URL, and if detection returns
        // null "undetermined" itself is returned.
        if (type.equals("undetermined")) {
            String detected = VideoTypeGetter.getTypeTag(playUrl);
            if (detected != null) {
                return detected;
            }
        }

        return type;
    }

    public void resolveAndPlay(String name,String url,PlayerActivity player){
        // A downloaded copy is preferred: if a local file exists for this title, source and
        // episode, it plays from disk without resolving anything.
        String filePath = VideoFileUtil.findLocalFile(host.getContext(), currentItem.getTitle(), currentSeries.getMatchKey(), name);

        if(filePath != null){
            // The type passed is the file extension including the dot, so "/x/ep1.mp4" gives
            // ".mp4".
            player.setPlayInfo(name, filePath, filePath, null, filePath.substring(filePath.lastIndexOf(".")));
            recordHistory(currentItem.getTitle(), currentItem.getMatchKey(), name, null, currentItem.getPoster(), currentItem.getYear());
            recordFavorite(false, currentItem.getTitle(), currentItem.getMatchKey(), name, null, currentItem.getPoster(), currentItem.getYear());
            busy = false;
            return;
        }

        // Without a local file the episode URL is resolved; every outcome the listeners report
        // clears busy.
        host.getLoader().resolvePlayUrl(currentItem, currentSeries, url, new ValueListener() {
            @Override
            public void onValue(String playUrl, Object headers) {
                String text = "视频获取中！";
                // Series whose play type is "unknown" need the real stream found by sniffing the
                // resolved page in a VideoSniffer given a new, unattached LinearLayout.
                if (currentSeries.getPlayType().equals("unknown")) {
                    text = "视频嗅探中！";
                    VideoSniffer sniffer = new VideoSniffer(
                            host.getActivity(),host.getContext(), new LinearLayout(host.getContext()), themeIndex);
                    sniffer.setListener(new SnifferListener() {
                        @Override
                        public void onSniffStart() {

                        }

                        @Override
                        public void onSniffed(SniffedVideo result) {
                            // On success the sniffed name, source, episode and stream URL are
                            // recorded, the player gets the sniffed headers as JSON, and the
                            // sniffer is destroyed.
                            recordHistory(result.getName(), result.getSource(), result.getItem(), result.getPlayUrl(), currentItem.getPoster(), currentItem.getYear());
                            recordFavorite(false, result.getName(), result.getSource(), result.getItem(), result.getPlayUrl(), currentItem.getPoster(), currentItem.getYear());
                            player.setPlayInfo(result.getItem(), result.getPageUrl(), result.getPlayUrl(), new JSONObject(result.getHeaders()).toString(), resolvePlayType(result.getPlayUrl(), headers));
                            sniffer.destroy();
                            busy = false;
                        }

                        @Override
                        public void onSniffFailed(String error) {
                            sniffer.destroy();
                            busy = false;
                            Toast.makeText(host.getContext(), error, Toast.LENGTH_SHORT).show();
                        }
                    });
                    // The task carries the site's sniff rules and wait time, so sniffConfig must
                    // already be set by an episode-label click.
                    sniffer.addTask(
                            new MediaInfo(
                                    sniffConfig.getSourceType().equals("WebPage"),
                                    currentItem.getTitle(),
                                    currentSeries.getMatchKey(),
                                    name,
                                    playUrl,
                                    sniffConfig.getTargetRegex(),
                                    sniffConfig.getTargetExtensions(),
                                    sniffConfig.getExcludeRegex(),
                                    getSniffWaitTime()
                            )
                    );
                } else {
                    HashMap<String,String> headersMap = VideoSearcher.buildHeaders(currentSeries, headers);
                    String headerStr = null;
                    if(headersMap != null) headerStr = new JSONObject(headersMap).toString();
                    // This branch records currentSeries.getMatchKey() as the source, whereas the
                    // local-file path records currentItem.getMatchKey().
                    recordHistory(currentItem.getTitle(), currentSeries.getMatchKey(), name, playUrl, currentItem.getPoster(), currentItem.getYear());
                    recordFavorite(false, currentItem.getTitle(), currentSeries.getMatchKey(), name, playUrl, currentItem.getPoster(), currentItem.getYear());
                    // The player receives the unresolved episode URL as page URL and the resolved
                    // one as play URL.
                    player.setPlayInfo(name, url, playUrl, headerStr, resolvePlayType(playUrl, headers));
                    busy = false;
                }
                // The toast appears as soon as work is dispatched; in the sniffing case the result
                // arrives later through the listener.
                Toast.makeText(host.getContext(), text, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Exception e) {

                // A failed resolve leaves the player unchanged and only clears busy so the user
                // can retry.
                Toast.makeText(host.getContext(), "获取失败，请重试！", Toast.LENGTH_SHORT).show();

                busy = false;

            }
        });
    }
}

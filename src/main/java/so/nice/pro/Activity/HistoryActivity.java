/*
 * Shows the stored watch history as a newest-first list and lets the user reopen, replay or delete
 * entries. onCreate builds the views and the DAO, then loadHistory reads every record, reverses it
 * and hands it to HistoryAdapter, which binds each row and wires its click, long-click and check
 * listeners back into this activity. Edit mode, the select-all flag and the checkedPositions map
 * are shared by the adapter, the select-all button and the delete paths. Every delete ends with
 * loadHistory, so rows and positions are rebuilt from the database.
 */
package so.nice.pro.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import so.nice.pro.R;
import so.nice.pro.Widget.SwipeView.SwipeRefreshLayout;
import so.nice.pro.Widget.window.WindowHelper;
import so.nice.pro.database.HistoryDao;
import so.nice.pro.database.HistoryItem;
import so.nice.pro.http.image.ImageOptions;
import so.nice.pro.theme.ThemeColors;
import so.nice.pro.util.StatusBarUtil;

public class HistoryActivity extends Activity implements View.OnClickListener {
    /**
     * Read once in initViews; themeIndex picks the row of ThemeColors.themes that every color in
     * this screen comes from.
     */
    private SharedPreferences themePrefs;
    private int themeIndex;
    private SwipeRefreshLayout swipeRefresh;
    private Button checkAllButton;
    /**
     * editMode controls whether row checkboxes are shown; allChecked decides whether the
     * select-all button checks or clears everything on its next tap.
     */
    private boolean editMode, allChecked;
    private ListView listView;
    private BaseAdapter adapter;
    private ImageLoader imageLoader;
    private HistoryDao historyDao;
    /**
     * Maps a list position to the record id at that position; deletion uses only the ids, while
     * the adapter uses the keys to restore checkbox state.
     */
    private HashMap<Integer, Integer> checkedPositions;
    /**
     * Held in reverse database order, so position 0 is the newest record; all positions used for
     * tags and selection index into this list.
     */
    private ArrayList<HistoryItem> items;

    private void refreshList() {
        loadHistory();
        // Called from the pull-to-refresh listener; stopping the spinner here keeps it from
        // spinning forever once the reload finishes.
        swipeRefresh.setRefreshing(false);
    }

    private void playAfterGuide(View v, DialogInterface dialog, int which) {
        playItem((int) v.getTag());
    }
    /**
     * Handler for the "don't remind again" button: storing false under this key makes onClick skip
     * the notice and play directly next time.
     */
    private void dismissGuideAndPlay(View v, DialogInterface dialog, int which) {
        SharedPreferences.Editor sharedPreferencesEditor = getSharedPreferences("dialog", Context.MODE_PRIVATE).edit();
        sharedPreferencesEditor.putBoolean("quicklyBackToSeeGuide", false);
        sharedPreferencesEditor.apply();
        playItem((int) v.getTag());
    }
    /**
     * Keeps checkedPositions and the select-all button in step with a single checkbox. Example:
     * with 3 items and positions 0 and 1 checked, checking 2 makes the map size 3, so the button
     * switches to "select none" and allChecked becomes true.
     */
    private void onItemCheckChanged(int position, HistoryItem item, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            checkedPositions.put(position, item.getId());
        } else {
            checkedPositions.remove(position);
        }
        boolean allChecked;
        if (checkedPositions.size() == items.size()) {
            checkAllButton.setText("全不选");
            allChecked = true;
        } else {
            checkAllButton.setText("全选");
            allChecked = false;
        }
        this.allChecked = allChecked;
    }
    /**
     * When any row is selected, or this row's box is checked (its position is then already in the
     * map), every selected record is deleted and edit mode ends; otherwise only this item's record
     * is removed. Returning false reports the long click as not consumed.
     */
    private boolean showDeleteDialog(CheckBox checkBox, HistoryItem item, View view) {
        AlertDialog dialog = new AlertDialog.Builder(HistoryActivity.this).create();
        dialog.setMessage("确认删除？");
        dialog.setButton( AlertDialog.BUTTON_POSITIVE, "删除", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (checkedPositions.size() > 0 || checkBox.isChecked()) {
                    deleteSelected();
                } else {
                    deleteItems(new Integer[]{item.getId()});
                }
                loadHistory();
            }
        });
        dialog.setButton( AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
        // getButton only returns the buttons after show(), so the theme colors must be applied
        // after it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor((int)ThemeColors.themes[themeIndex][1]);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor((int)ThemeColors.themes[themeIndex][2]);
        return false;
    }

    /**
     * An empty href sends the name to SearchActivity as a new search; otherwise the details page
     * opens with request code 69905.
     */
    public void openHistoryItem(int position) {
        HistoryItem item = items.get(position);
        String href = item.getHref();
        if (href.isEmpty()) {
            Intent intent = new Intent(HistoryActivity.this, SearchActivity.class);
            intent.putExtra("searchName", item.getName());
            intent.putExtra("firstSearchSource", true);
            startActivity(intent);
        } else {
            Intent intent = new Intent(HistoryActivity.this, PresentationActivity.class);
            intent.putExtra("url", href);
            intent.putExtra("title", item.getName());
            intent.putExtra("src", item.getSrc());
            intent.putExtra("year", item.getYear());
            startActivityForResult(intent, 69905);
        }
    }
    /**
     * Must run before loadHistory: it reads the theme index used for all colors and creates
     * historyDao, the image loader, the selection map and the list views that loading and binding
     * rely on.
     */
    public void initViews() {
        themePrefs = getSharedPreferences("themeSetting", MODE_PRIVATE);
        themeIndex = themePrefs.getInt("theme", 0);
        checkAllButton = findViewById(R.id.store_all_check);
        Drawable checkBoxDrawable = checkAllButton.getBackground();
        checkBoxDrawable.setTintList(ColorStateList.valueOf((int)ThemeColors.themes[themeIndex][1]));
        checkAllButton.setBackground(checkBoxDrawable);
        WindowHelper.applyWindowFlags(HistoryActivity.this);
        WindowHelper.setStatusBarStyle(HistoryActivity.this, true);
        LinearLayout actionBarContainer = findViewById(R.id.store_actionbar_container);
        actionBarContainer.setPadding(0, (int) StatusBarUtil.getStatusBarHeight(HistoryActivity.this), 0, 0);
        ((TextView)actionBarContainer.findViewById(R.id.store_actionbar_name)).setText("历史记录");
        historyDao = new HistoryDao(this);
        ImageLoaderConfiguration configuration = ImageOptions.createImageLoaderConfig(this);
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(configuration);
        checkedPositions = new HashMap<>();
        listView = findViewById(R.id.store_listview);
        swipeRefresh = findViewById(R.id.store_swipe);
        swipeRefresh.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
        // The two theme colors alternate to form the refresh spinner's color cycle.
        swipeRefresh.setColorSchemeColors(
                (int) ThemeColors.themes[themeIndex][2],
                (int) ThemeColors.themes[themeIndex][1],
                (int) ThemeColors.themes[themeIndex][2],
                (int) ThemeColors.themes[themeIndex][1]
        );
        swipeRefresh.setOnRefreshListener(() -> {
            refreshList();
        });
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.item_data_href:
                // Row and poster views carry their list position as a tag, set in getView, which
                // is turned back into an item here.
                openHistoryItem((int) v.getTag());
                break;
            case R.id.item_data_src:
                // The quick-review notice is shown until the user picks "don't remind again"; the
                // key defaults to true, so a fresh install always sees it first. Either dialog
                // button then plays the item.
                SharedPreferences sharedPreferences = getSharedPreferences("dialog", Context.MODE_PRIVATE);
                boolean remindUser = sharedPreferences.getBoolean("quicklyBackToSeeGuide", true);
                if (remindUser) {
                    AlertDialog dialog = new AlertDialog.Builder(HistoryActivity.this).create();
                    dialog.setMessage("快速回看仅适合临时使用，存储的链接一旦超时将无法播放。");
                    dialog.setButton( AlertDialog.BUTTON_POSITIVE, "好的", (d, which) -> {
                        playAfterGuide(v, d, which);
                    });
                    dialog.setButton( AlertDialog.BUTTON_NEGATIVE, "不再提示", (d, which) -> {
                        dismissGuideAndPlay(v, d, which);
                    });
                    dialog.show();
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor((int)ThemeColors.themes[themeIndex][1]);
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor((int)ThemeColors.themes[themeIndex][2]);
                    break;
                } else {
                    playItem((int) v.getTag());
                    break;
                }
            case R.id.store_all_check:
                // The map is replaced before branching, so the "select none" path simply leaves it
                // empty; the later notifyDataSetChanged re-binds every checkbox from it.
                checkedPositions = new HashMap<>();
                if (!allChecked) {
                    for (int i = 0; i < items.size(); i++) {
                        checkedPositions.put(i, items.get(i).getId());
                    }
                    checkAllButton.setText("全不选");
                    allChecked = true;
                } else {
                    checkAllButton.setText("全选");
                    allChecked = false;
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.store_remove:
                // The same action button works as a two-step toggle: the first tap enters edit
                // mode, the next deletes whatever is selected (possibly nothing) and leaves edit
                // mode.
                if (editMode) {
                    deleteSelected();
                } else {
                    enterEditMode();
                }
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        initViews();
        loadHistory();
    }
    public void enterEditMode(){
        editMode = true;
        Button checkAll = findViewById(R.id.store_all_check);
        checkAll.setVisibility(View.VISIBLE);
        checkAll.setAnimation(AnimationUtils.loadAnimation(HistoryActivity.this, android.R.anim.fade_in));
        ((ImageView)findViewById(R.id.store_remove)).setImageResource(R.drawable.action_bar_cleaner_open);
        // Reloading re-binds the rows so getView sees editMode and shows the checkboxes.
        loadHistory();
    }
    public void playItem(int position) {
        Intent intent = new Intent(HistoryActivity.this, PlayerActivity.class);
        intent.putExtra("closeNextButton", true);
        HistoryItem item = items.get(position);
        String videoUrl = item.getPlayUrl();
        if (TextUtils.isEmpty(videoUrl)) {
            Toast.makeText(HistoryActivity.this, "暂无快速回看记录！", Toast.LENGTH_SHORT).show();
            return;
        } else {
            // Only the all-lowercase or all-uppercase extension is matched; for example "a.M3u8"
            // gets "mp4".
            String playType = videoUrl.contains(".m3u8") || videoUrl.contains(".M3U8") ? "m3u8" : "mp4";
            intent.putExtra("playType", playType);
            intent.putExtra("name", items.get(position).getName());
            intent.putExtra("url", videoUrl);
            intent.putExtra("source", items.get(position).getSource());
            intent.putExtra("item", items.get(position).getItem());
            intent.putExtra("header", item.getHeader());
            intent.putExtra("closeNextButtonAndItemMenu", true);
            startActivity(intent);
        }
    }
    public void loadHistory() {
        items = listItems();
        Collections.reverse(items);// 让最新记录在顶部显示
        refreshAdapter();
    }
    protected ArrayList<HistoryItem> listItems() {
        // Asks the DAO for the range from 0 up to its largest id, giving every stored record in
        // ascending order before loadHistory reverses it.
        return historyDao.listRange(0, historyDao.maxId());
    }
    protected void deleteItems(Integer[] ids) {
        historyDao.deleteByIds(ids);
    }
    /**
     * Deletes by the ids stored as map values, then resets edit mode, the selection and the
     * select-all state before reloading, so no stale position survives the change in list order.
     */
    public void deleteSelected() {
        Collection<Integer> values = checkedPositions.values();
        Integer[] ids = values.toArray(new Integer[values.size()]);
        deleteItems(ids);
        checkedPositions = new HashMap<>();
        ((ImageView)findViewById(R.id.store_remove)).setImageResource(R.drawable.action_bar_cleaner_close);
        editMode = false;
        checkAllButton.setVisibility(View.GONE);
        allChecked = false;
        loadHistory();
    }
    public void bindCheckListener(CheckBox checkBox, int position, HistoryItem item) {
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onItemCheckChanged(position, item, buttonView, isChecked);
        });
    }
    /**
     * The adapter is created only once; later calls only notify it, since it reads the items field
     * directly.
     */
    public void refreshAdapter() {
        // With no records, the empty-state view replaces the list.
        if (items.size() <= 0) {
            findViewById(R.id.store_have_not).setVisibility(View.VISIBLE);
            swipeRefresh.setVisibility(View.GONE);
        }
        if (adapter == null) {
            adapter = new HistoryAdapter();
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }
    public void bindLongClickListener(LinearLayout row, CheckBox box, HistoryItem item) {
        row.setOnLongClickListener(view -> {
            return showDeleteDialog(box, item, view);
        });
    }

    /**
     * Binds rows straight from the activity's items and selection state; getItem and getItemId
     * return the position rather than a record.
     */
    private class HistoryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }
        @Override
        public Object getItem(int position) {
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every view below is re-bound on each call rather than only
            // when a row is inflated.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_store, null);
            }
            HistoryItem item = items.get(position);
            TextView nameText = convertView.findViewById(R.id.item_data_name);
            TextView sourceText = convertView.findViewById(R.id.item_data_source);
            TextView watchedText = convertView.findViewById(R.id.item_data_before);
            ImageView posterImage = convertView.findViewById(R.id.item_data_src);
            LinearLayout row = convertView.findViewById(R.id.item_data_href);
            CheckBox checkBox = convertView.findViewById(R.id.item_data_checkbox);
            ImageView playIcon = convertView.findViewById(R.id.item_data_play);
            ((TextView)convertView.findViewById(R.id.item_data_textview_1)).setTextColor((int) ThemeColors.themes[themeIndex][1]);
            ((TextView)convertView.findViewById(R.id.item_data_textview_2)).setTextColor((int) ThemeColors.themes[themeIndex][1]);
            checkBox.setButtonTintList(ColorStateList.valueOf((int) ThemeColors.themes[themeIndex][1]));
            nameText.setText(item.getName());
            sourceText.setText(item.getSource());
            watchedText.setText(item.getItem());
            // Position tags let onClick and playItem map a tapped row or poster back to items.
            row.setTag(position);
            playIcon.setVisibility(View.VISIBLE);
            posterImage.setTag(position);
            posterImage.setOnClickListener(HistoryActivity.this);
            imageLoader.displayImage(item.getSrc(), posterImage, ImageOptions.getStyleOptions(ImageOptions.LoadingStyle.VERTICAL));
            if (editMode) {
                checkBox.setVisibility(View.VISIBLE);
            } else {
                checkBox.setVisibility(View.GONE);
            }
            // The listener is replaced before setChecked, so the state change below reaches this
            // position's listener, not the one left from the recycled row; its put or remove only
            // repeats what the map already holds.
            bindCheckListener(checkBox, position, item);
            if (checkedPositions.containsKey(position)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            bindLongClickListener(row, checkBox, item);
            return convertView;
        }
    }
}

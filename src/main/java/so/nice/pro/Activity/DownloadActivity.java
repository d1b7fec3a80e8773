package so.nice.pro.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

import androidx.core.content.ContextCompat;
import so.nice.pro.Activity.download.EpisodeItem;
import so.nice.pro.Activity.download.GridItem;
import so.nice.pro.R;
import so.nice.pro.Service.DownloadService;
import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.SwipeView.SwipeRefreshLayout;
import so.nice.pro.Widget.window.WindowHelper;
import so.nice.pro.Widget.download.MediaInfo;
import so.nice.pro.Widget.download.SniffedVideo;
import so.nice.pro.Widget.download.SnifferListener;
import so.nice.pro.Widget.download.VideoSniffer;
import so.nice.pro.database.LocalDao;
import so.nice.pro.database.LocalItem;
import so.nice.pro.m3u8.M3u8Cacher;
import so.nice.pro.m3u8.M3u8Server;
import so.nice.pro.theme.ThemeColors;
import so.nice.pro.util.DensityUtils;
import so.nice.pro.util.ScreenSize;
import so.nice.pro.util.StatusBarUtil;
import so.nice.pro.util.VideoFileUtil;

/**
 * Also acts as the click listener for the back button, the new-download button and the
 * episode-menu labels, and onClick tells them apart by view id.
 */
public class DownloadActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = DownloadActivity.class.getSimpleName();

    private TextView tipsView;//下载地址文本控件
    private AVLoadingIndicatorView loadingIndicator;//等待控件
    private ImageView userDownloadButton;//下载按钮图片
    private LinearLayout finishedLayout,//主列表layout
            downloadingLayout,//下载进度条layout
            errorTipsLayout;//未进行下载时提示布局
    /**
     * Pull-to-refresh only restarts the service; the spinner set here is cleared in
     * onDownloadBinder once the lists are rebuilt.
     */
    private SwipeRefreshLayout swipeLayout;

    /**
     * Set by playLocalItem to the grid of the entry being played. highlightEpisode,
     * onPlayNextVideo and onSetItemMenu all read this field, so they depend on an episode having
     * been played from this screen first.
     */
    private GridLayout episodeGrid;
    /**
     * Holds the latest episode-menu event; onClick uses its player when a menu label is tapped.
     */
    private GridItem menuEvent;
    private File downloadDir;//视频下载文件夹
    private M3u8Server localServer;//内置http服务器，用于m3u8文件本地查看
    /**
     * These two are assigned together, only after the local server starts in playDownloadingTask,
     * and are read back in onActivityResult for request 0x3E9.
     */
    private M3u8Cacher liveCacher;
    private DownloadService.DownloadTask liveTask;
    /**
     * Stays null until the first binder event whose command matches the startId; onDestroy checks
     * for null before using it.
     */
    private DownloadService.DownloadBinder serviceBinder;
    private Intent serviceIntent;
    /**
     * Records keyed by entry name that store the last played source and item; they are written by
     * recordSelection and removed in deleteLocalDirectory.
     */
    private LocalDao taskStore;
    private SharedPreferences themePrefs,//主题数据存储
            settingPrefs;
    private VideoSniffer videoSniffer;
    /**
     * Cleared again in playEpisode after a successful switch, or in onPlayNextVideo when there is
     * no next episode.
     */
    private boolean nextPending;//是否开始了播放下一集功能
    /**
     * The creation time in milliseconds, passed to PlayerActivity as "from". EventBus handlers
     * drop events carrying any other value, so another instance of this screen does not react to
     * them.
     */
    private String pageId;
    private int themeIndex;
    /**
     * The episode most recently passed to recordSelection; onSetItemMenu tints the menu label
     * whose text equals it.
     */
    private String selectedItem;

    /**
     * Positions here map to cases 0 to 5 in onTaskMenuSelected, so reordering the array changes
     * which action each entry runs.
     */
    private static final String[] menuItems = {"删除此任务", "清空下载中任务", "清空未下载任务", "清空所有任务", "复制链接", "强制完成"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        // Runs after setContentView because initViews looks up every view by id.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the keep-screen-on flag that refreshDownloadingList adds while tasks exist.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The service is stopped only if a binder has arrived, its stop-when-empty flag is set,
        // and it has no tasks or no active ones. Otherwise it keeps running after this screen
        // closes.
        if(serviceBinder != null && serviceBinder.isStopWhenEmpty() && (serviceBinder.getTasks() == null || serviceBinder.getTasks().size() == 0 || serviceBinder.getActiveCount() == 0)){
            stopService(serviceIntent);
        }
        videoSniffer.destroy();
        // Unregistering stops EventBus from delivering binder and player events to this destroyed
        // activity.
        EventBus.getDefault().unregister(this);
    }

    private void initViews() {
        pageId = String.valueOf(System.currentTimeMillis());
        // Registration happens before the service is started below, so the binder the service
        // posts in reply can reach onDownloadBinder.
        EventBus.getDefault().register(this);
        taskStore = new LocalDao(this);
        videoSniffer = new VideoSniffer(this, this, new LinearLayout(this), themeIndex);
        WindowHelper.applyWindowFlags(this);
        WindowHelper.setStatusBarStyle(this, true);
        ((LinearLayout) findViewById(R.id.download_actionbar_container)).setPadding(0, (int) StatusBarUtil.getStatusBarHeight(this), 0,0);
        ((TextView) findViewById(R.id.download_actionbar_name)).setText("下载管理");
        themePrefs = getSharedPreferences("themeSetting", Context.MODE_PRIVATE);
        settingPrefs = getSharedPreferences("setting",Context.MODE_PRIVATE);
        themeIndex = themePrefs.getInt("theme", 0);
        // The default folder is the app-specific external directory "下载".
        downloadDir = getExternalFilesDir("下载");
        // On Android M and later, with write permission granted, a path saved under "downloadPath"
        // in the "setting" prefs replaces the default and is created if missing. Without that
        // permission the app directory is kept.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                downloadDir = new File(settingPrefs.getString("downloadPath", downloadDir.getAbsolutePath()));
                if(!downloadDir.exists()){
                    downloadDir.mkdirs();
                }
            }
        }
        errorTipsLayout = (LinearLayout) findViewById(R.id.activity_download_error_tips);
        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.user_download_indicator);
        // Each row of ThemeColors.themes is indexed by the saved theme; entries 1 and 2 are the
        // two accent colours used throughout this screen.
        loadingIndicator.setIndicatorColor((Integer) ThemeColors.themes[themeIndex][1]);
        userDownloadButton = (ImageView) findViewById(R.id.download_user_download_button);
        tipsView = (TextView) findViewById(R.id.activity_download_tips_view);
        // Shows the themePrefs value stored under the key from StringDecoder.decode, falling back
        // to the download folder path. The "/storage/emulated/0" prefix is stripped for display.
        tipsView.setText(themePrefs.getString(StringDecoder.decode("NwAZBw8KQTQiDicH"), downloadDir.toString()).replace("/storage/emulated/0", ""));
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.activity_download_swipe_layout);
        swipeLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
        swipeLayout.setColorSchemeColors((Integer) ThemeColors.themes[themeIndex][2],(Integer) ThemeColors.themes[themeIndex][1],(Integer) ThemeColors.themes[themeIndex][2],(Integer) ThemeColors.themes[themeIndex][1]);
        // The lists are not rebuilt here; they refresh only when the restarted service posts its
        // binder back.
        swipeLayout.setOnRefreshListener(() -> {
            refreshDownloads();
        });
        swipeLayout.setRefreshing(true);
        tipsView = (TextView) findViewById(R.id.activity_download_tips_view);
        finishedLayout = (LinearLayout) findViewById(R.id.activity_download_finish_layout);
        downloadingLayout = (LinearLayout) findViewById(R.id.activity_downloading_layout);
        serviceIntent = new Intent(this, DownloadService.class);
        // The startId 7903113 must match the command checked in onDownloadBinder,
        // or the binder reply is ignored.
        serviceIntent.putExtra("startId",7903113);
        // From Android O on, a service started from here must go through startForegroundService,
        // and that API is unavailable below O.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            startForegroundService(serviceIntent);
        }else{
            startService(serviceIntent);
        }
    }

    /**
     * Sends the same startId as initViews, so the service answers with a binder that
     * onDownloadBinder accepts.
     */
    private void refreshDownloads() {
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("startId",7903113);
        startService(intent);
    }

    public void setOpenAllButtonOnClickListener(View v){
        // The listener is placed on the whole entry row, so tapping anywhere on the row toggles
        // it.
        v.setOnClickListener(vx -> toggleSourceList(vx));
    }

    /**
     * The Boolean tag on the open button records whether the row is expanded; refreshLocalList
     * sets it to false. Collapsing hides the grid and discards the source buttons. Expanding
     * rebuilds them from the entry's folder on disk each time.
     */
    private void toggleSourceList(View v) {
        TextView openButton = (TextView) v.findViewById(R.id.item_local_open);
        if ((Boolean) openButton.getTag()) {
            openButton.setTag(false);
            openButton.setText("﹀");
            v.findViewById(R.id.item_local_all_video_layout).setVisibility(View.GONE);
            ((LinearLayout) v.findViewById(R.id.item_local_source_layout)).removeAllViews();
        } else {
            openButton.setTag(true);
            openButton.setText("︿");
            v.findViewById(R.id.item_local_all_video_layout).setVisibility(View.VISIBLE);
            GridLayout grid = (GridLayout) v.findViewById(R.id.item_local_grid);
            // Columns are screen width divided by 88dp. For example, 1080px at 3x density gives
            // 1080 / 264 = 4 columns.
            grid.setColumnCount(ScreenSize.getScreenWidth(this) / DensityUtils.dpToPx(this, 88.0F));
            String name = ((TextView) v.findViewById(R.id.item_local_name)).getText().toString();
            LinearLayout sourceLayout = (LinearLayout) v.findViewById(R.id.item_local_source_layout);
            // The tag holds the chosen source name, set first in refreshLocalList and updated by
            // selectSource.
            String selectedSource = (String) sourceLayout.getTag();//来源
            //动态生成来源选择按钮
            File[] sources = new File(downloadDir, name).listFiles();
            for (int i = 0; i < sources.length; i++) {
                View sourceButton = getLayoutInflater().inflate(R.layout.item_source, sourceLayout, false);
                TextView sourceButtonText = (TextView) sourceButton.findViewById(R.id.item_source_name);
                sourceButtonText.setText(sources[i].getName());
                bindSourceClick(sourceButtonText);
                // The tag is the source directory, which the long-press menu deletes.
                sourceButtonText.setTag(new File(downloadDir, name + File.separator + sources[i].getName()));
                // With hasOption false, the long-press menu never offers merging for a source.
                bindLongClick(sourceButtonText, false);
                sourceLayout.addView(sourceButton);
                //设置之前选择的来源
                if (sources[i].getName().equals(selectedSource)) {
                    highlightView(sourceButtonText);
                    showVideoFiles(sourceButtonText);
                }
            }
        }
    }

    public void bindSourceClick(TextView v) {
        v.setOnClickListener(this::selectSource);
    }

    private void selectSource(View v) {
        // Two getParent calls go from the name TextView, through its item_source root, to the
        // source row that holds every button.
        LinearLayout sourceLayout = (LinearLayout) v.getParent().getParent();
        for (int i = 0; i < sourceLayout.getChildCount(); i++) {
            TextView sourceButton = (TextView) sourceLayout.getChildAt(i).findViewById(R.id.item_source_name);
            if (v == sourceButton) {
                highlightView(sourceButton);
                // Storing the name in the row tag lets playLocalItem and playEpisode build the
                // episode path later.
                sourceLayout.setTag(sourceButton.getText().toString());
                showVideoFiles(sourceButton);
            } else {
                clearHighlight(sourceButton);
            }
        }
    }

    public void clearHighlight(TextView v) {
        v.setTextColor(Color.BLACK);
        v.setBackground(null);
    }

    /**
     * Draws a pill outline whose corner radius is half the layout height in integer division; a
     * 60px-high view gets radius 30.
     */
    public void highlightView(TextView v){
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(v.getLayoutParams().height / 2);
        drawable.setStroke(2, Color.BLACK);
        v.setBackground(drawable);
    }

    public void showNewDownloadDialog(){
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("新建下载");
        // The dialog is handed over so the start button can close it through its tag after
        // submitting.
        View view = createNewDownloadView(dialog);
        dialog.setView(view);
        dialog.show();
    }

    public View createNewDownloadView(AlertDialog dialog){
        View mView = getLayoutInflater().inflate(R.layout.dialog_user_download, null);
        Button start = (Button) mView.findViewById(R.id.dialog_user_download_start);
        start.setTag(dialog);
        start.setTextColor((Integer) ThemeColors.themes[themeIndex][1]);
        start.setOnClickListener(this::submitNewDownload);
        return mView;
    }

    /**
     * All four EditTexts are looked up from the start button's parent, so they must share that
     * parent in dialog_user_download.
     */
    private void submitNewDownload(View v) {
        View parent = ((View) v.getParent());
        String url = ((EditText) parent.findViewById(R.id.dialog_user_download_url)).getText().toString();
        String folder = ((EditText) parent.findViewById(R.id.dialog_user_download_folder_name)).getText().toString();
        String source = ((EditText) parent.findViewById(R.id.dialog_user_download_source_name)).getText().toString();
        String name = ((EditText) parent.findViewById(R.id.dialog_user_download_save_name)).getText().toString();
        // A blank URL is ignored without a message. Anything not starting with "http" is rejected,
        // which still lets "https" through.
        if (url.equals("") || url.matches("\\s*")) {
            return;
        } else if(!url.startsWith("http")){
            Toast.makeText(this, "不支持此类型！", Toast.LENGTH_SHORT).show();
            return;
        }
        // Empty names fall back to the current time. The folder uses yyMMdd, the source uses the
        // minute, and the file uses the second, so at minute 05 and second 09 the source is "05"
        // and the name "09".
        if(folder.equals("") || folder.matches(StringDecoder.decode("DxxE"))){
            folder = new SimpleDateFormat("yyMMdd").format(new Date());
        }
        if(source.equals("") || source.matches(StringDecoder.decode("DxxE"))){
            source = new SimpleDateFormat("mm").format(new Date());
        }
        if(name.equals("") || name.matches(StringDecoder.decode("DxxE"))){
            name = new SimpleDateFormat("ss").format(new Date());
        }
        // The listener is replaced on the shared sniffer for every submission; both failure and
        // success hide the spinner and show the button again.
        videoSniffer.setListener(new SnifferListener() {
            @Override
            public void onSniffStart() {

            }
            @Override
            public void onSniffFailed(String msg) {
                loadingIndicator.setVisibility(View.GONE);
                userDownloadButton.setVisibility(View.VISIBLE);
                Toast.makeText(DownloadActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onSniffed(SniffedVideo result) {
                // The sniffed result becomes a service task. Restarting the service with the
                // startId makes it post its binder, which rebuilds the downloading list, while the
                // finished list is refreshed directly.
                serviceBinder.addTask(result.getType(), false, result.getSource(), result.getName(), result.getItem(), result.getPlayUrl(), result.getHeaders(), null);
                Intent serviceIntent = new Intent(DownloadActivity.this, DownloadService.class);
                serviceIntent.putExtra("startId", 7903113);
                startService(serviceIntent);
                refreshLocalList();
                loadingIndicator.setVisibility(View.GONE);
                userDownloadButton.setVisibility(View.VISIBLE);
                Toast.makeText(DownloadActivity.this, "添加完成！", Toast.LENGTH_SHORT).show();
            }
        });
        // Sniffing starts with the URL and the three names, and the spinner replaces the download
        // button until a callback arrives.
        videoSniffer.addTask(new MediaInfo(false, folder, source,name, url, null, null, null, 0));
        loadingIndicator.setVisibility(View.VISIBLE);
        userDownloadButton.setVisibility(View.GONE);
        ((AlertDialog) v.getTag()).cancel();
    }

    /**
     * Five getParent calls climb from a source TextView to the entry row. Every directory under
     * downloadDir/name/source becomes one episode label in that row's grid.
     */
    public void showVideoFiles(TextView v) {
        LinearLayout videoSourceLayout = (LinearLayout) v.getParent().getParent().getParent().getParent().getParent();
        GridLayout grid = (GridLayout) videoSourceLayout.findViewById(R.id.item_local_grid);
        grid.removeAllViews();
        String name = ((TextView) videoSourceLayout.findViewById(R.id.item_local_name)).getText().toString();
        String source = v.getText().toString();
        File[] videos = new File(downloadDir, name + File.separator + source).listFiles();
        // Purely numeric names are sorted by value, so "9" comes before "10". Other names are
        // sorted by length, then by string; for example, "ab" is placed after "b" and "第10集"
        // after "第2集". Equal names never compare as 0.
        Collections.sort(Arrays.asList(videos), (file1, file2) -> {
            String first = file1.getName();
            String second = file2.getName();
            try {
                int num0 = Integer.parseInt(first);
                int num1 = Integer.parseInt(second);
                if (num0 > num1) {
                    return 1;
                } else {
                    return -1;
                }
            } catch (NumberFormatException e) {
                if (first.compareTo(second) < 0) {
                    if (second.length() >= first.length()) {
                        return -1;
                    } else {
                        return 1;
                    }
                } else {
                    return second.length() > first.length() ? -1 : 1;
                }
            }
        });
        // The stored record is looked up by entry name only, so a label whose text matches the
        // saved item is tinted whichever source is shown.
        LocalItem record = taskStore.findByName(name);
        for (int i = 0; i < videos.length; i++) {
            View view = getLayoutInflater().inflate(R.layout.item_video_label, grid, false);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Each label takes an equal share of the screen width, for example 1080 / 4 = 270px
            // per column.
            params.width = ScreenSize.getScreenWidth(this) / grid.getColumnCount();
            view.setLayoutParams(params);
            TextView videoButton = (TextView) view.findViewById(R.id.item_label);
            if (record !=  null) {
                if (record.getItem().equals(videos[i].getName())) {
                    videoButton.setTextColor((Integer) ThemeColors.themes[themeIndex][1]);
                }
            }
            videoButton.setText(videos[i].getName());
            // The tag is the episode directory. The long-press menu deletes it, or merges it when
            // it contains local.m3u8.
            videoButton.setTag(new File(downloadDir, name + File.separator + source + File.separator + videos[i].getName()));
            // hasOption true lets the long-press menu offer merging when the episode holds
            // local.m3u8.
            bindLongClick(videoButton, true);
            bindPlayClick(videoButton);
            grid.addView(view);
        }
    }

    public void bindLongClick(View view,boolean hasOption){
        view.setOnLongClickListener(v -> showLocalItemMenu(hasOption,v));
    }

    /**
     * Merging is offered only when hasOption is set and the tagged directory contains local.m3u8.
     * Returning false means the long press is not reported as consumed.
     */
    private boolean showLocalItemMenu(boolean hasOption, View v) {
        final File file = (File) v.getTag();
        boolean canMerge = new File(file, "local.m3u8").exists();
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage(hasOption && canMerge ? "删除此视频\n合并成mp4视频\n取消操作"  : "确认删除 " + file.getName() + " ?");
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "删除", (dialog1, which) -> deleteLocalFile(file, dialog1, which));
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", (dialog1, which) -> {});
        if(hasOption && canMerge)
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "合并", (dialog1, which) -> mergeLocalVideo(file, dialog1, which));
        dialog.show();
        // Colours are set after show because AlertDialog returns its buttons only once the dialog
        // is shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor((Integer) ThemeColors.themes[themeIndex][1]);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor((Integer) ThemeColors.themes[themeIndex][2]);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor((Integer) ThemeColors.themes[themeIndex][1]);
        return false;
    }

    /**
     * After deleting, the finished list is rebuilt from disk and the empty-state tips are updated.
     */
    private void deleteLocalFile(File file, DialogInterface dialog1, int which) {
        deleteLocalDirectory(file);
        refreshLocalList();
        updateEmptyState();
    }

    private void onDownloadingItemClick(View v) {
        // The row's tag is read as a DownloadService.DownloadTask, the same tag showTaskMenu reads
        // on long press.
        DownloadService.DownloadTask task = (DownloadService.DownloadTask) v.getTag();
        playDownloadingTask(task);
    }

    public void bindPlayClick(TextView button){
        button.setOnClickListener(v -> playLocalItem(v));
    }

    /**
     * Points episodeGrid at this entry's grid so later next-episode and menu events act on it. It
     * then opens the first file in the episode folder whose name contains "local".
     */
    private void playLocalItem(View v) {
        TextView videoButton = (TextView) v;
        LinearLayout videoSourceLayout = (LinearLayout) videoButton.getParent().getParent().getParent().getParent().getParent();
        episodeGrid = (GridLayout) videoSourceLayout.findViewById(R.id.item_local_grid);
        String item = videoButton.getText().toString();
        videoButton.setTextColor((Integer) ThemeColors.themes[themeIndex][1]);
        String localName = ((TextView) videoSourceLayout.findViewById(R.id.item_local_name)).getText().toString();
        LinearLayout sourceLayout = (LinearLayout) videoSourceLayout.findViewById(R.id.item_local_source_layout);
        String localSource = (String)sourceLayout.getTag();
        highlightEpisode(item);
        // The selection is stored before the file check, so it is saved even when no playable file
        // is found.
        recordSelection(localName,localSource,item);
        File episodeDir = new File(downloadDir, localName + File.separator + localSource + File.separator + item);
        File[] files = episodeDir.listFiles();
        String localUrl = null;
        String playType = null;
        for (File file : files) {
            if (file.getName().contains("local")) {
                localUrl = file.getAbsolutePath();
                // The text after the last dot becomes the play type; local.m3u8 gives "m3u8" and
                // local.mp4 gives "mp4".
                playType = localUrl.substring(localUrl.lastIndexOf(".") + 1);
                break;
            }
        }
        if (localUrl == null) {
            Toast.makeText(this, "未发现视频资源！", Toast.LENGTH_SHORT).show();
            return;
        }
        if(!localUrl.startsWith("file://")) {
            localUrl = "file://" + localUrl;
        }
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("name", localName);
        intent.putExtra("item", item);
        intent.putExtra("source", localSource);
        intent.putExtra("url", localUrl);
        intent.putExtra("actionbarIsWhite",false);
        // Lets PlayerActivity tag its next-episode and menu events so only this screen handles
        // them.
        intent.putExtra("from",pageId);
        intent.putExtra("playType",playType);
        startActivity(intent);
    }

    /**
     * Runs mergeTs on a worker thread with the episode folder as both arguments. The spinner stays
     * up until the callback's message is shown.
     */
    private void mergeLocalVideo(File file, DialogInterface dialog, int which) {
        Toast.makeText(getApplicationContext(), "合并中，请稍后！", Toast.LENGTH_SHORT).show();
        loadingIndicator.setVisibility(View.VISIBLE);
        userDownloadButton.setVisibility(View.GONE);
        new Thread(){
            private void showResultOnUi(String msg) {
                // showResult touches views, so the callback's message is moved to the UI thread
                // before the list is refreshed.
                runOnUiThread(() -> showResult(msg));
            }

            private void showResult(String msg){
                refreshLocalList();
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                loadingIndicator.setVisibility(View.GONE);
                userDownloadButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void run() {
                super.run();
                VideoFileUtil.mergeTs(file, file, msg -> showResultOnUi(msg));
            }
        }.start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayNextVideo(EpisodeItem episodeItem){
        if(!episodeItem.getFrom().equals(pageId)) return;
        if(nextPending){
            Toast.makeText(this, "任务未完成，请稍后重试！",Toast.LENGTH_SHORT).show();
            return;
        }else{
            nextPending = true;
        }
        int childCount = episodeGrid.getChildCount();
        View currentEpisode = null;
        View nextEpisode = null;
        View previousEpisode = null;
        int currentIndex = 0;
        for(int i = 0; i < childCount; i++){
            View child = episodeGrid.getChildAt(i);
            TextView childTextView = (TextView) child.findViewById(R.id.item_label);
            childTextView.setTextColor(Color.parseColor("#6C6C6C"));//未播放的集数字体使用的颜色
            String childText = childTextView.getText().toString();
            if(childText.equals(episodeItem.getItem())){
                currentEpisode = child;
                currentIndex = i;
            }
        }
        if(currentIndex - 1 >= 0) previousEpisode = episodeGrid.getChildAt(currentIndex - 1);
        if(currentIndex + 1 < childCount) nextEpisode = episodeGrid.getChildAt(currentIndex + 1);
        if(previousEpisode != null) currentEpisode = pickHigherLabel(previousEpisode,currentEpisode);
        if(nextEpisode != null) currentEpisode = pickHigherLabel(nextEpisode,currentEpisode);
        TextView nextVideoText = (TextView) currentEpisode.findViewById(R.id.item_label);
        // If neither neighbour wins over the current label, this is the last episode, so the flag
        // is cleared and nothing plays.
        if (nextVideoText.getText().toString().equals(episodeItem.getItem())) {
            Toast.makeText(this, "没有下一集了！", Toast.LENGTH_SHORT).show();
            nextPending = false;
            return;
        }
        nextVideoText.setTextColor((Integer) ThemeColors.themes[themeIndex][1]);
        playEpisode(nextVideoText,episodeItem.getPlayer());
    }

    /**
     * With numeric texts, the larger value wins and label2 wins ties. Otherwise label1 wins
     * whenever string1 is not below string2 in string order. When it is below, label1 wins only if
     * it is longer; for example, label1 "第10集" against label2 "第2集" returns "第10集".
     */
    public View pickHigherLabel(View label1, View label2){
        TextView text1 = (TextView) label1.findViewById(R.id.item_label);
        TextView text2 = (TextView) label2.findViewById(R.id.item_label);
        String string1 = text1.getText().toString();
        String string2 = text2.getText().toString();
        try {
            int num1 = Integer.parseInt(string1);
            int num2 = Integer.parseInt(string2);
            if (num1 > num2) {
                return label1;
            } else {
                return label2;
            }
        } catch (NumberFormatException e) {
            if (string1.compareTo(string2) < 0) {
                if (string2.length() >= string1.length()) {
                    return label2;
                } else {
                    return label1;
                }
            } else {
                return label1;
            }
        }
    }

    /**
     * Builds the same episode path as playLocalItem but hands the file to the already open player
     * through setPlayInfo instead of starting a new activity. nextPending is cleared only when a
     * file was found.
     */
    public void playEpisode(TextView episode,PlayerActivity player){
        LinearLayout localPage = (LinearLayout) episode.getParent().getParent().getParent().getParent().getParent();
        String localName = ((TextView) localPage.findViewById(R.id.item_local_name)).getText().toString();
        String localSource = (String) localPage.findViewById(R.id.item_local_source_layout).getTag();
        String item = episode.getText().toString();
        File episodeDir = new File(downloadDir,localName + File.separator + localSource + File.separator + item);
        File[] videoFile = episodeDir.listFiles();
        String url = null;
        String playType = null;
        for(File file : videoFile){
            if(file.getName().contains("local")){
                url = file.getAbsolutePath();
                playType = url.substring(url.lastIndexOf(".") + 1);
                break;
            }
        }
        if(url == null){
            Toast.makeText(this,"未发现视频资源！",Toast.LENGTH_SHORT).show();
            return;
        }
        if(!url.startsWith("file://")){
            url = "file://" + url;
        }
        player.setPlayInfo(item,url,url,null,playType);
        nextPending = false;
        recordSelection(localName,localSource,item);//记录下播放信息
    }

    /**
     * Relies on episodeGrid having been set by playLocalItem; only labels whose text equals
     * selectedItem get the accent colour.
     */
    public void highlightEpisode(String selectedItem){
        for(int i = 0; i < episodeGrid.getChildCount(); i++){
            TextView childTextView = (TextView) episodeGrid.getChildAt(i).findViewById(R.id.item_label);
            if(childTextView.getText().toString().equals(selectedItem)){
                childTextView.setTextColor((Integer) ThemeColors.themes[themeIndex][1]);
            }else{
                childTextView.setTextColor(Color.parseColor("#6C6C6C"));
            }
        }
    }

    /**
     * Inserts or updates a record keyed by name. A new record takes maxId + 1 as its id, so with a
     * current maximum of 4 it gets 5.
     */
    public void recordSelection(String name,String source,String item){
        selectedItem = item;
        LocalItem localItem = taskStore.findByName(name);
        if(localItem == null){
            localItem = new LocalItem();
            localItem.setName(name);
            localItem.setSource(source);
            localItem.setItem(item);
            localItem.setId(taskStore.maxId() + 1);
            taskStore.add(localItem);
        }else{
            localItem.setSource(source);
            localItem.setItem(item);
            taskStore.update(localItem);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetItemMenu(GridItem event){
        if(!event.getFrom().equals(pageId)) return;
        menuEvent = event;
        GridLayout selector = event.getGrid();
        for(int i = 0; i < episodeGrid.getChildCount(); i++){
            TextView episodeTextView = (TextView) episodeGrid.getChildAt(i).findViewById(R.id.item_label);
            String item = episodeTextView.getText().toString();
            View itemMenuLabelView = getLayoutInflater().inflate(R.layout.item_menu_label,selector,false);
            TextView menuLabel = (TextView) itemMenuLabelView.findViewById(R.id.item_menu_label);
            menuLabel.setText(item);
            menuLabel.setOnClickListener(this);
            menuLabel.setBackgroundTintList(ColorStateList.valueOf(item.equals(selectedItem) ? (Integer) ThemeColors.themes[themeIndex][1] : Color.GRAY));
            menuLabel.setTag(episodeTextView);
            selector.addView(itemMenuLabelView);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.download_user_download_button:
                showNewDownloadDialog();
                break;
            case R.id.item_menu_label:
                // The grid is re-tinted first, then the tagged episode is loaded into the player
                // from the stored menu event.
                highlightEpisode(((TextView)v).getText().toString());
                TextView episode = (TextView) v.getTag();
                playEpisode(episode,menuEvent.getPlayer());
                break;
        }
    }

    /**
     * Rebuilds the finished list from disk and prunes empty folders as it goes. An entry whose
     * sources hold 3 and 2 children shows "视频：5" and "来源：2".
     */
    public void refreshLocalList() {
        finishedLayout.removeAllViews();
        File[] entryDirs = downloadDir.listFiles(File::isDirectory);
        for (File entryDir : entryDirs) {
            View localItemLayout = getLayoutInflater().inflate(R.layout.item_download_local, finishedLayout, false);//本地存放的视频简介项
            int videoTotal = 0;
            for (File sourceDir : entryDir.listFiles(File::isDirectory)) {
                // Counts every child of the source folder, not only directories.
                int videoCount = sourceDir.listFiles().length;
                if (videoCount <= 0) {
                    // A source folder's parent is not downloadDir, so deleteLocalDirectory keeps
                    // the LocalDao record here.
                    deleteLocalDirectory(sourceDir);
                } else {
                    videoTotal += videoCount;
                }
            }
            if (videoTotal <= 0) {
                // Entry folders sit directly under downloadDir, so their LocalDao record is
                // deleted along with the files.
                deleteLocalDirectory(entryDir);
            } else {
                if (entryDir.list().length > 0)
                    localItemLayout.findViewById(R.id.item_local_source_layout).setTag(entryDir.listFiles()[0].getName());
                LocalItem localItem = taskStore.findByName(entryDir.getName());
                if(localItem != null)
                    localItemLayout.findViewById(R.id.item_local_source_layout).setTag(localItem.getSource());
                TextView name = (TextView) localItemLayout.findViewById(R.id.item_local_name);
                TextView sourceInfo = (TextView) localItemLayout.findViewById(R.id.item_local_source_info);
                TextView itemInfo = (TextView) localItemLayout.findViewById(R.id.item_local_item_info);
                ImageView logo = (ImageView) localItemLayout.findViewById(R.id.item_local_logo);
                TextView open = (TextView) localItemLayout.findViewById(R.id.item_local_open);
                localItemLayout.setTag(new File(downloadDir, entryDir.getName()));
                bindLongClick(localItemLayout,false);
                itemInfo.setText("视频：" + videoTotal);
                // Starting at false means the first tap in toggleSourceList expands the row.
                open.setTag(false);
                setOpenAllButtonOnClickListener(localItemLayout);
                name.setText(entryDir.getName());
                sourceInfo.setText("来源：" + entryDir.list().length);
                logo.setBackgroundTintList(ColorStateList.valueOf((Integer) ThemeColors.themes[themeIndex][1]));
                finishedLayout.addView(localItemLayout);
            }
        }
        // The finished section and its heading are hidden when no entry survives pruning.
        int visibility = finishedLayout.getChildCount() == 0 ? View.GONE : View.VISIBLE;
        finishedLayout.setVisibility(visibility);
        findViewById(R.id.activity_download_finish_text).setVisibility(visibility);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadBinder(DownloadService.DownloadBinder message) {
        int command = message.getCommand();
        if (command != 7903113) {
            return;
        }
        serviceBinder = message;
        refreshDownloadingList();
        refreshLocalList();
        swipeLayout.setRefreshing(false);
        updateEmptyState();
    }

    /**
     * The error tips show only when both the downloading and finished lists have no rows.
     */
    public void updateEmptyState() {
        if (downloadingLayout.getChildCount() == 0 && finishedLayout.getChildCount() == 0) {
            errorTipsLayout.setVisibility(View.VISIBLE);
            tipsView.setVisibility(View.GONE);
        } else {
            errorTipsLayout.setVisibility(View.GONE);
            tipsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true so the long press is consumed and no click follows it.
     */
    private boolean showTaskMenu(View v) {
        DownloadService.DownloadTask task = (DownloadService.DownloadTask) v.getTag();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择：");
        builder.setItems(menuItems, (dialog, which) -> onTaskMenuSelected(task, dialog, which));
        builder.create().show();
        return true;
    }

    /**
     * Whatever the choice, the service is restarted afterwards so it posts its binder and both
     * lists are rebuilt.
     */
    private void onTaskMenuSelected(DownloadService.DownloadTask task, DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                removeTask(true, task);
                break;
            case 1:
                clearTasksByState(true);
                break;
            case 2:
                clearTasksByState(false);
                break;
            case 3:
                cancelAllTasks();
                break;
            case 4:
                copyDownloadLink(task);
                break;
            case 5:
                // "强制完成" keeps the files and hands them to moveToDownloads instead of deleting
                // them.
                removeTask(false, task);
                break;
        }
        startDownloadService();
    }

    public void copyDownloadLink(DownloadService.DownloadTask task) {
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("复制下载链接", task.getUrl());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "已复制！", Toast.LENGTH_SHORT).show();
    }

    public void startDownloadService() {
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("startId", 7903113);
        this.startService(intent);
    }

    /**
     * Tasks are collected first because removeTask removes from the same list; removing during the
     * for-each would throw ConcurrentModificationException.
     */
    public void clearTasksByState(boolean downloading) {
        List<DownloadService.DownloadTask> tasksToRemove = new ArrayList<>();
        ArrayList<DownloadService.DownloadTask> tasks = serviceBinder.getTasks();
        for (DownloadService.DownloadTask task : tasks) {
            int state = task.getState();
            // true selects tasks whose state equals 1193046, and false selects every other task.
            if (downloading? state == 1193046:state != 1193046) {
                tasksToRemove.add(task);
            }
        }
        for (DownloadService.DownloadTask task : tasksToRemove) {
            removeTask(true, task);
        }
    }

    /**
     * Copies the list before removing for the same reason as clearTasksByState.
     */
    public void cancelAllTasks() {
        List<DownloadService.DownloadTask> tasksToRemove = new ArrayList<>();
        ArrayList<DownloadService.DownloadTask> tasks = serviceBinder.getTasks();
        for (DownloadService.DownloadTask task : tasks) {
            tasksToRemove.add(task);
        }
        for (DownloadService.DownloadTask task : tasksToRemove) {
            removeTask(true, task);
        }
    }

    /**
     * Keeps the screen on while the service holds any task. Each row is added to the layout before
     * attachListener and bindView wire the task to it.
     */
    public void refreshDownloadingList() {
        downloadingLayout.removeAllViews();
        ArrayList<DownloadService.DownloadTask> tasks = serviceBinder.getTasks();
        if(tasks.size() == 0) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            downloadingLayout.setVisibility(View.GONE);
            findViewById(R.id.activity_downloading_text).setVisibility(View.GONE);
        }else{
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            downloadingLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.activity_downloading_text).setVisibility(View.VISIBLE);
        }
        for (DownloadService.DownloadTask task : tasks) {
            View downloadingItemLayout = getLayoutInflater().inflate(R.layout.item_downloading, downloadingLayout, false);
            ((TextView)downloadingItemLayout.findViewById(R.id.item_download_parent_name)).setText(task.getName());
            ((TextView)downloadingItemLayout.findViewById(R.id.item_downloading_source_info)).setText("来源：" + task.getSource());
            ((TextView)downloadingItemLayout.findViewById(R.id.item_downloading_item_info)).setText("选集：" + task.getItem());
            downloadingItemLayout.findViewById(R.id.item_downloading_logo).setBackgroundTintList(ColorStateList.valueOf((Integer) ThemeColors.themes[themeIndex][2]));
            // The row's download button gets the same pill outline as a selected source.
            highlightView(((TextView)downloadingItemLayout.findViewById(R.id.item_download_button)));
            downloadingLayout.addView(downloadingItemLayout);
            task.attachListener(task);
            task.bindView(downloadingItemLayout);
            downloadingItemLayout.setOnClickListener(v -> onDownloadingItemClick(v));
            downloadingItemLayout.setOnLongClickListener(v -> showTaskMenu(v));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0x3E9) {
            liveCacher.setLive(false);
            if (liveCacher.isComplete())
                liveTask.onComplete(true);
            localServer.stop();
        }
    }

    /**
     * Only tasks that have an M3u8Cacher can be watched. Any previous server is stopped and a new
     * one is started over the task's temporary folder, which for name "A", source "s" and item "1"
     * is .downloading/.A临时文件/s/1.
     */
    private void playDownloadingTask(DownloadService.DownloadTask task) {
        String msg = "";
        M3u8Cacher downloader = task.getM3u8Downloader();
        if (downloader != null) {
            downloader.setLive(true);
            String url = downloader.getUrl();
            File dir = new File(getExternalFilesDir(".downloading"), "." + task.getName() + "临时文件/" + task.getSource() + "/" + task.getItem());
            if (localServer != null) {
                localServer.stop();
            }
            localServer = new M3u8Server(url, dir, downloader);
            try {
                localServer.start();
                // The cacher and task are remembered only after the server started, for use in
                // onActivityResult.
                liveCacher = downloader;
                liveTask = task;
                Intent intent = new Intent(this, PlayerActivity.class);
                intent.putExtra("name", task.getName());
                intent.putExtra("item", "");
                intent.putExtra("source", "");
                intent.putExtra("url", localServer.getLocalUrl());
                intent.putExtra("closeNextButtonAndItemMenu", true);
                intent.putExtra("actionbarIsWhite",false);
                intent.putExtra("playType","mp4");
                startActivityForResult(intent, 0x3E9);
                overridePendingTransition(R.anim.entry, R.anim.exit);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                StringDecoder.decode("PAE8DAIBWWpSHDYdGAwRRVMkEx0nTycmJh1DNQIbOgAA");
                msg = "tfPCjP/VxOvRiMPpi/nMgKr4l9PRitbR";
            }
        }else {
            msg = "tcLKgcTjyfLji+vihurejZ7pltfYh9DQhfeNteHJvNPv";
        }
        // The failure or missing-downloader message is passed through StringDecoder.decode before
        // it is shown.
        Toast.makeText(this, StringDecoder.decode(msg), Toast.LENGTH_SHORT).show();
    }

    /**
     * Processes only the first JSON entry whose url matches the task, then stops; if none matches,
     * the task is left untouched. The trimmed JSON is saved to "downloadTaskJson" before the task
     * is cancelled and dropped.
     */
    public void removeTask(boolean deleteFiles, DownloadService.DownloadTask task) {
        JSONArray json = serviceBinder.getTaskJson();
        for (int i = 0; i < json.length(); i++) {
            try {
                if (json.getJSONObject(i).getString("url").equals(task.getUrl())) {
                    json.remove(i);
                    SharedPreferences prefs = this.getSharedPreferences("downloadTaskJson", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("json", json.toString());
                    // commit writes synchronously, so the saved JSON is updated before the task is
                    // cancelled.
                    editor.commit();
                    task.cancel();
                    serviceBinder.getTasks().remove(task);
                    if (deleteFiles) {
                        deleteLocalDirectory(task.getFile());
                    } else {
                        serviceBinder.moveToDownloads(task.getFile(), task.getSource(), task.getName(), task.getItem());
                    }
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The LocalDao record is removed only for a folder directly under downloadDir that has a
     * record; source and episode folders are deleted without touching it.
     */
    public void deleteLocalDirectory(File file){
        if(file.getParentFile().equals(downloadDir) && taskStore.findByName(file.getName()) != null)
            taskStore.deleteByName(file.getName());
        VideoFileUtil.deleteRecursively(file);
    }
}

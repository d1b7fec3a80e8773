package so.nice.pro.Activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import xyz.doikki.videoplayer.exo.ExoMediaPlayerFactory;
import xyz.doikki.videoplayer.player.AndroidMediaPlayerFactory;
import xyz.doikki.videoplayer.player.PlayerFactory;
import xyz.doikki.videoplayer.player.ProgressManager;
import xyz.doikki.videoplayer.player.VideoView;
import xyz.doikki.videoplayer.player.VideoViewManager;
import com.duma.ld.mylibrary.SwitchView;
import com.google.android.flexbox.FlexboxLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.UnknownFormatFlagsException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.nice.pro.APPAplication;
import so.nice.pro.R;
import so.nice.pro.StringDecoder;
import so.nice.pro.Activity.download.EpisodeItem;
import so.nice.pro.Activity.download.GridItem;
import so.nice.pro.Service.DownloadService;
import so.nice.pro.Widget.DKVideoPlayer.DKPlayerFactory;
import so.nice.pro.Widget.DKVideoPlayer.DKVideoView;
import so.nice.pro.Widget.DKVideoPlayer.StandardControlView;
import so.nice.pro.Widget.Dlna.ui.UpnPActivity;
import so.nice.pro.Widget.SwipeView.SwipeForExitLayout;
import so.nice.pro.Widget.callback.VideoSearcher;
import so.nice.pro.Widget.download.MediaInfo;
import so.nice.pro.Widget.download.SniffedVideo;
import so.nice.pro.Widget.download.SnifferListener;
import so.nice.pro.Widget.download.VideoSniffer;
import so.nice.pro.Widget.data.JsonObjectCallback;
import so.nice.pro.Widget.data.ResultCallback;
import so.nice.pro.Widget.note.WebCodeLoader;
import so.nice.pro.Widget.data.repo.SubscribeManager;
import so.nice.pro.Widget.videotype.VideoTypeGetter;
import so.nice.pro.Widget.videotype.VideoTypeListener;
import so.nice.pro.Widget.videotype.VideoTypeResult;
import so.nice.pro.Widget.window.WindowHelper;
import so.nice.pro.database.EnshrineDao;
import so.nice.pro.database.EnshrineItem;
import so.nice.pro.database.HistoryDao;
import so.nice.pro.database.HistoryItem;
import so.nice.pro.database.PlayerDao;
import so.nice.pro.database.PlayerItem;
import so.nice.pro.database.SkipDao;
import so.nice.pro.database.SkipItem;
import so.nice.pro.download.DownloadListener;
import so.nice.pro.download.UrlProxy;
import so.nice.pro.m3u8.M3u8Cacher;
import so.nice.pro.m3u8.M3u8Server;
import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;
import so.nice.pro.theme.ThemeColors;
import so.nice.pro.util.AppUtils;
import so.nice.pro.util.DensityUtils;
import so.nice.pro.util.NetworkUtil;
import so.nice.pro.util.ScreenSize;
import so.nice.pro.util.UrlHashUtil;
import so.nice.pro.util.VideoFileUtil;
import so.nice.pro.http.base64.CryptoUtil;
import so.nice.pro.http.image.ImageOptions;

/**
 * 播放页面
 */
public class PlayerActivity extends AppCompatActivity implements DownloadListener, SnifferListener, VideoView.OnStateChangeListener,
        View.OnClickListener, StandardControlView.DefinitionListener, StandardControlView.SkipListener, SwitchView.OnClickCheckedListener {

    private static final String TAG = PlayerActivity.class.getSimpleName();
    public String name;
    // 源名
    public String source;
    // item
    public String item;
    public int sniffWaitTime;
    // m3u8,mp4...等
    public String playType;
    public String initialUrl;
    public String url;
    public String fromSource;
    public String json;
    private String targetRegex;
    private String targetExtensions;
    private String excludeRegex;
    private boolean closeNextAndMenu;
    private boolean customHeaderOnly;
    // 清晰度提示 -> 直播源
    private LinkedHashMap<String, TvChannel> tvChannels;
    // 当前清晰度
    private String currentTvKey;
    // 当前清晰度下标
    private int tvQualityIndex;
    private UrlProxy proxyServer;
    private int playerRetryCount;
    private boolean isTv, isLive;
    private DownloadService.DownloadBinder downloadBinder;
    private Intent downloadIntent;
    private boolean portraitMode;
    private M3u8Cacher m3u8Downloader;
    private M3u8Server hlsProxy;
    private LinearLayout titleLayout;

    public DKVideoView videoView;
    private VideoSniffer webSniffer;
    private SwitchView speedSwitch;
    private FlexboxLayout apiLayout;
    private WebCodeGetter epgLoader;
    private ImageLoader imageLoader;
    private StandardControlView videoController;
    public TextView titleView;
    public long savedPosition;
    public HashMap<String, String> headers;
    // 嗅探API
    private SubscribeManager subscribeManager;
    private PlayerDao progressDb;
    // 跳过若干时间
    private SkipDao skipDao;

    private boolean inFloatWindow;
    private ViewGroup originalParent;
    private float lastMoveX;
    private float lastMoveY;
    private float downRawX;
    private float downRawY;
    private View floatView;
    private boolean m3u8Active;
    private boolean skipNextPause;
    private boolean started;

    private int theme;
    private int savedProgress;
    private View exitView;
    private boolean exiting;
    private SwipeForExitLayout swipeExitLayout;
    private SharedPreferences themeSettings, appSettings;
    private LinearLayout webAgentLayout, netWarningLayout, loadingLayout, epgContainer;
    private ProgressRecordManager progressManager = new ProgressRecordManager();

    class ProgressRecordManager extends ProgressManager {
        @Override
        public long getSavedProgress(String url) {
            if (savedPosition != 0) {
                return savedPosition;
            }
            Integer position = progressDb.findPositionByLabel(name + source + item);
            if (position != null) {
                return position;
            }
            return savedProgress;
        }

        @Override
        public void saveProgress(String url, long progress) {
            // 使用progress变量保存视频当前播放位置
            PlayerItem playerItem = new PlayerItem();
            playerItem.setLabel(name + source + item);
            playerItem.setPosition((int) (progress > 0 ? progress : savedPosition));

            Integer id = progressDb.findIdByLabel(name + source + item);
            if (id != null) {
                playerItem.setId(id);
                progressDb.update(playerItem);
            } else {
                Integer nextId = progressDb.maxId();
                if (nextId == null) {
                    nextId = 0;
                }
                playerItem.setId(nextId + 1);
                progressDb.add(playerItem);
            }
        }
    }

    public class TvChannel {
        String host;
        int port;
        String url;
        boolean sniffing;

        public TvChannel(String url, boolean sniffing) {
            this.url = url;
            this.sniffing = sniffing;
        }

        public int getPort() {
            return port;
        }

        public String getHost() {
            return host;
        }

        public String getUrl() {
            return url;
        }

        public boolean isSniffing() {
            return sniffing;
        }

        public void setHostPort(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    @Override
    public void onSeekTo(int position) {
        savedProgress = position;
        SkipItem skipItem = new SkipItem();
        skipItem.setName(name);
        skipItem.setTime(position);
        Integer idByName = skipDao.findIdByName(name);
        if (idByName != null) {
            skipItem.setId(idByName);
            skipDao.update(skipItem);
        } else {
            Integer id = skipDao.maxId();
            if (id == null) {
                id = 0;
            }
            skipItem.setId(id + 1);
            skipDao.add(skipItem);
        }
    }

    @Override
    public void onSniffFailed(String message) {
        if (isTv) {
            switchTvQuality();
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onError(String msg) {
        videoView.post(this::playHlsSource);
    }

    private void playHlsSource() {
        playUrl(hlsProxy.getLocalUrl());
    }

    @Override
    public void onComplete(boolean success) {
        videoView.post(() -> showCacheError(success));
    }

    @Override
    public void onProgress(float percent) {

    }

    @Override
    public void onDefinitionSelected(String key) {
        currentTvKey = key;
        int index = 0;
        for (String channelKey : tvChannels.keySet()) {
            if (channelKey.equals(currentTvKey)) {
                tvQualityIndex = index;
                break;
            }
            index++;
        }
        if (proxyServer != null) {
            proxyServer.stop();
        }
        TvChannel tvChannel = tvChannels.get(key);
        url = tvChannel.getUrl();
        if (tvChannel.isSniffing()) {
            Toast.makeText(PlayerActivity.this, "嗅探中，请耐心等待！", Toast.LENGTH_SHORT).show();
            MediaInfo task = new MediaInfo(customHeaderOnly, name, source, item, url, targetRegex, targetExtensions, excludeRegex, tvChannel, sniffWaitTime);
            webAgentLayout = findViewById(R.id.webPlayer_agent_web);
            webSniffer = new VideoSniffer(this, this, webAgentLayout, theme);
            webSniffer.setListener(this);
            webSniffer.addTask(task);
            videoView.setVisibility(View.GONE);
        } else {
            playTvChannel(tvChannel);
        }
    }

    public void playTvChannel(TvChannel tvInfo) {
        if (tvInfo.getHost() != null) {
            proxyServer = new UrlProxy(tvInfo.getUrl(), tvInfo.getHost(), tvInfo.getPort());
            try {
                proxyServer.start();
                playUrl(proxyServer.getLocalUrl());
            } catch (IOException e) {
                e.printStackTrace();
                StringDecoder.decode("");
                Toast.makeText(this, "本地代理启动异常", Toast.LENGTH_SHORT).show();
            }
        } else {
            playUrl(tvInfo.getUrl());
        }
    }

    @Override
    public void onSniffed(SniffedVideo result) {
        if (isDestroyed()) return;
        url = result.getPlayUrl();
        webSniffer.destroy();
        playType = result.getType();
        if (!isLive && !isTv && (playType.equals("m3u8") || playType.equals("hls")) && !url.startsWith("file://")) {
            videoController.setSwitchViewListener(true, this);
        } else {
            if (!isLive && !isTv) {
                speedSwitch.setVisibility(View.GONE);
            }
        }
        loadingLayout.setVisibility(View.GONE);
        webAgentLayout.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        try {
            headers = new HashMap<>();
            JSONObject headerList = new JSONObject(result.getHeaders());
            Iterator<String> keys = headerList.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                headers.put(key, headerList.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (isTv) {
            TvChannel tvInfo = (TvChannel) result.getExtra();
            tvInfo.setUrl(url);
            tvInfo.sniffing = false;
            playTvChannel(tvInfo);
        } else {
            playWithSpeedMode(url);
            saveHistoryUrl(url);
            saveEnshrineUrl(url);
        }
        Toast.makeText(this, "嗅探成功！", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSniffStart() {
        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void onPlayStateChanged(int playState) {
        switch (playState) {
            case VideoView.STATE_ERROR:
                if (!NetworkUtil.isNetworkConnected(this) && !url.startsWith(StringDecoder.decode(""))) {
                    return;
                }
                // 切换清晰度重试
                if (isTv && tvSwitchCount < tvChannels.size() - 1) {
                    switchTvQuality();
                    return;
                }
                retryWithOtherPlayer();
                break;

            case VideoView.STATE_PLAYING:
                started = true;
                videoView.setScreenScaleType(videoController.getScale());
                if (!playType.equals("tv")) {
                    videoView.setSpeed(videoController.getSpeed());
                }
                if (m3u8Downloader != null && m3u8Active) {
                    m3u8Downloader.resumeDownload();
                }
                break;

            case VideoView.STATE_PAUSED:
                if (m3u8Downloader != null && m3u8Active) {
                    m3u8Downloader.pause();
                }
                break;

            case VideoView.STATE_PLAYBACK_COMPLETED:
                if (inFloatWindow) {
                    exitFloatWindow();
                }
                if (!closeNextAndMenu) {
                    if (!NetworkUtil.isNetworkConnected(PlayerActivity.this) && !url.startsWith(StringDecoder.decode(""))) {
                        return;
                    }
                    EventBus.getDefault().post(new EpisodeItem(fromSource, item, this));
                } else {
                    View btn = videoController.findViewById(R.id.lock);
                    if (btn.isSelected()) {
                        btn.setSelected(false);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
        switch (playerState) {
            case VideoView.PLAYER_NORMAL:
                if (!portraitMode) {
                    titleLayout.setVisibility(View.VISIBLE);
                }
                break;
            case VideoView.PLAYER_FULL_SCREEN:
                if (!portraitMode) {
                    titleLayout.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    public void sniffFromUrl() {
        if (!initialUrl.matches("http.*http.*")) {
            // 取域名判断解析接口
            Pattern p = Pattern.compile("https?://.*\\.(.*?)\\..*/");
            Matcher m = p.matcher(initialUrl);
            while (m.find()) {
                sniffApi(m.group(1));
                return;
            }
        }
        startWebSniff(null);
    }

    public void sniffUnknownUrl() {
        subscribeManager.requestData("sniffUrlSkip", new JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.has(initialUrl)) {
                    try {
                        JSONObject item = response.getJSONObject(initialUrl);
                        if (item.optBoolean("encrypted", false)) {
                            initialUrl = CryptoUtil.decrypt(item.getString(StringDecoder.decode("")));
                        } else {
                            initialUrl = item.getString(StringDecoder.decode(""));
                        }
                        url = initialUrl;
                        startWebSniff(null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    sniffFromUrl();
                }
            }

            @Override
            public void onError(String msg) {
                sniffFromUrl();
            }
        });
    }

    public boolean isOtherPlayer(String bootPlayer) {
        PlayerFactory factory = VideoViewManager.getConfig().mPlayerFactory;
        if (factory instanceof DKPlayerFactory && bootPlayer.equals("IjkPlayer")) {
            return false;
        } else if (factory instanceof ExoMediaPlayerFactory && bootPlayer.equals("ExoPlayer")) {
            return false;
        } else {
            return !(factory instanceof AndroidMediaPlayerFactory) || !bootPlayer.equals("MediaPlayer");
        }
    }

    public void setPlayInfo(String item, String initialUrl, String url, String headers, String playType) {
        videoView.release();
        this.savedPosition = 0;
        this.item = item;
        this.url = url;
        this.initialUrl = initialUrl;
        this.playType = playType;
        if ((playType.equals("m3u8") || this.playType.equals("hls")) && !this.url.startsWith("file://")) {
            videoController.setSwitchViewListener(true, this);
        } else {
            speedSwitch.setVisibility(View.GONE);
        }
        if (headers != null) {
            try {
                this.headers = new HashMap<>();
                JSONObject headerList = new JSONObject(headers);
                Iterator<String> keys = headerList.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    this.headers.put(key, headerList.getString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        reloadPlay();
        GridLayout layout = findViewById(R.id.item_menu_grid);
        for (int i = 0; i < layout.getChildCount(); i++) {
            TextView label = layout.getChildAt(i).findViewById(R.id.item_menu_label);
            label.setBackgroundTintList(ColorStateList.valueOf(label.getText().toString().equals(item) ? (Integer) ThemeColors.themes[theme][1] : Color.GRAY));
        }
        videoController.hideItemMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        if (!appSettings.getBoolean("closeWifiTips", false)
                && NetworkUtil.isMobileData(this) && APPAplication.adEnabled && !playType.equals("unknown") && (isTv || !url.startsWith("file://") && !url.contains("http://0.0.0.0:5555"))
        ) {
            netWarningLayout.setVisibility(View.VISIBLE);
        } else {
            resolveAndPlay();
        }
    }

    public void resolveAndPlay() {
        if (isTv) {
            videoController.setDefinitions(tvChannels.keySet(), this, tvQualityIndex);
        } else {
            String m3u8Path = null;
            if (!url.startsWith("file://")) {
                m3u8Path = VideoFileUtil.findLocalFile(this, name, source, item);
            }
            if (m3u8Path != null) {
                url = m3u8Path;
                playType = m3u8Path.substring(m3u8Path.lastIndexOf(".") + 1);
            }
            if (playType.equals("unknown")) {
                sniffUnknownUrl();
            } else {
                playWithSpeedMode(url);
                saveHistoryUrl(url);
                saveEnshrineUrl(url);
            }
        }
    }

    private void saveEnshrineUrl(String url) {
        EnshrineDao enshrineDao = new EnshrineDao(this);
        EnshrineItem enshrineItem = enshrineDao.findByName(name);
        if (enshrineItem != null) {
            enshrineItem.setPlayUrl(url);
            enshrineItem.setHeader(headers != null ? new JSONObject(headers).toString() : "");
            enshrineDao.updateById(enshrineItem, enshrineItem.getId());
        }
    }

    private void saveHistoryUrl(String url) {
        HistoryDao historyDao = new HistoryDao(this);
        HistoryItem historyItem = historyDao.findByName(name);
        if (historyItem != null) {
            historyItem.setPlayUrl(url);
            historyItem.setHeader(headers != null ? new JSONObject(headers).toString() : "");
            historyDao.updateById(historyItem, historyItem.getId());
        }
    }

    @SuppressLint("SetTextI18n")
    private void playUrl(String url) {
        if (videoView.getCurrentPlayState() != VideoView.STATE_IDLE) {
            videoView.release();
        }
        videoController.setTitle(name + " " + item);
        titleView.setText(name + " " + item);
        String siteHost = VideoSearcher.extractSiteHost(url);
        if (siteHost != null && headers == null) {
            headers = new HashMap<>();
        }
        if (headers != null) {
            if (siteHost != null && !headers.containsKey("Referer")) {
                headers.put("Referer", siteHost);
            }
            videoView.setUrl(url, headers);
        } else {
            videoView.setUrl(url);
        }
        videoView.setOnStateChangeListener(this);
        if (!isLive && !isTv) {
            videoView.setProgressManager(progressManager);
        }
        videoView.start();
        loadingLayout.setVisibility(View.GONE);
        if (!AppUtils.isAuthorized(this) && !APPAplication.firstLaunch) {
            WebCodeLoader instance = WebCodeLoader.getInstance(this);
            String md5 = UrlHashUtil.md5(AppUtils.getAppId(this));
            String apkKey = UrlHashUtil.md5(String.valueOf(APPAplication.apkSize));
            instance.requestData(md5, new ResultCallback() {
                @Override
                public void onSuccess(Object object) {
                    checkCode((String) object);
                }

                public void checkCode(String code) {
                    if (!apkKey.equals(code)) {
                        checkTrialTime(apkKey);
                    } else {
                        SharedPreferences dialog = getSharedPreferences("dialog", MODE_PRIVATE);
                        long check = dialog.getLong(apkKey, 0);
                        if (check == 0) {
                            return;
                        }
                        SharedPreferences.Editor editor = getSharedPreferences(StringDecoder.decode(""), MODE_PRIVATE).edit();
                        editor.putLong(apkKey, 0);
                        editor.apply();
                    }
                }

                @Override
                public void onError(String msg) {
                    checkTrialTime(apkKey);
                }
            });
        }
    }

    // 首次记录时间，超过期限后抛出异常
    public void checkTrialTime(String apkKey) {
        SharedPreferences dialog = getSharedPreferences("dialog", MODE_PRIVATE);
        long check = dialog.getLong(apkKey, 0);
        if (check == 0) {
            SharedPreferences.Editor editor1 = getSharedPreferences("dialog", MODE_PRIVATE).edit();
            editor1.putLong(apkKey, System.currentTimeMillis());
            editor1.apply();
        } else if (System.currentTimeMillis() - 174566684L > check) {
            throw new NullPointerException("player on a null object");
        }
    }

    public void initView() {
        overridePendingTransition(R.anim.entry, R.anim.exit);
        ImageLoaderConfiguration config = ImageOptions.createImageLoaderConfig(this);
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
        EventBus.getDefault().register(this);
        epgLoader = new WebCodeGetter(this, this);
        View rootView = getLayoutInflater().inflate(R.layout.activity_player, null);
        setContentView(rootView);
        titleLayout = rootView.findViewById(R.id.player_title);
        loadingLayout = rootView.findViewById(R.id.player_loading);
        netWarningLayout = rootView.findViewById(R.id.player_net_warning);
        epgContainer = rootView.findViewById(R.id.activity_epg_container);
        exitView = findViewById(R.id.player_exit_view);
        apiLayout = findViewById(R.id.activity_player_flex_for_api);
        themeSettings = getSharedPreferences("themeSetting", MODE_PRIVATE);
        appSettings = getSharedPreferences("setting", MODE_PRIVATE);
        theme = themeSettings.getInt("theme", 0);
        if (appSettings.getBoolean("openPlayerAd", false)) {
            WebCodeLoader.getInstance(this).requestData("adForPlayer",
                    new JsonObjectCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            loadAd(response);
                        }

                        @Override
                        public void onError(String msg) {

                        }
                    });
        }
        subscribeManager = SubscribeManager.getInstance(getApplicationContext());
        progressDb = new PlayerDao(this);
        skipDao = new SkipDao(this);
        Intent intent = getIntent();

        if (intent.hasExtra("snifferWaitTime")) {
            sniffWaitTime = intent.getIntExtra("snifferWaitTime", 0);
        }


        if (intent.hasExtra("isTv")) {
            isTv = intent.getBooleanExtra("isTv", false);
        }
        if (intent.hasExtra("isLive")) {
            isLive = intent.getBooleanExtra("isLive", false);
        }

        if (intent.hasExtra("sniffTargetRegex")) {
            targetRegex = intent.getStringExtra("sniffTargetRegex");
        }
        if (intent.hasExtra("sniffTargetExtensions")) {
            targetExtensions = intent.getStringExtra("sniffTargetExtensions");
        }
        if (intent.hasExtra("sniffExcludeRegex")) {
            excludeRegex = intent.getStringExtra("sniffExcludeRegex");
        }
        if (intent.hasExtra("sniffJustUseCustomHeader")) {
            customHeaderOnly = intent.getBooleanExtra("sniffJustUseCustomHeader", false);
        }
        if (intent.hasExtra("closeNextButtonAndItemMenu")) {
            closeNextAndMenu = intent.getBooleanExtra("closeNextButtonAndItemMenu", false);
        }
        if (intent.hasExtra("from")) {
            fromSource = intent.getStringExtra("from");
        }

        if (intent.hasExtra("header")) {
            String header = intent.getStringExtra("header");
            if (!header.equals("")) {
                try {
                    headers = new HashMap<>();
                    JSONObject headerList = new JSONObject(header);
                    Iterator<String> keys = headerList.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        headers.put(key, headerList.getString(key));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        playType = intent.getStringExtra("playType");
        if (isTv) {
            json = intent.getStringExtra("json");
            parseTvJson();
        } else {
            name = intent.getStringExtra("name");
            item = intent.getStringExtra("item");
            url = intent.getStringExtra("url");
            source = intent.getStringExtra("source");
            initialUrl = url;
        }

        initPlayer();

        WindowHelper.applyWindowFlags(this);
        if (intent.getBooleanExtra("actionbarIsWhite", false)) {
            WindowHelper.setStatusBarStyle(this, true);
        } else {
            WindowHelper.setStatusBarStyle(this, false);
        }
        titleView = rootView.findViewById(R.id.current_video_name);
        titleView.setText(name + " " + item);
        titleView.setSelected(true);

        swipeExitLayout = rootView.findViewById(R.id.swipableLayout);
        swipeExitLayout.setOnLayoutCloseListener(this::onExitRequested);

        int fullScreenHeight = ScreenSize.getScreenHeight(this);
        int screenWidth = ScreenSize.getScreenWidth(this);
        int playerHeight;
        int linkHeight;
        if (fullScreenHeight / 4 * 3 < screenWidth) {
            portraitMode = true;
            titleLayout.setVisibility(View.GONE);
            playerHeight = DensityUtils.dpToPx(this, 40.0F);
            playerHeight = fullScreenHeight + playerHeight > screenWidth ? fullScreenHeight - playerHeight : fullScreenHeight;
            linkHeight = 0;
        } else {
            linkHeight = (int) (fullScreenHeight * 0.25);
            playerHeight = (int) (screenWidth / 1.7777777);
        }
        exitView.setOnClickListener(this);
        ViewGroup.LayoutParams exitParams = exitView.getLayoutParams();
        exitParams.height = linkHeight;
        exitView.setLayoutParams(exitParams);
        playerFrame = rootView.findViewById(R.id.player_view_frame);
        ViewGroup.LayoutParams params = playerFrame.getLayoutParams();
        params.height = playerHeight;
        playerFrame.setLayoutParams(params);
    }

    public void bindControllerListeners() {
        // 点击跳集
        videoController.setOnNextListener(() -> {
            postPlayEvent();
        });
        videoController.setOnOpenItemMenuListener(this::postItemMenuEvent);
    }

    private void postPlayEvent() {
        EventBus.getDefault().post(new EpisodeItem(fromSource, item, this));
    }

    private void postItemMenuEvent(GridLayout layout) {
        EventBus.getDefault().post(new GridItem(fromSource, layout, this));
    }

    public void playWithSpeedMode(String url) {
        if (!isLive && !isTv && playType != null && (playType.equals("m3u8") || playType.equals("hls")) && appSettings.getBoolean("speedMode", false)) {
            speedSwitch.setChecked(true);
        } else {
            playUrl(url);
        }
    }

    public void pushToTv() {
        if (isLive || isTv || url.startsWith("file://")) {
            Toast.makeText(this, "暂不支持下载视频投屏", Toast.LENGTH_SHORT).show();
        } else if (playType.equals("unknown")) {
            Toast.makeText(this, "嗅探完成后重试！", Toast.LENGTH_SHORT).show();
        } else {
            long duration = videoView.getDuration();
            if (duration <= 0 || !videoView.isPlaying()) {
                Toast.makeText(this, "开始播放后重试！", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(this, UpnPActivity.class);
            intent.putExtra("duration", (int) duration);
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

    public void reloadPlay() {
        if (speedSwitch.isChecked()) {
            showSpeedModeGuide();
        } else {
            videoController.findViewById(R.id.loading).setVisibility(View.VISIBLE);
            m3u8Active = false;
            playUrl(url);
            if (m3u8Downloader != null) {
                m3u8Downloader.clearCache(url);
                m3u8Downloader.stopAll();
            }
            if (hlsProxy != null) {
                hlsProxy.stop();
            }
        }
    }

    private void onExitRequested() {
        exitWithAnimation();
    }

    @Override
    @SuppressLint("NewApi")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.player_add_download_task:
                downloadCurrent();
                break;
            case R.id.player_add_shortcut:
                addShortcut();
                Toast.makeText(this, "已创建桌面快捷方式", Toast.LENGTH_SHORT).show();
                break;
            case R.id.item_api_label:
                apiLabelClickEvent(v);
                break;
            case R.id.player_exit_view:
                exitWithAnimation();
                break;
            case R.id.activity_player_ad:
                openAdUrl(v);
                break;
            case R.id.player_push_to_tv:
                pushToTv();
                break;
            case R.id.player_share:
                shareVideo();
                break;
            case R.id.player_continue:
                APPAplication.adEnabled = false;
                netWarningLayout.setVisibility(View.GONE);
                resolveAndPlay();
                break;
            default:
                break;
        }
    }

    public void shareVideo() {
        if (isTv) {
            Toast.makeText(this, "不支持直播分享！", Toast.LENGTH_SHORT).show();
        } else if (playType.equals("unknown")) {
            Toast.makeText(this, "嗅探完成后重试！", Toast.LENGTH_SHORT).show();
        } else {
            ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            manager.setPrimaryClip(ClipData.newPlainText("分享视频", url));
            Toast.makeText(this, "已复制！", Toast.LENGTH_SHORT).show();

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "分享视频：" + name + " " + item + "\n" + url);
            shareIntent = Intent.createChooser(shareIntent, getResources().getText(R.string.app_name));
            startActivity(shareIntent);
        }
    }

    public void addShortcut() {
        Intent shortcut = new Intent(getApplicationContext(), PlayerActivity.class);
        shortcut.putExtra("playType", playType);
        shortcut.putExtra("isTv", isTv);
        shortcut.putExtra("isLive", isLive);
        if (isTv) {
            shortcut.putExtra("json", json);
        } else {
            shortcut.putExtra("name", name);
            shortcut.putExtra("item", item);
            shortcut.putExtra("url", url);
            shortcut.putExtra("source", source);
            shortcut.putExtra(StringDecoder.decode(""), playType);
            shortcut.putExtra("closeNextButtonAndItemMenu", true);
        }

        if (headers != null && headers.size() != 0) {
            shortcut.putExtra("header", new JSONObject(headers).toString());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager mShortcutManager = (ShortcutManager) getApplicationContext().getSystemService(SHORTCUT_SERVICE);
            if (mShortcutManager.isRequestPinShortcutSupported()) {
                Intent pinIntent = new Intent(getApplicationContext(), PlayerActivity.class);
                pinIntent.putExtras(shortcut);
                pinIntent.setAction(Intent.ACTION_VIEW);
                ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(getApplicationContext(), name + " " + item)
                        .setIcon(Icon.createWithResource(getApplicationContext(), R.drawable.logo_sonice_pro))
                        .setShortLabel(name + " " + item)
                        .setIntent(pinIntent)
                        .build();
                PendingIntent pinnedShortcutCallbackIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                        new Intent(getApplicationContext(), PlayerActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                mShortcutManager.requestPinShortcut(pinShortcutInfo, pinnedShortcutCallbackIntent.getIntentSender());
            }
        } else {
            Intent addShortcutIntent = new Intent(
                    "com.android.launcher.action.INSTALL_SHORTCUT");
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name + " " + item);
            addShortcutIntent.putExtra("duplicate", false);//是否允许重复
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.logo_sonice_pro));
            shortcut.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut);
            sendBroadcast(addShortcutIntent);
        }
    }

    private void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
            enterFloatWindow();
        } else {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            Toast.makeText(this, "开启悬浮窗权限后重试！", Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public void enterFloatWindow() {
        if (videoView.getCurrentPlayState() == VideoView.STATE_IDLE) {
            Toast.makeText(this, "请播放后重试！", Toast.LENGTH_SHORT).show();
            return;
        }
        floatView = videoView.getRenderView().getView();
        originalParent = (ViewGroup) floatView.getParent();
        originalParent.removeView(floatView);
        int width = ScreenSize.getScreenWidth(this);
        int height = ScreenSize.getScreenHeight(this);
        if (height < width) {
            width = height;
        }
        height = (int) (width / 1.7777777);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        floatLayoutParams = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) : Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT)
                : new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_TOAST);
        floatLayoutParams.height = height;
        floatLayoutParams.width = width;
        floatLayoutParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        floatView.setOnTouchListener((v, event) -> onFloatTouch(v, event));
        windowManager.addView(floatView, floatLayoutParams);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
        floatView.invalidate();
        inFloatWindow = true;
    }

    private WindowManager.LayoutParams floatLayoutParams;
    private WindowManager windowManager;
    private FrameLayout playerFrame;

    // 拖动悬浮窗，按下与抬起位置相同时退出悬浮窗
    private boolean onFloatTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawY = event.getRawY();
                downRawX = event.getRawX();
                lastMoveY = downRawY;
                lastMoveX = downRawX;
                break;
            case MotionEvent.ACTION_MOVE:
                float rawY = event.getRawY();
                float rawX = event.getRawX();
                float yOffset = rawY - lastMoveY;
                float xOffset = rawX - lastMoveX;
                floatLayoutParams.y = (int) (floatLayoutParams.y + yOffset);
                floatLayoutParams.x = (int) (floatLayoutParams.x + xOffset);
                windowManager.updateViewLayout(floatView, floatLayoutParams);
                lastMoveY = rawY;
                lastMoveX = rawX;
                break;
            case MotionEvent.ACTION_UP:
                if (downRawY == event.getRawY() && downRawX == event.getRawX()) {
                    exitFloatWindow();
                }
                break;
            default:
                return false;
        }
        return false;
    }

    private void exitFloatWindow() {
        windowManager.removeViewImmediate(floatView);
        floatView.setLayoutParams(makeCenterLayoutParams(floatView));
        originalParent.addView(floatView, 0);
        originalParent.setLayoutParams(makeCenterLayoutParams(originalParent));
        ActivityManager manager = ((ActivityManager) getSystemService(ACTIVITY_SERVICE));
        manager.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
        floatView.invalidate();
        inFloatWindow = false;
    }

    public ViewGroup.LayoutParams makeCenterLayoutParams(View view) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        return params;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!isTv && !isLive) {
            progressManager.saveProgress(url, videoView.getCurrentPosition());
        }
        if (!inFloatWindow) {
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (inFloatWindow) {
            exitFloatWindow();
        } else {
            videoView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (downloadBinder != null && downloadBinder.isStopWhenEmpty() && (downloadBinder.getTasks() == null || downloadBinder.getTasks().size() == 0)) {
            stopService(downloadIntent);
        }
        if (!isTv && !isLive) {
            progressManager.saveProgress(url, videoView.getCurrentPosition());
        }
        videoView.release();
        if (proxyServer != null) {
            proxyServer.stop();
        }
        if (hlsProxy != null) {
            hlsProxy.stop();
        }
        if (m3u8Downloader != null) {
            m3u8Downloader.stopAll();
            m3u8Downloader.interrupt();
        }
        if (webSniffer != null) {
            webSniffer.destroy();
        }
        VideoFileUtil.deleteRecursively(new File(getExternalCacheDir(), ".video"));
        overridePendingTransition(R.anim.entry, R.anim.exit);
    }

    @Override
    public void onBackPressed() {
        if (!videoView.onBackPressed()) {
            super.onBackPressed();
        }
    }

    public void apiLabelClickEvent(View v) {
        for (int i = 0; i < apiLayout.getChildCount(); i++) {
            TextView textView = apiLayout.getChildAt(i).findViewById(R.id.item_api_label);
            textView.setTextColor(Color.parseColor("#6C6C6C"));
        }
        TextView clicked = v.findViewById(R.id.item_api_label);
        clicked.setTextColor((Integer) ThemeColors.themes[theme][1]);
        SharedPreferences.Editor editor = appSettings.edit();
        editor.putString("lastApi", clicked.getText().toString());
        editor.apply();
        startWebSniff((String) v.getTag());
    }

    public void startWebSniff(String url) {
        videoView.release();
        videoView.setVisibility(View.GONE);
        webAgentLayout = findViewById(R.id.webPlayer_agent_web);
        webAgentLayout.removeAllViews();
        webAgentLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        if (webSniffer != null) {
            webSniffer.destroy();
        }
        MediaInfo task = new MediaInfo(customHeaderOnly, name, source, item, (url == null ? "" : url) + initialUrl, targetRegex, targetExtensions, excludeRegex, sniffWaitTime);
        webSniffer = new VideoSniffer(this, this, webAgentLayout, theme);
        webSniffer.setListener(this);
        webSniffer.addTask(task);
    }

    public void sniffApi(String key) {
        subscribeManager.requestData("analysisApi", new JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject analysisApiList) {
                try {
                    showApiList(analysisApiList, key);
                } catch (JSONException e) {
                    e.printStackTrace();
                    startWebSniff(null);
                }
            }

            @Override
            public void onError(String msg) {
                StringDecoder.decode("");
                StringDecoder.decode("");
                startWebSniff(null);
            }
        });
    }

    /**
     * @param analysisApiList 解析接口列表
     */
    public void showApiList(JSONObject analysisApiList, String siteKey) throws JSONException {
        apiLayout.removeAllViews();
        findViewById(R.id.player_api_scroll_view).setVisibility(View.VISIBLE);
        findViewById(R.id.activity_player_tips_view).setVisibility(View.GONE);
        findViewById(R.id.activity_player_ad).setVisibility(View.GONE);
        LayoutInflater inflater = getLayoutInflater();
        String lastApi = appSettings.getString("lastApi", null);
        View defaultView = null;
        Iterator<String> iterator = analysisApiList.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONObject value = analysisApiList.getJSONObject(key);
            boolean add = false;
            JSONArray support = value.getJSONArray("support");
            for (int i = 0; i < support.length(); i++) {
                if (support.getString(i).equals(siteKey)) {
                    add = true;
                    break;
                }
            }
            if (add) {
                View itemView = inflater.inflate(R.layout.item_api_label, apiLayout, false);
                if (defaultView == null || key.equals(lastApi)) {
                    defaultView = itemView;
                }
                TextView label = itemView.findViewById(R.id.item_api_label);
                label.setText(key);
                label.setTextColor(Color.parseColor("#6C6C6C"));
                itemView.setTag(value.optBoolean("encrypted", false) ? CryptoUtil.decrypt(value.getString("api")) : value.getString(StringDecoder.decode("")));
                itemView.setOnClickListener(this);
                apiLayout.addView(itemView);
            }
        }
        if (defaultView != null) {
            TextView textView = defaultView.findViewById(R.id.item_api_label);
            textView.setTextColor((Integer) ThemeColors.themes[theme][1]);
            startWebSniff((String) defaultView.getTag());
        } else {
            startWebSniff(null);
        }
    }

    private void onGuideConfirm(DialogInterface dialog, int which) {
        startSpeedModeTest();
    }

    private void onGuideNeverShow(DialogInterface dialog, int id) {
        SharedPreferences settings = getSharedPreferences("dialog", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("speedModeGuide", false);
        editor.apply();
        startSpeedModeTest();
    }

    private void onGuideCancel(DialogInterface dialogInterface) {
        skipNextPause = true;
        speedSwitch.setChecked(false);
    }

    public void showSpeedModeGuide() {
        SharedPreferences settings = getSharedPreferences("dialog", MODE_PRIVATE);
        boolean showGuide = settings.getBoolean("speedModeGuide", true);
        if (showGuide) {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setMessage("此模式仅适合播一会卡一会时使用，日常播放不推荐！");
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "好的", this::onGuideConfirm);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "不再提示", this::onGuideNeverShow);
            dialog.setOnCancelListener(this::onGuideCancel);
            dialog.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor((Integer) ThemeColors.themes[theme][1]);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor((Integer) ThemeColors.themes[theme][2]);
        } else {
            startSpeedModeTest();
        }
    }

    private int tvSwitchCount;

    public void switchTvQuality() {
        if (tvChannels.isEmpty() || TextUtils.isEmpty(currentTvKey)) {
            return;
        }
        for (String tvChannel : tvChannels.keySet()) {
            if (tvChannel.equals(currentTvKey)) {
                tvQualityIndex++;
                if (tvQualityIndex == tvChannels.size()) {
                    tvQualityIndex = 0;
                }
            }
        }
        Toast.makeText(PlayerActivity.this, "正在切换清晰度！", Toast.LENGTH_SHORT).show();
        videoController.setDefinitions(tvChannels.keySet(), PlayerActivity.this, tvQualityIndex);
        tvSwitchCount++;
    }


    public void startSpeedModeTest() {
        VideoTypeGetter getter = new VideoTypeGetter(url, new VideoTypeListener() {
            @Override
            public void onVideoType(VideoTypeResult response) {
                runOnUiThread(() -> handleVideoType(response));
            }

            @Override
            public void onError(String message) {
                runOnUiThread(() -> {
                    skipNextPause = true;
                    speedSwitch.setChecked(false);
                    Toast.makeText(PlayerActivity.this.getApplication(), "启动失败！", Toast.LENGTH_SHORT).show();
                });
            }

            private void handleVideoType(VideoTypeResult result) {
                if (result.getType().equals("m3u8")) {
                    m3u8Active = true;
                    startHlsProxy(url, result.getResponse());
                    videoController.findViewById(R.id.loading).setVisibility(View.VISIBLE);
                } else {
                    skipNextPause = true;
                    speedSwitch.setChecked(false);
                    Toast.makeText(PlayerActivity.this, "此视频不支持极速模式！", Toast.LENGTH_SHORT).show();
                }
            }
        });
        getter.start();
    }

    public void initPlayer() {
        savedPosition = 0;
        videoController = new StandardControlView(this);
        videoController.setEnableOrientation(appSettings.getBoolean("orientation", true));
        if (isTv || isLive) {
            videoController.setupWithTips(true, isTv);
        } else {
            videoController.setupDefault(false);
            if (!closeNextAndMenu) {
                bindControllerListeners();
            }
            float speed = appSettings.getFloat("playerSpeed", 1f);
            videoController.setSpeed(speed);
            videoController.highlightSpeed(speed);
            speedSwitch = videoController.getSwitchView();
            if ((playType.equals("m3u8") || playType.equals("hls")) && !url.startsWith("file://")) {
                videoController.setSwitchViewListener(true, this);
            }
        }
        String scale = appSettings.getString("playerScale", "默认比例");
        for (int i = 0; i < StandardControlView.SCALE_NAMES.length; i++) {
            if (scale.equals(StandardControlView.SCALE_NAMES[i])) {
                videoController.setScale(i);
                videoController.highlightScale(i);
            }
        }
        videoController.setOnTinyListener(this::requestOverlayPermission);
        videoController.setOnRotateScreenListener(this::toggleOrientation);
        Integer time = skipDao.findTimeByName(name);
        if (time != null) {
            savedProgress = time;
        }
        SimpleDateFormat minuteFormat = new SimpleDateFormat("m");
        SimpleDateFormat secondFormat = new SimpleDateFormat("s");
        int minutes = Integer.parseInt(minuteFormat.format(savedProgress));
        int seconds = Integer.parseInt(secondFormat.format(savedProgress));
        videoController.setSkipTime(minutes, seconds, this);
        videoView = findViewById(R.id.player);
        videoView.setVideoController(videoController);
        videoView.setVisibility(View.VISIBLE);
        String bootPlayer = !isTv && !isLive
                ? appSettings.getString("playerBoot", StringDecoder.decode("")) : appSettings.getString("tvBoot", StringDecoder.decode(""));
        if (isOtherPlayer(bootPlayer)) {
            // 按设置选择播放内核
            PlayerFactory factory;
            if (bootPlayer.equals(StringDecoder.decode(""))) {
                factory = DKPlayerFactory.create();
            } else if (bootPlayer.equals(StringDecoder.decode(""))) {
                factory = ExoMediaPlayerFactory.create();
            } else if (bootPlayer.equals("MediaPlayer")) {
                factory = AndroidMediaPlayerFactory.create();
            } else {
                throw new UnknownFormatFlagsException("unknown player boot");
            }
            videoView.setPlayerFactory(factory);
        }
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        super.setRequestedOrientation(requestedOrientation);
    }


    public void parseTvJson() {
        try {
            JSONObject jsonObject = new JSONObject(json);
            name = jsonObject.getString("tvName");
            item = "";
            if (jsonObject.has(StringDecoder.decode(""))) {
                String url = "http://iepg.app.cctv.com/api/getEPG/" + jsonObject.getString(StringDecoder.decode("")) + new SimpleDateFormat("/yyyy/MM/dd").format(new Date());
                epgLoader.fetchUrlDefault(url);
            }
            tvChannels = new LinkedHashMap<>();
            JSONArray tvList = new JSONArray(jsonObject.getString("tvList"));
            for (int i = 0; i < tvList.length(); i++) {
                JSONObject info = tvList.getJSONObject(i);
                String tvUrl = info.optBoolean("encrypted", false)
                        ? CryptoUtil.decrypt(info.getString(StringDecoder.decode("")))
                        : info.getString(StringDecoder.decode(""));
                TvChannel channel = new TvChannel(tvUrl, info.has(StringDecoder.decode("")) && info.optBoolean(StringDecoder.decode("")));
                if (info.has(StringDecoder.decode("")) && info.has(StringDecoder.decode(""))) {
                    channel.setHostPort(info.getString(StringDecoder.decode("")), info.getInt(StringDecoder.decode("")));
                }
                tvChannels.put(info.getString("tvUrlTips"), channel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadEpg(WebCodeSuccess event) {
        findViewById(R.id.activity_player_tips_view).setVisibility(View.GONE);
        findViewById(R.id.activity_player_scroll_view).setVisibility(View.VISIBLE);
        findViewById(R.id.activity_player_ad).setVisibility(View.GONE);
        String epgJson = event.getSource();
        try {
            long now = Long.parseLong(String.valueOf(new Date().getTime()).substring(0, 10));
            epgContainer.removeAllViews();
            JSONObject jsonObject = new JSONObject(epgJson);
            JSONArray epgList = jsonObject.getJSONArray("EPG");
            for (int i = 0; i < epgList.length(); i++) {
                JSONObject info = epgList.getJSONObject(i);
                if (Long.parseLong(info.getString("endTime")) > now) {
                    View frame = getLayoutInflater().inflate(R.layout.item_tv_epg, epgContainer, false);
                    TextView time = frame.findViewById(R.id.item_epg_time);
                    TextView label = frame.findViewById(R.id.item_epg_name);
                    Long timestamp = Long.parseLong(info.getString("startTime") + "000");
                    Date d = new Date(timestamp);
                    time.setText(new SimpleDateFormat("HH:mm").format(d));
                    label.setText(info.getString("title"));
                    epgContainer.addView(frame);
                    if (epgContainer.getChildCount() == 1) {
                        time.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadAd(JSONObject object) {
        try {
            JSONArray adList = object.getJSONArray("adList");
            JSONObject adDetail = adList.getJSONObject(new Random().nextInt(adList.length()));
            ImageView ad = findViewById(R.id.activity_player_ad);
            imageLoader.displayImage(adDetail.getString("picture"), ad);
            ad.setOnClickListener(this);
            ad.setTag(adDetail.getString("url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void openAdUrl(View v) {
        String url = (String) v.getTag();
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri openUrl = Uri.parse(url);
            intent.setData(openUrl);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "无法打开", Toast.LENGTH_SHORT).show();
        }
    }

    private void startHlsProxy(String url, Response response) {
        if (!isLive && !isTv && playType != null && (playType.equals("m3u8") || playType.equals("hls"))) {
            if (response == null) {
                m3u8Downloader = new M3u8Cacher(url, getCacheFile(url));
            } else {
                m3u8Downloader = new M3u8Cacher(response, getCacheFile(url));
            }
            if (headers != null && headers.size() != 0) {
                m3u8Downloader.setHeaders(headers);
            }
            m3u8Downloader.setThreadCount(appSettings.getInt("cacherThreadCount", 4));
            m3u8Downloader.setLive(true);
            m3u8Downloader.setListener(this);
            m3u8Downloader.start();
            hlsProxy = new M3u8Server(url, getCacheFile(url), m3u8Downloader);
            try {
                hlsProxy.start();
            } catch (IOException e) {
                e.printStackTrace();
                StringDecoder.decode("");
                Toast.makeText(this, "本地代理启动异常", Toast.LENGTH_SHORT).show();
            }
        } else {
            playUrl(url);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeSuccess(WebCodeSuccess event) {
        if (event.getData() != this) {
            return;
        }
        loadEpg(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeFailure(WebCodeFailure event) {
        if (event.getData() != this) {
            return;
        }
        Toast.makeText(this, "数据获取失败，请检查网络设置！", Toast.LENGTH_SHORT).show();
    }

    // 换用另一个播放内核重试，最多两次
    public void retryWithOtherPlayer() {
        if (playerRetryCount >= 2) {
            return;
        }
        PlayerFactory factory = VideoViewManager.getConfig().mPlayerFactory;
        if (factory instanceof DKPlayerFactory) {
            videoView.setPlayerFactory(isTv || isLive ? ExoMediaPlayerFactory.create() : AndroidMediaPlayerFactory.create());
        } else if (factory instanceof ExoMediaPlayerFactory) {
            videoView.setPlayerFactory(isTv || isLive ? AndroidMediaPlayerFactory.create() : DKPlayerFactory.create());
        } else if (factory instanceof AndroidMediaPlayerFactory) {
            videoView.setPlayerFactory(isTv || isLive ? DKPlayerFactory.create() : ExoMediaPlayerFactory.create());
        }

        if (started && !url.equals(initialUrl)) {
            playType = "unknown";
            resolveAndPlay();
        } else {
            playWithSpeedMode(url);
        }
        playerRetryCount++;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (videoController.isLocked()) {
                Toast.makeText(this, "请先解锁", Toast.LENGTH_SHORT).show();
                return false;
            }
            //横屏时先退出全屏
            if (videoView.isFullScreen()) {
                videoView.stopFullScreen();
                PlayerActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return true;
            } else {
                exitWithAnimation();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void exitWithAnimation() {
        if (exiting) {
            return;
        }
        exiting = true;
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.exit);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        swipeExitLayout.startAnimation(animation);
    }

    public void downloadCurrent() {
        if (isTv || isLive) {
            Toast.makeText(this, StringDecoder.decode(""), Toast.LENGTH_SHORT).show();
            return;
        }
        if (playType.equals("unknown")) {
            Toast.makeText(this, StringDecoder.decode(""), Toast.LENGTH_SHORT).show();
            return;
        }
        if (name == null || name.equals("")) {
            name = new SimpleDateFormat("yyMMdd").format(new Date());
        }
        if (source == null || source.equals("")) {
            source = new SimpleDateFormat("mm").format(new Date());
        }
        if (item == null || item.equals("")) {
            item = new SimpleDateFormat("ss").format(new Date());
        }
        downloadIntent = new Intent(this, DownloadService.class);
        downloadIntent.putExtra("startId", 4547670);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(downloadIntent);
        } else {
            startService(downloadIntent);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadBinder(DownloadService.DownloadBinder binder) {
        if (binder.getCommand() != 4547670) {
            return;
        }
        binder.addTask(playType, true, source, name, item, url, headers, null);
        downloadBinder = binder;
        Toast.makeText(this.getApplication(), "已添加！", Toast.LENGTH_SHORT).show();
    }

    private void toggleOrientation() {
        //设置旋转传感器
        videoController.setEnableOrientation(false);
        int orientation = getRequestedOrientation();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void showCacheError(boolean success) {
        if (!success) {
            if (isDestroyed()) return;
            Toast.makeText(this, "缓存异常", Toast.LENGTH_SHORT).show();
        }
    }

    public File getCacheFile(String initialUrl) {
        File cacheDir = new File(getExternalCacheDir(), ".video");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return new File(cacheDir, UrlHashUtil.shortHash(initialUrl));
    }

    @Override
    public void onClick() {
        if (skipNextPause) {
            skipNextPause = false;
            return;
        }
        if (videoView != null) {
            savedPosition = videoView.getCurrentPosition();
        }
        reloadPlay();
    }
}

package so.nice.pro.Activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import so.nice.pro.APPAplication;
import so.nice.pro.R;
import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.window.WindowHelper;
import so.nice.pro.theme.ThemeColors;
import so.nice.pro.util.DensityUtils;
import so.nice.pro.util.StatusBarUtil;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {
    private LinearLayout playerLayout;
    private LinearLayout cacherLayout;
    private LinearLayout otherLayout;
    private LinearLayout matchLayout;
    private LinearLayout customJsonLayout;
    private LinearLayout actionBarContainer;
    private SharedPreferences settingPrefs;
    private SharedPreferences.Editor prefsEditor;
    private int themeIndex;
    private View downloadItemView;

    public void populateItems() {
        addSettingItem(playerLayout, 258, "视频播放倍速", "指定倍速，减少调倍速次数", String.valueOf(settingPrefs.getFloat("playerSpeed", 1.0f)));
        addSettingItem(playerLayout, 272, "播放器长按时倍速", "播放器解锁状态下长按播放倍速", String.valueOf(settingPrefs.getFloat("onLongTouchSpeed", 2.25f)));
        addSettingItem(playerLayout, 259, "视频缩放比例", "指定缩放比例，减少调缩放比例次数", settingPrefs.getString("playerScale", "默认比例"));
        addSettingItem(playerLayout, 261, "隐藏播放器底部进度条", "强迫症选项", settingPrefs.getBoolean("hideBottomProgressBar", false) ? "是" : StringDecoder.decode(""));
        addSettingItem(playerLayout, 263, "关闭流量提示", "流量太多", settingPrefs.getBoolean("closeWifiTips", false) ? StringDecoder.decode("") : StringDecoder.decode(""));
        addSettingItem(playerLayout, 264, "点播内核", "播放异常时可尝试切换", settingPrefs.getString("playerBoot", "ExoPlayer"));
        addSettingItem(playerLayout, 273, "直播内核", "播放异常时可尝试切换", settingPrefs.getString("tvBoot", "IjkPlayer"));
        addSettingItem(playerLayout, 265, "旋转切换横竖屏", "转动屏幕切换播放器全屏/半屏", settingPrefs.getBoolean("orientation", true) ? StringDecoder.decode("") : StringDecoder.decode(""));
        addSettingItem(cacherLayout, 257, "极速模式", "多线程缓存m3u8视频，边缓存边播放", settingPrefs.getBoolean("speedMode", false) ? StringDecoder.decode("") : StringDecoder.decode(""));
        addSettingItem(cacherLayout, 513, "极速模式线程数", "适当调整，最大值12", String.valueOf(settingPrefs.getInt("cacherThreadCount", 4)));
        addSettingItem(cacherLayout, 514, "单任务下载线程数", "适当调整，单任务线程数x任务数最大值36", String.valueOf(settingPrefs.getInt("singleTaskThreadCount", 12)));
        addSettingItem(cacherLayout, 515, "同时下载任务数", "适当调整，任务数x单任务线程数最大值36", String.valueOf(settingPrefs.getInt("taskCount", 2)));
        addSettingItem(cacherLayout, 516, "下载完自动合并", "无剪辑需求不建议开启", settingPrefs.getBoolean("autoMerge", false) ? StringDecoder.decode("") : StringDecoder.decode(""));
        addSettingItem(cacherLayout, 517, "下载路径", settingPrefs.getString("downloadPath", getExternalFilesDir("下载").getAbsolutePath()), "");
        addSettingItem(otherLayout, 770, "服务器", "无特殊原因不切换，杀进程后生效", StringDecoder.decode(settingPrefs.getBoolean("testServer", false) ? "" : ""));
        if (!APPAplication.isDebug) {
            addSettingItem(otherLayout, 769, "速看和首页换位", "强迫症选项，重启生效", settingPrefs.getBoolean("homeToFirst", false) ? StringDecoder.decode("") : StringDecoder.decode(""));
        }
        addSettingItem(otherLayout, 771, "不显示速看页", StringDecoder.decode(""), settingPrefs.getBoolean("closeSpeedPlay", false) ? StringDecoder.decode("") : StringDecoder.decode(""));
        addSettingItem(otherLayout, 775, "不显页速看页短视频", "只显示自定义或订阅内容，杀进程后生效", settingPrefs.getBoolean("closeJingyanSv", false) ? StringDecoder.decode("") : StringDecoder.decode(""));
        addSettingItem(otherLayout, 772, "不显示直播页", StringDecoder.decode(""), settingPrefs.getBoolean("closeTV", false) ? StringDecoder.decode("") : StringDecoder.decode(""));
        addSettingItem(otherLayout, 773, "不显页面选择栏", "首页底部页面选择栏(BottomBar)，重启生效", settingPrefs.getBoolean("closeBottomBar", false) ? StringDecoder.decode("") : StringDecoder.decode(""));
        addSettingItem(otherLayout, 774, "发送异常日志", "出现异常后可以将日志发给开发者哦", "");

        if (!APPAplication.isDebug) {
            addSettingItem(matchLayout, 1024, "默认来源模式", "来源模式不同体验也不同", StringDecoder.decode(settingPrefs.getBoolean("useSniffer", false) ? "" : ""));
        }
        if (!APPAplication.isDebug) {
            addSettingItem(matchLayout, 1025, "匹配视频年份", "开启更精准，关闭更多资源", settingPrefs.getBoolean("matchYear", true) ? "开" : StringDecoder.decode(""));
        }
        if (!APPAplication.isDebug) {
            addSettingItem(matchLayout, 1026, "匹配视频类型", StringDecoder.decode(""), settingPrefs.getBoolean("matchType", true) ? StringDecoder.decode("") : StringDecoder.decode(""));
        }
    }

    public void addSettingItem(ViewGroup layout, int id, String title, String info, String state) {
        View itemView = getLayoutInflater().inflate(R.layout.item_setting, layout, false);
        itemView.setId(id);
        itemView.setOnClickListener(this);
        ((TextView) itemView.findViewById(R.id.item_setting_title)).setText(title);
        ((TextView) itemView.findViewById(R.id.item_setting_info)).setText(info);
        ((TextView) itemView.findViewById(R.id.item_setting_state)).setText(state);
        layout.addView(itemView);
    }

    public void initViews() {
        WindowHelper.setStatusBarStyle(this, true);
        WindowHelper.applyWindowFlags(this);
        this.themeIndex = getSharedPreferences("themeSetting", Context.MODE_PRIVATE).getInt("theme", 0);

        this.actionBarContainer = findViewById(R.id.stting_actionbar_container);
        actionBarContainer.setPadding(0, (int) StatusBarUtil.getStatusBarHeight(this), 0, 0);
        actionBarContainer.setBackgroundColor(Color.parseColor("#FFFAFAFA"));
        ((TextView) actionBarContainer.findViewById(R.id.actionbar_refresh_title)).setText("基础设置");

        this.playerLayout = findViewById(R.id.activity_setting_player_layout);
        this.cacherLayout = findViewById(R.id.activity_setting_cacher_layout);
        this.otherLayout = findViewById(R.id.activity_setting_other_layout);
        this.customJsonLayout = findViewById(R.id.activity_custom_json_layout);
        this.matchLayout = findViewById(R.id.activity_setting_match_layout);

        if (APPAplication.isDebug) {
            ((TextView) findViewById(R.id.custom_tips)).setText("自定义");
        }

        this.settingPrefs = getSharedPreferences("setting", Context.MODE_PRIVATE);
        this.prefsEditor = this.settingPrefs.edit();

    }

    public void showResetDialog() {
        AlertDialog resetDialog = new AlertDialog.Builder(this).create();
        resetDialog.setMessage("您将还原所有设置，部分设置将在下次启动时生效！");
        resetDialog.setButton(AlertDialog.BUTTON_POSITIVE, "继续", (dialogInterface, i) -> resetSettings(dialogInterface, i));
        resetDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", (dialogInterface, i) -> {
        });
        resetDialog.show();
        resetDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor((Integer) ThemeColors.themes[themeIndex][1]);
        resetDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor((Integer) ThemeColors.themes[themeIndex][2]);
    }


    private void resetSettings(DialogInterface dialogInterface, int i) {
        this.prefsEditor.clear();
        this.prefsEditor.apply();
        this.playerLayout.removeAllViews();
        this.cacherLayout.removeAllViews();
        this.otherLayout.removeAllViews();
        this.customJsonLayout.removeAllViews();
        this.matchLayout.removeAllViews();
        populateItems();
        Toast.makeText(this, "设置已还原", Toast.LENGTH_SHORT).show();
    }


    public void showNumberDialog(View item, String title) {
        int id = item.getId();
        EditText editText = new EditText(this);
        initEditText(editText, InputType.TYPE_CLASS_NUMBER);
        int number;
        switch (id) {
            case 513:
                number = settingPrefs.getInt("cacherThreadCount", 4);
                break;
            case 514:
                number = settingPrefs.getInt("singleTaskThreadCount", 12);
                break;
            case 515:
                number = settingPrefs.getInt("taskCount", 2);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + id);
        }
        editText.setText(String.valueOf(number));
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setView(editText);
        builder.setPositiveButton("确定", (dialogInterface, i) -> saveThreadCount(editText, id, item, dialogInterface, i));
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor((int) ThemeColors.themes[themeIndex][1]);
        applyEditTextLayout(editText);
    }

    private void initEditText(EditText editText, int inputType) {
        editText.setLines(1);
        editText.setTextSize(14f);
        editText.setBackgroundResource(R.drawable.bg_ellipse);
        editText.setInputType(inputType);
    }

    // Called once the dialog is shown, so these margins replace the layout params the dialog gave the view.
    private void applyEditTextLayout(EditText editText) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        int paddingPx = DensityUtils.dpToPx(this, 25f);
        params.setMargins(paddingPx, paddingPx, paddingPx, paddingPx);
        editText.setLayoutParams(params);
        paddingPx = DensityUtils.dpToPx(this, 10f);
        editText.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
    }

    private void saveThreadCount(EditText editText, int id, View item, DialogInterface dialogInterface, int i) {
        String number = editText.getText().toString();
        if (number.equals("")) {
            Toast.makeText(getApplication(), "不能为空，请重试！", Toast.LENGTH_SHORT).show();
        } else {
            int inputIntNumber = Integer.parseInt(number);
            switch (id) {
                case 513:
                    if (inputIntNumber > 12) {
                        Toast.makeText(getApplication(), "不得大于12！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    prefsEditor.putInt("cacherThreadCount", inputIntNumber);
                    break;
                case 514:
                    if (settingPrefs.getInt(StringDecoder.decode(""), 2) * inputIntNumber > 36) {
                        Toast.makeText(getApplication(), "任务数x单任务线程数不得大于36！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    prefsEditor.putInt(StringDecoder.decode(""), inputIntNumber);
                    break;
                case 515:
                    if (settingPrefs.getInt(StringDecoder.decode(""), 2) * inputIntNumber > 36) {
                        Toast.makeText(getApplication(), "单任务线程数x任务数不得大于36！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    prefsEditor.putInt(StringDecoder.decode(""), inputIntNumber);
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + id);
            }
            prefsEditor.apply();
            ((TextView) item.findViewById(R.id.item_setting_state)).setText(number);
        }
    }

    public void showPathDialog() {
        EditText editText = new EditText(this);
        initEditText(editText, InputType.TYPE_CLASS_TEXT);
        editText.setText(settingPrefs.getString("downloadPath", getExternalFilesDir("下载").getAbsolutePath()));
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("视频存储位置");
        builder.setView(editText);
        builder.setPositiveButton("确定", (dialogInterface, i) -> saveDownloadPath(editText, dialogInterface, i));
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor((int) ThemeColors.themes[themeIndex][1]);
        applyEditTextLayout(editText);
    }

    private void saveDownloadPath(EditText editText, DialogInterface dialogInterface, int i) {
        String path = editText.getText().toString();
        if (path.equals("")) {
            Toast.makeText(getApplication(), StringDecoder.decode(""), Toast.LENGTH_SHORT).show();
        } else {
            prefsEditor.putString("downloadPath", path);
            prefsEditor.apply();
            ((TextView) downloadItemView.findViewById(R.id.item_setting_info)).setText(path);
            if (path.startsWith("/storage/") || path.startsWith("/sdcard/")) {
                File downloadDirectory = new File(path);
                if (downloadDirectory.exists()) {
                    // listFiles() is null when the path is not a readable directory
                    File[] existingFiles = downloadDirectory.listFiles();
                    if (existingFiles != null && existingFiles.length > 0) {
                        Toast.makeText(getApplication(), "非空文件夹或非VIP看看下载文件夹，可能无法正常使用！", Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(getApplication(), StringDecoder.decode(""), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void showChoiceDialog(View item, String[] options, String title) {
        int id = item.getId();
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setItems(options, (dialogInterface, i) -> saveChoice(id, options, item, dialogInterface, i));
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void saveChoice(int id, String[] options, View item, DialogInterface dialogInterface, int i) {
        String result;
        float playerSpeed;
        switch (id) {
            case 258:
                playerSpeed = Float.parseFloat(options[i]);
                prefsEditor.putFloat(StringDecoder.decode(""), playerSpeed);
                result = String.valueOf(playerSpeed);
                break;
            case 272:
                playerSpeed = Float.parseFloat(options[i]);
                prefsEditor.putFloat(StringDecoder.decode(""), playerSpeed);
                result = String.valueOf(playerSpeed);
                break;
            case 259:
                result = options[i];
                prefsEditor.putString(StringDecoder.decode(""), result);
                break;
            case 264:
                result = options[i];
                prefsEditor.putString(StringDecoder.decode(""), result);
                break;
            case 273:
                result = options[i];
                prefsEditor.putString(StringDecoder.decode(""), result);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + id);
        }
        prefsEditor.apply();
        ((TextView) item.findViewById(R.id.item_setting_state)).setText(result);
        Toast.makeText(getApplication(), "已选择：" + result, Toast.LENGTH_SHORT).show();
    }


    public void toggleBoolean(View item, String prefKey, String title, boolean defaultValue, String onText, String offText) {
        boolean originValue = settingPrefs.getBoolean(prefKey, defaultValue);
        prefsEditor.putBoolean(prefKey, !originValue);
        prefsEditor.apply();
        ((TextView) item.findViewById(R.id.item_setting_state)).setText(!originValue ? onText : offText);
        Toast.makeText(getApplication(), title + "：" + (originValue ? offText : onText), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case 1280:
                startActivity(new Intent(this, AdditionActivity.class));
                break;
            case 257:
                toggleBoolean(view, "speedMode", StringDecoder.decode(""), false, StringDecoder.decode(""), StringDecoder.decode(""));
                break;
            case 258:
                String[] playerSpeeds = {
                        StringDecoder.decode(""), StringDecoder.decode(""),
                        StringDecoder.decode(""), StringDecoder.decode(""),
                        StringDecoder.decode(""), StringDecoder.decode(""),
                        StringDecoder.decode(""), StringDecoder.decode("")};
                showChoiceDialog(view, playerSpeeds, "请选择倍速");
                break;
            case 272:
                String[] longTouchSpeeds = {
                        StringDecoder.decode(""), StringDecoder.decode(""),
                        StringDecoder.decode(""), StringDecoder.decode(""),
                        StringDecoder.decode(""), StringDecoder.decode(""),
                        StringDecoder.decode(""), StringDecoder.decode(""),
                        "2.5", "2.75", "3.0"};
                showChoiceDialog(view, longTouchSpeeds, "请选择长按倍速");
                break;
            case 273:
                String[] tvBoots = {
                        StringDecoder.decode(""),
                        StringDecoder.decode(""),
                        StringDecoder.decode("")};
                showChoiceDialog(view, tvBoots, "请选择直播内核");
                break;
            case 259:
                String[] ratios = {"默认比例", "16:9", "4:3", "填充屏幕", "原始比例", "居中裁剪"};
                showChoiceDialog(view, ratios, "请选择比例");
                break;
            case 261:
                toggleBoolean(view, "hideBottomProgressBar", StringDecoder.decode(""),
                        false, StringDecoder.decode(""), StringDecoder.decode(""));
                break;
            case 513:
                showNumberDialog(view, StringDecoder.decode(""));
                break;
            case 515:
                showNumberDialog(view, StringDecoder.decode(""));
                break;
            case 514:
                showNumberDialog(view, StringDecoder.decode(""));
                break;
            case 516:
                toggleBoolean(view, "autoMerge", StringDecoder.decode(""), false, StringDecoder.decode(""), StringDecoder.decode(""));
                break;
            case 517:
                downloadItemView = view;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(SettingActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
                } else {
                    showPathDialog();
                }
                break;
            case 265:
                toggleBoolean(view, "orientation", "旋转切换横竖屏", true, StringDecoder.decode(""), StringDecoder.decode(""));
                break;
            case 1024:
                toggleBoolean(view, "useSniffer", "切换来源模式为", false, "解析", StringDecoder.decode(""));
                break;
            case 770:
                toggleBoolean(view, "testServer", "切换服务器为", false, "测试服", StringDecoder.decode(""));
                break;
            case 771:
                toggleBoolean(view, "closeSpeedPlay", StringDecoder.decode(""), false, StringDecoder.decode(""), StringDecoder.decode(""));
                break;
            case 775:
                toggleBoolean(view, "closeJingyanSv", StringDecoder.decode(""), false, StringDecoder.decode(""), StringDecoder.decode(""));
                break;
            case 772:
                toggleBoolean(view, "closeTV", StringDecoder.decode(""), false, StringDecoder.decode(""), StringDecoder.decode(""));
                break;
            case 773:
                toggleBoolean(view, "closeBottomBar", StringDecoder.decode(""), false, StringDecoder.decode(""), StringDecoder.decode(""));
                break;
            case 774:
                shareErrorLog();
                break;
            case 263:
                toggleBoolean(view, "closeWifiTips", StringDecoder.decode(""), false, StringDecoder.decode(""), StringDecoder.decode(""));
                break;
            case 264:
                String[] playerBoots = {StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")};
                showChoiceDialog(view, playerBoots, "请选择点播内核");
                break;
            case 769:
                toggleBoolean(view, "homeToFirst", StringDecoder.decode(""), false, StringDecoder.decode(""), StringDecoder.decode(""));
                break;
            case R.id.actionbar_refresh:
                showResetDialog();
                break;
            case 1025:
                toggleBoolean(view, "matchYear", StringDecoder.decode(""), true, "开", StringDecoder.decode(""));
                break;
            case 1026:
                toggleBoolean(view, "matchType", StringDecoder.decode(""), true, "开", StringDecoder.decode(""));
                break;
            case R.id.back:
                finish();
                break;
        }
    }

    public void shareErrorLog() {
        File logLocation = new File(getExternalFilesDir("log").getPath());
        File[] logFiles = logLocation.listFiles();
        if (logFiles.length == 0) {
            Toast.makeText(this, "真幸运，这台设备能完美运行！", Toast.LENGTH_SHORT).show();
            return;
        }
        Arrays.sort(logFiles, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        try {
            FileInputStream fileInputStream = new FileInputStream(logFiles[0]);
            byte[] bytes = new byte[fileInputStream.available()];
            fileInputStream.read(bytes);
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            String info = new String(bytes);
            clipboardManager.setPrimaryClip(ClipData.newPlainText("VIP看看订阅链接", info));
            Toast.makeText(this, "已复制！", Toast.LENGTH_SHORT).show();
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, info);
            startActivity(Intent.createChooser(shareIntent, "发送异常日志"));
        } catch (IOException | ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initViews();
        populateItems();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showPathDialog();
            } else {
                Toast.makeText(this, "请开启存储权限！", Toast.LENGTH_SHORT).show();
            }
        }
    }
}

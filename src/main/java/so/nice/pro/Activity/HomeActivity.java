package so.nice.pro.Activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.yzq.zxinglibrary.android.CaptureActivity;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lib.codec.base64.Base64Util;
import so.nice.pro.APPAplication;
import so.nice.pro.R;
import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.callback.VideoSearcher;
import so.nice.pro.Widget.scrape.MengmianLogin;
import so.nice.pro.Widget.callback.login.AccountLoginTask;
import so.nice.pro.Widget.callback.site.NfmoviesSession;
import so.nice.pro.Widget.e.html.WebLoginSession;
import so.nice.pro.Widget.data.JsonArrayCallback;
import so.nice.pro.Widget.data.JsonObjectCallback;
import so.nice.pro.Widget.data.repo.SubscribeManager;
import so.nice.pro.Widget.note.WebCodeLoader;
import so.nice.pro.Widget.window.WindowHelper;
import so.nice.pro.adapter.FragmentListPagerAdapter;
import so.nice.pro.main.HomeFragment;
import so.nice.pro.main.ShortVideoFragment;
import so.nice.pro.main.TvFragment;
import so.nice.pro.main.UserFragment;
import so.nice.pro.theme.ThemeColors;
import so.nice.pro.util.AppUtils;
import so.nice.pro.util.ScreenSize;

public class HomeActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "HomeActivity";
    private WebCodeLoader configManager;

    private SubscribeManager searchConfigManager;
    private LinearLayout bottomBar;
    private ViewPager viewPager;
    private ArrayList<TabItem> tabItems;
    private ArrayList<Fragment> fragments;
    private int theme;
    private SharedPreferences themePrefs;
    private SharedPreferences settingPrefs;

    private void copyText(String textToCopy, DialogInterface dialog, int which) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("复制结果", textToCopy);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "已复制！", Toast.LENGTH_SHORT).show();
    }

    private void disableNotice(String notice, DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = getSharedPreferences("dialog", MODE_PRIVATE).edit();
        editor.putBoolean("notice_" + notice, false);
        editor.apply();
    }

    private void openUrl(String url, DialogInterface dialog, int which) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "无法升级", Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    private void disableUpdate(String version, DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = getSharedPreferences("dialog", MODE_PRIVATE).edit();
        editor.putBoolean("update_" + version, false);
        editor.apply();
    }

    private void exitApp(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * 扫码结果监听
     *
     * @param result 结果
     */
    public void handleScanResult(String result) {
        if (result.startsWith("SonicePro://")) {
            Intent intent = new Intent(HomeActivity.this, SubscribeActivity.class);
            intent.putExtra("subscribe", result);
            startActivity(intent);
            return;
        }
        if (!result.startsWith("http://") && !result.startsWith("https://")) {
            AlertDialog dialog = new AlertDialog.Builder(HomeActivity.this).create();
            dialog.setTitle("扫码结果");
            dialog.setMessage(result);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "复制", (d, w) -> copyText(result, d, w));
            dialog.show();
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setTextColor((int) ThemeColors.themes[theme][1]);
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(result));
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {

        }
    }

    public boolean hasCameraPermission() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    public void setupViews() {
        int startPage = 0;
        themePrefs = getSharedPreferences("themeSetting", MODE_PRIVATE);
        settingPrefs = getSharedPreferences("setting", MODE_PRIVATE);
        theme = themePrefs.getInt("theme", 0);
        viewPager = findViewById(R.id.home_viewpager);
        viewPager.removeAllViews();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });

        tabItems = new ArrayList<>();
        fragments = new ArrayList<>();
        boolean closeSpeedPlay = settingPrefs.getBoolean("closeSpeedPlay", false);
        boolean closeTV = settingPrefs.getBoolean("closeTV", false);
        boolean closeBottomBar = settingPrefs.getBoolean("closeBottomBar", false);
        Fragment speedPlay = new ShortVideoFragment();
        Fragment homeFragment = new HomeFragment();
        TvFragment tv = new TvFragment();
        TabItem speedTabItem = new TabItem("速看", R.drawable.bottombar_hot_off, R.drawable.bottombar_hot_on);
        TabItem homeTabItem = new TabItem("首页", R.drawable.bottombar_home_off, R.drawable.bottombar_home_on);
        TabItem tvTabItem = new TabItem("直播", R.drawable.bottombar_tv_off, R.drawable.bottombar_tv_on);
        if (APPAplication.isDebug) {
            homeFragment = null;
            homeTabItem = null;
            startPage = 0;
        } else {
            startPage = 1;
        }
        if (closeSpeedPlay) {
            speedPlay = null;
            speedTabItem = null;
            startPage = 0;
        }
        if (closeTV) {
            tv = null;
            tvTabItem = null;
        }
        if (settingPrefs.getBoolean("homeToFirst", false) && speedPlay != null && homeFragment != null) {
            startPage = 0;
        } else {
            Fragment f = homeFragment;
            homeFragment = speedPlay;
            speedPlay = f;
            TabItem item = homeTabItem;
            homeTabItem = speedTabItem;
            speedTabItem = item;
        }
        if (homeFragment != null) {
            fragments.add(homeFragment);
            tabItems.add(homeTabItem);
        }
        if (speedPlay != null) {
            fragments.add(speedPlay);
            tabItems.add(speedTabItem);
        }
        if (tv != null) {
            fragments.add(tv);
            tabItems.add(tvTabItem);
        }
        UserFragment userFragment = new UserFragment();
        fragments.add(userFragment);
        tabItems.add(new TabItem("我的", R.drawable.bottombar_user_off, R.drawable.bottombar_user_on));
        FragmentManager fm = getSupportFragmentManager();
        FragmentListPagerAdapter adapter = new FragmentListPagerAdapter(fm, fragments);
        viewPager.setAdapter(adapter);
        bottomBar = findViewById(R.id.home_bottombar_parent);
        if (closeBottomBar) {
            bottomBar.setVisibility(LinearLayout.GONE);
        } else {
            bottomBar.removeAllViews();
            for (int i = 0; i < tabItems.size(); i++) {
                View mainBottom = getLayoutInflater().inflate(R.layout.item_bottombar, null);

                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.width = ScreenSize.getScreenWidth(this) / tabItems.size();
                mainBottom.setLayoutParams(layoutParams);
                LinearLayout layoutBottom = mainBottom.findViewById(R.id.item_buttombar_layout);
                ImageView imageBottom = mainBottom
                        .findViewById(R.id.item_buttombar_image);
                TextView title = mainBottom
                        .findViewById(R.id.item_buttombar_text);
                layoutBottom.setTag(i);
                layoutBottom.setOnClickListener(this);

                imageBottom.setBackgroundResource(tabItems.get(i).getNormalIcon());
                title.setText(tabItems.get(i).getTitle());
                if (i == startPage) {
                    imageBottom.setBackgroundResource(tabItems.get(i).getSelectedIcon());
                    imageBottom.setBackgroundTintList(ColorStateList.valueOf((int) ThemeColors.themes[theme][1]));
                }
                bottomBar.addView(mainBottom);

            }
        }
        viewPager.setCurrentItem(startPage);
    }

    public void onOpenUrl(String url, DialogInterface dialog, int which) {
        openUrl(url, dialog, which);
    }

    public void onDisableUpdate(String version, DialogInterface dialog, int which) {
        disableUpdate(version, dialog, which);
    }

    public void onExitApp(DialogInterface dialog, int which) {
        exitApp(dialog, which);
    }

    public void startScan() {
        Intent intent = new Intent(HomeActivity.this, CaptureActivity.class);
        startActivityForResult(intent, 1122);
    }

    public void handleSearchConfig(JSONArray config) {
        try {
            for (int j = 0; j < config.length(); j++) {
                JSONObject object = config.getJSONObject(j);
                String type = object.getString(StringDecoder.decode(""));
                if (type.equals("HDWebPage")) {
                    new MengmianLogin(this).start();
                    continue;
                }
                boolean gaoqing = type.equals("Gaoqing");
                if (gaoqing || type.equals(StringDecoder.decode(""))) {
                    if (gaoqing && object.optBoolean("login", false)) {
                        new AccountLoginTask(this, Base64Util.decode(object.getString(StringDecoder.decode(""))), false).start();
                    }
                    if (object.optString(StringDecoder.decode("")).contains("https://www.nfmovies.com")) {
                        new NfmoviesSession(this);
                        continue;
                    }
                } else if (!type.equals("WebPage2")) {
                    // unknown types are skipped
                    continue;
                }
                String key = StringDecoder.decode("");
                if (!object.has(StringDecoder.decode(""))) {
                    return;
                }
                String url = VideoSearcher.replacePlaceholders(this, object.getString(StringDecoder.decode("")));
                int waitTime = object.optInt("waitTime");
                new WebLoginSession(object.getString(StringDecoder.decode("")).equals(StringDecoder.decode("")), this, object.getString("configName"), url, waitTime);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1122 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String result = data.getStringExtra("codedContent");
                handleScanResult(result);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.item_buttombar_layout:
                int tag = (int) v.getTag();
                selectTab(tag);
                viewPager.setCurrentItem(tag);
                return;
            case R.id.main_download:
                intent = new Intent(this, DownloadActivity.class);
                break;
            case R.id.main_history:
                intent = new Intent(this, HistoryActivity.class);
                break;
            case R.id.actionbar_search_bar:
                startActivity(new Intent(this, SearchActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                return;
            case R.id.action_bar_scan:
                if (hasCameraPermission()) {
                    startScan();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1313);
                }

                return;
            default:
                return;
        }
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        WindowHelper.setStatusBarStyle(this, true);
        WindowHelper.applyWindowFlags(this);
        setupViews();
        if(APPAplication.isDebug){
            return;
        }
        configManager = WebCodeLoader.getInstance(this);
        configManager.requestData("update", new JsonObjectCallback() {
            @Override
            public void onError(String error) {

            }

            @Override
            public void onSuccess(JSONObject data) {
                showUpdateDialog(data);
            }
        });
        configManager.requestData("notice", new JsonObjectCallback() {
            @Override
            public void onError(String error) {

            }

            @Override
            public void onSuccess(JSONObject data) {
                showNoticeDialog(data);
            }
        });
        configManager.requestData("adForFirst", new JsonObjectCallback() {
            @Override
            public void onError(String error) {

            }

            @Override
            public void onSuccess(JSONObject data) {
                boolean visible = data.optBoolean("visible");
                SharedPreferences.Editor editor = settingPrefs.edit();
                editor.putBoolean("openFirstAd", visible);
                editor.apply();
            }
        });
        configManager.requestData("adForPlayer", new JsonObjectCallback() {
            @Override
            public void onError(String error) {

            }

            @Override
            public void onSuccess(JSONObject data) {
                boolean visible = data.optBoolean("visible");
                SharedPreferences.Editor editor = settingPrefs.edit();
                editor.putBoolean("openPlayerAd", visible);
                editor.apply();
            }
        });
        searchConfigManager=SubscribeManager.getInstance(getApplicationContext());
        searchConfigManager.requestData("searchConfig", new JsonArrayCallback() {
            @Override
            public void onError(String error) {

            }

            @Override
            public void onSuccess(JSONArray data) {
                handleSearchConfig(data);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (configManager != null) {
            configManager.unregister();
        }
        if (searchConfigManager != null) {
            searchConfigManager.unregister();
        }
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1313) {
            if (hasCameraPermission()) {
                startScan();
            } else {
                Toast.makeText(this, "扫码功能权限不足！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void selectTab(int position) {
        for (int i = 0; i < bottomBar.getChildCount(); i++) {
            ImageView imageBottom = bottomBar.getChildAt(i).findViewById(R.id.item_buttombar_image);
            TabItem tabItem = tabItems.get(i);
            if (i == position) {
                imageBottom.setBackgroundResource(tabItem.getSelectedIcon());
                imageBottom.setBackgroundTintList(ColorStateList.valueOf((int) ThemeColors.themes[theme][1]));
            } else {
                imageBottom.setBackgroundResource(tabItem.getNormalIcon());
                imageBottom.setBackgroundTintList(null);
            }
        }
    }

    /**
     * 显示公告对话框
     */
    public void showNoticeDialog(JSONObject data) {
        try {
            String notice = data.getString("version");
            if (!getSharedPreferences("dialog", MODE_PRIVATE).getBoolean("notice_" + notice, true)) {
                return;
            }
            String message = data.getString("info");
            String title = data.getString("title");
            boolean visible = data.optBoolean("visible");
            int time = data.optInt("time");
            if (!visible) {
                return;
            }
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setMessage(Html.fromHtml(message));
            dialog.setTitle(title);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "好的", (d, w) -> {
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "不再提示", (d, w) -> disableNotice(notice, d, w));

            dialog.show();
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setTextColor((int) ThemeColors.themes[theme][1]);
            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setTextColor((int) ThemeColors.themes[theme][2]);
            if (time != 0) {
                negativeButton.setVisibility(Button.GONE);
                positiveButton.setEnabled(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                CountDownTimer countDownTimer = new CountDownTimer(time, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        positiveButton.setText("还有" + millisUntilFinished / 1000 + "秒");
                    }

                    @Override
                    public void onFinish() {
                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(true);
                        positiveButton.setEnabled(true);
                        positiveButton.setText("好的");
                        negativeButton.setVisibility(Button.VISIBLE);
                    }
                };
                countDownTimer.start();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void showUpdateDialog(JSONObject data) {
        try {
            String updateVersion = data.getString("version");
            if (!getSharedPreferences("dialog", MODE_PRIVATE).getBoolean("update_" + updateVersion, true)) {
                return;
            }
            String currentVersion = AppUtils.getVersionName(this);
            if (updateVersion.equals(currentVersion)) {
                return;
            }
            String message = data.getString("info");
            String url = data.getString("url");
            String title = data.getString("title");
            boolean cancelable = data.optBoolean("cancelable");
            boolean visible = data.optBoolean("visible");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    class TabItem {
        private String title;
        private int normalIcon;
        private int selectedIcon;

        public TabItem(String title, int normalIcon, int selectedIcon) {
            this.title = title;
            this.normalIcon = normalIcon;
            this.selectedIcon = selectedIcon;
        }

        public int getNormalIcon() {
            return normalIcon;
        }

        public int getSelectedIcon() {
            return selectedIcon;
        }

        public String getTitle() {
            return title;
        }

    }


}

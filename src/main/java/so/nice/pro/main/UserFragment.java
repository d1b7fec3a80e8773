/*
 * Builds the user tab of the app: a lazily loaded fragment whose initView reads theme preferences,
 * prepares the image loader and logo, then calls refreshMenu. refreshMenu wires every menu row to
 * this fragment's onClick, tints icons from the theme table, fills the history, favorite and
 * download counts and shows or hides the suggest and donate rows from a remote "setting" request.
 * onClick sends each row id either to an activity or to an in-place action: the update check
 * (requestUpdate, then showUpdateDialog), sharing through shareSubscribe, cache clearing and the
 * donate spinner. menuReady, set after the first refreshMenu, lets setUserVisibleHint refresh the
 * counts whenever the tab becomes visible, and themeIndex picks the colors used throughout.
 */
package so.nice.pro.main;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import lib.codec.base64.Base64Util;
import so.nice.pro.APPAplication;
import so.nice.pro.Activity.AboutActivity;
import so.nice.pro.Activity.DownloadActivity;
import so.nice.pro.Activity.EnshrineActivity;
import so.nice.pro.Activity.HistoryActivity;
import so.nice.pro.Activity.SettingActivity;
import so.nice.pro.Activity.SubscribeActivity;
import so.nice.pro.Activity.SuggestActivity;
import so.nice.pro.Activity.ThemeActivity;
import so.nice.pro.Activity.ToolActivity;
import so.nice.pro.R;
import so.nice.pro.Widget.data.JsonObjectCallback;
import so.nice.pro.Widget.note.WebCodeLoader;
import so.nice.pro.theme.ThemeColors;
import so.nice.pro.database.EnshrineDao;
import so.nice.pro.database.HistoryDao;
import so.nice.pro.database.PlayerDao;
import so.nice.pro.database.SkipDao;
import so.nice.pro.StringDecoder;
import so.nice.pro.util.AppUtils;
import so.nice.pro.util.StatusBarUtil;
import so.nice.pro.http.image.ImageOptions;

public class UserFragment extends BaseLazyFragment implements View.OnClickListener {
    /**
     * Shown in place of donateArrow after a donate tap; while it is visible, onClick ignores
     * further donate taps. Both views are looked up in initView after refreshMenu has run.
     */
    private AVLoadingIndicatorView donateIndicator;
    private ImageView donateArrow;
    private SharedPreferences prefs;
    /**
     * Row index into ThemeColors.themes, read from the "theme" preference (default 0). Column 1
     * tints icons, arrows, dialog buttons and the indicator; column 2 is the gradient start and
     * the negative button color.
     */
    private int themeIndex;

    private ImageLoader imageLoader;
    /**
     * When false, refreshMenu tints the first child icon of each menu row with the theme color;
     * the default true leaves the icons as drawn.
     */
    private boolean colorfulUserIcon;
    /**
     * When false, refreshMenu tints the arrow view (fragment_user_go) of each menu row with the
     * theme color.
     */
    private boolean colorfulEnabled;
    /**
     * False until initView has run refreshMenu once; it keeps setUserVisibleHint from calling
     * refreshMenu before contentView and the rows exist.
     */
    private boolean menuReady;

    // Decoded when the class is loaded; the results are not kept
    static {
        StringDecoder.decode("BhwLGyUXQTcfCj0b");
        StringDecoder.decode("tuD/gOPkYQAiitzlhsfBjLjVm/ztieDM");
        StringDecoder.decode("tuD/gOPkYQAiicXoitLV");
        StringDecoder.decode("tsvjjOvTYQAiitzlhsfBjLjVm/ztieDM");
        StringDecoder.decode("tsvjjOvTYQAii+vkhtTegLzgl/LT");
        StringDecoder.decode("t9XijtjRx/DzitvpitPI");
        StringDecoder.decode("uvzQj+3Axdj0i+nE");
        StringDecoder.decode("tdfrjsrfxdXahtDH");
    }

    /**
     * Reads this app's own versionName from the PackageManager; if the package lookup throws, the
     * trace is printed and an empty string is returned.
     */
    private String getVersionName() {
        PackageManager packageManager = getContext().getPackageManager();
        PackageInfo packageInfo;
        String versionName="";
        try {
            packageInfo = packageManager.getPackageInfo(getContext().getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Takes the dialog listener's arguments so it can serve as the upgrade button's handler. The
     * URL is sent with ACTION_VIEW so the system chooses a handler; when none exists, a toast
     * replaces the crash.
     */
    private void openUrl(String url, DialogInterface dialog, int which) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), "无法升级", Toast.LENGTH_SHORT).show();
        }
    }

    public void showDonateNotice(String text) {
    }

    /**
     * Rebinds listeners and re-reads every count, so it runs both from initView and on each return
     * to visibility. Each call queries the two DAOs, walks the download folder and issues a fresh
     * "setting" request.
     */
    public void refreshMenu() {
        LinearLayout menuLayout = contentView.findViewById(R.id.fragment_user_menu_layout);
        for (int i = 0; i < menuLayout.getChildCount(); i++) {
            // Each menu child must be a ViewGroup whose first child is an ImageView and which
            // holds a fragment_user_go ImageView; any other shape throws a ClassCastException
            // here.
            ViewGroup group = (ViewGroup) menuLayout.getChildAt(i);
            group.setOnClickListener(this);
            if (!colorfulUserIcon)
                ((ImageView) group.getChildAt(0)).setColorFilter((Integer) ThemeColors.themes[themeIndex][1]);
            if (!colorfulEnabled)
                ((ImageView) group.findViewById(R.id.fragment_user_go)).setColorFilter((Integer) ThemeColors.themes[themeIndex][1]);
        }
        LinearLayout topMenuLayout = contentView.findViewById(R.id.fragment_user_top_menu_layout);
        for (int i = 0; i < topMenuLayout.getChildCount(); i++) {
            topMenuLayout.getChildAt(i).setOnClickListener(this);
            // In lite mode only the entry at index 2 stays, laid out horizontally. With four top
            // entries, indexes 0, 1 and 3 become GONE.
            if (APPAplication.liteMode){
                if ( i == 2 ) {
                    ((LinearLayout) topMenuLayout.getChildAt(i)).setOrientation(LinearLayout.HORIZONTAL);
                } else {
                    topMenuLayout.getChildAt(i).setVisibility(View.GONE);
                }
            }
        }

        if (APPAplication.liteMode)
            ((TextView)contentView.findViewById(R.id.ad_word)).setText("您的娱乐小平台！");

        HistoryDao historyDao = new HistoryDao(getContext());
        ((TextView) contentView.findViewById(R.id.fragment_user_history_count)).setText(String.valueOf(historyDao.count()));

        EnshrineDao enshrineDao = new EnshrineDao(getContext());
        ((TextView) contentView.findViewById(R.id.fragment_user_enshrine_count)).setText(String.valueOf(enshrineDao.count()));

        // Counts the entries two levels below the download folder
        try {
            // getExternalFilesDir or any listFiles/list call may give null, for example when
            // storage is not readable or a level holds a plain file; the catch turns that into the
            // permission toast and leaves the shown count unchanged. Example: 下载/a/x with 3
            // entries and 下载/a/y with 2 gives 5.
            File[] groups = getContext().getExternalFilesDir("下载").listFiles();
            int count = 0;
            for (File group : groups) {
                File[] itemFolders = group.listFiles();
                for (File itemFolder : itemFolders) {
                    count += itemFolder.list().length;
                }
            }
            ((TextView) contentView.findViewById(R.id.fragment_user_download_count)).setText(String.valueOf(count));
        } catch (NullPointerException e) {
            Toast.makeText(getContext(), "请授予存储权限！", Toast.LENGTH_SHORT).show();
        }

        // The answer arrives through the callback; a missing "openSuggest" or "openDonate" key
        // counts as false and hides that row.
        WebCodeLoader.getInstance(getContext()).requestData("setting", new JsonObjectCallback() {
            // On failure nothing on screen changes: both rows keep their current visibility.
            @Override
            public void onError(String error) {
                String TAG = StringDecoder.decode("BhwLGyUXQTcfCj0b");
                error = "onFailure: 谷歌广告加载失败！" + error;
            }

            @Override
            public void onSuccess(JSONObject data) {
                if (data.optBoolean("openSuggest", false)) {
                    contentView.findViewById(R.id.user_suggest).setVisibility(View.VISIBLE);
                } else {
                    contentView.findViewById(R.id.user_suggest).setVisibility(View.GONE);
                }
                if (data.optBoolean("openDonate", false)) {
                    contentView.findViewById(R.id.user_donate).setVisibility(View.VISIBLE);
                } else {
                    contentView.findViewById(R.id.user_donate).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Receives the "update" response from requestUpdate; the dialog is built only after the
     * version check, so a current install costs no dialog.
     */
    public void showUpdateDialog(JSONObject data) {
        try {
            String versionServer = data.getString("version");
            boolean visible = data.optBoolean("visible", false);
            // No dialog is shown when the server version string matches the installed one exactly,
            // or when "visible" is not true. "version" and the three strings read after it are
            // required: a missing one ends in the JSONException handler without a dialog.
            if (versionServer.equals(getVersionName()) || !visible) {
                Toast.makeText(getContext(), "已是最新版！", Toast.LENGTH_SHORT).show();
                return;
            }
            String updateInfo = data.getString("info");
            String updateUrl = data.getString("url");
            String title = data.getString("title");

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            final AlertDialog dialog = builder.create();

            // The info text is rendered as HTML, so the server can send markup such as line breaks
            // or bold text.
            dialog.setMessage(Html.fromHtml(updateInfo));
            dialog.setTitle(title);
            // Pressing upgrade opens the server-given URL through openUrl.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "升级", (dialog1, which) -> openUrl(updateUrl, dialog1, which));
            dialog.show();
            // The button is looked up after show(), since the dialog creates its buttons only when
            // shown.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor((Integer) ThemeColors.themes[themeIndex][1]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Paints a top-right to bottom-left gradient from theme column 2 to column 1. The corner
     * radius is half the view's layout height, so a 120 px tall logo gets radius 60 and a round or
     * pill shape; the view needs a fixed pixel height.
     */
    public void setGradientBackground(View view) {
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TR_BL, new int[]{(int)ThemeColors.themes[themeIndex][2], (int)ThemeColors.themes[themeIndex][1]});
        gradientDrawable.setCornerRadius(view.getLayoutParams().height / 2);
        view.setBackground(gradientDrawable);
    }

    /**
     * Asks for the "update" data with the cache flag set; only its "url" field is used, together
     * with the locally stored subscriptions, to build a share link.
     */
    public void shareSubscribe() {
        WebCodeLoader.getInstance(getContext()).requestDataWithCache("update", true, new JsonObjectCallback() {

            @Override
            public void onSuccess(JSONObject data) {
                try {
                    // Only the keys of the stored "subscribeInfo" object are used. The default
                    // "{}" yields an empty array, so the link is still built with no
                    // subscriptions.
                    JSONObject updatePackage = new JSONObject(getActivity().getSharedPreferences("subscribe", Context.MODE_PRIVATE).getString("subscribeInfo", "{}"));
                    Iterator<String> iterator = updatePackage.keys();
                    JSONArray subscribeArray = new JSONArray();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // Each key is Base64-encoded and prefixed with the app's own scheme, one
                        // array entry per key.
                        subscribeArray.put("SonicePro://" + Base64Util.encode(key));
                    }
                    String subscribe = "subscribe://so.nice.pro/?linkArray=" + URLEncoder.encode(subscribeArray.toString(), "utf-8");
                    String packageUrl = data.getString("url");
                    // Both the package URL and the subscribe URI are Base64-encoded before being
                    // placed in the query, which keeps their own ':' '/' '?' '&' characters from
                    // breaking the outer URL.
                    String share = "https://share.example/index/share.html?download=" + Base64Util.encode(packageUrl) + "&subscribe=" + Base64Util.encode(subscribe);
                    // The link is both copied to the clipboard and offered through a send chooser,
                    // so the user can paste it even if the chooser is dismissed.
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    //noinspection ConstantConditions
                    ClipData clip = ClipData.newPlainText("VIP看看分享", share);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getContext(), "已复制分享链接！", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    //noinspection ConstantConditions
                    intent.putExtra(Intent.EXTRA_TEXT, share);
                    intent = Intent.createChooser(intent, "分享APP及订阅");
                    startActivity(intent);
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {

            }
        });
    }

    /**
     * Cases that open a screen break out to the shared startActivity; in-place actions return
     * early. Unknown ids hit default and return, so startActivity never receives a null intent.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {

            
            case R.id.user_suggest:
                intent = new Intent(getContext(), SuggestActivity.class);
                break;
                
            case R.id.user_tool:
                intent = new Intent(getContext(), ToolActivity.class);
                break;
            case R.id.user_update:
                // Lite mode answers with the "latest version" toast without any network request.
                if (APPAplication.liteMode)
                    Toast.makeText(getContext(), "已是最新版！", Toast.LENGTH_SHORT).show();
                else
                    requestUpdate();
                return;
                
            case R.id.user_shared:
                if (APPAplication.liteMode)
                    Toast.makeText(getContext(), "在做了！", Toast.LENGTH_SHORT).show();
                else 
                    shareSubscribe();
                return;
            case R.id.user_about:
                intent = new Intent(getContext(), AboutActivity.class);
                break;
            case R.id.user_donate:
                // A visible indicator means a donate request is already under way, so the tap is
                // ignored. Otherwise one of two encoded strings, chosen by AppUtils.isAlternate,
                // is decoded for showDonateNotice, and the arrow is swapped for the spinner.
                if (donateIndicator.getVisibility() == View.VISIBLE)
                    return;
                showDonateNotice(StringDecoder.decode(AppUtils.isAlternate(getContext()) ? "MA5DCBMVDSAHDX5cV11TVxVmQlZqVlpbVlEUf0dcZlteXVVWF2k=" : "MA5DCBMVDSAHDX5YV19RURRkQ11iWVtRW10Uf0pZY1ZeXVFQFWI="));
                donateArrow.setVisibility(View.GONE);
                donateIndicator.setVisibility(View.VISIBLE);
                return;
            case R.id.fragment_user_history:
                intent = new Intent(getContext(), HistoryActivity.class);
                break;
            case R.id.fragment_user_download:
                intent = new Intent(getContext(), DownloadActivity.class);
                break;
            case R.id.fragment_user_enshrine:
                intent = new Intent(getContext(), EnshrineActivity.class);
                break;
            case R.id.user_change_theme:
                intent = new Intent(getContext(), ThemeActivity.class);
                break;
            case R.id.user_clear_cache:
                clearCache();
                return;
            case R.id.user_setting:
                intent = new Intent(getContext(), SettingActivity.class);
                break;
            case R.id.user_subscribe:
                intent = new Intent(getContext(), SubscribeActivity.class);
                break;
            default:
                return;
        }
        startActivity(intent);
    }

    /**
     * Refreshes counts and remote toggles each time the tab becomes visible, but only once
     * initView has set menuReady.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (menuReady && isVisibleToUser)
            refreshMenu();
    }

    /**
     * Errors are swallowed, so a failed check shows nothing; on success the whole response is
     * passed to showUpdateDialog.
     */
    public void requestUpdate() {
        WebCodeLoader.getInstance(getContext()).requestData("update", new JsonObjectCallback() {
            @Override
            public void onError(String msg) {
            }

            @Override
            public void onSuccess(JSONObject data) {
                showUpdateDialog(data);
            }
        });
    }

    /**
     * Asks for confirmation first; only the positive button deletes files and database rows, and
     * the negative button just closes the dialog.
     */
    public void clearCache() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final AlertDialog dialog = builder.create();
        dialog.setTitle("清理缓存");
        dialog.setMessage("此操作将删除一些不必要的图片和文件，并清理跳过片头数据库和播放时长数据库，减少内存占用，提升软件流畅度，同时，重新下载这些图片和文件会增加流量的消耗，跳过片头需要重新设置，建议您经常清理缓存！");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "继续", new DialogInterface.OnClickListener() {

            // Depth-first: children are removed before their directory, since File.delete does not
            // remove a directory that still holds entries. The root passed in is deleted as well.
            public void deleteRecursive(File fileOrDirectory) {

                if (fileOrDirectory.isDirectory()) {

                    File[] files = fileOrDirectory.listFiles();
                    for (File child : files)
                        deleteRecursive(child);
                }
                fileOrDirectory.delete();
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears the internal cache, the external ".downloading" and "log" folders and the
                // external cache; finished downloads under "下载" are not touched.
                deleteRecursive(new File(getContext().getCacheDir().getAbsolutePath()));
                deleteRecursive(new File(getContext().getExternalFilesDir(".downloading").getAbsolutePath()));
                deleteRecursive(new File(getContext().getExternalCacheDir().getAbsolutePath()));
                deleteRecursive(new File(getContext().getExternalFilesDir("log").getAbsolutePath()));
                PlayerDao playerDao = new PlayerDao(getContext());
                // Ids 1..count are passed: the DAO's keys are a dense run starting at 1. With 3
                // rows the array is {1, 2, 3}. A count of 0 gives an empty array.
                Integer count = playerDao.getCount();
                Integer[] ids = new Integer[count];
                for (int i = 0; i < count; i++) {
                    ids[i] = i + 1;
                }
                playerDao.deleteByIds(ids);
                // Skip data is cleared with the same 1..count id scheme as the player rows above.
                SkipDao skipDao = new SkipDao(getContext());
                Integer skipCount = skipDao.getCount();
                Integer[] skipIds = new Integer[skipCount];
                for (int i = 0; i < skipCount; i++) {
                    skipIds[i] = i + 1;
                }
                skipDao.deleteByIds(skipIds);
                Toast.makeText(getContext(), "清理完成", Toast.LENGTH_SHORT).show();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (dialog1, which) -> {
        });
        dialog.show();
        // Button colors can only be set after show(); positive uses theme column 1, negative
        // column 2.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor((Integer) ThemeColors.themes[themeIndex][1]);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor((Integer) ThemeColors.themes[themeIndex][2]);
    }

    /**
     * Order matters: themeIndex and the colorful flags must be read before refreshMenu uses them,
     * and menuReady is set only after that first refresh so visibility changes cannot refresh
     * earlier.
     */
    @Override
    public void initView(View v) {
        prefs = getContext().getSharedPreferences("themeSetting", Context.MODE_PRIVATE);
        themeIndex = prefs.getInt("theme", 0);
        colorfulEnabled = prefs.getBoolean("colorful", true);
        colorfulUserIcon = prefs.getBoolean("colorfulUserIc", true);
        ImageLoaderConfiguration config = ImageOptions.createImageLoaderConfig(getContext());
        imageLoader = ImageLoader.getInstance();
        // Initializes the shared ImageLoader singleton with the app's image configuration.
        imageLoader.init(config);

        ImageView logo = v.findViewById(R.id.fragment_user_logo);
        logo.setImageResource(R.drawable.logo_sonice_pro_white);
        setGradientBackground(logo);
        ViewGroup parent = (ViewGroup) logo.getParent();
        // Top padding equal to the status bar height keeps the logo and its siblings below the
        // status bar.
        parent.setPadding(0, (int) StatusBarUtil.getStatusBarHeight(getContext()), 0, 0);
        refreshMenu();
        menuReady = true;
        ((TextView)v.findViewById(R.id.fragment_user_version)).setText("v_" + (APPAplication.internalTest ? "内测版" : AppUtils.getVersionName(getActivity())));
        donateArrow = v.findViewById(R.id.user_donate).findViewById(R.id.fragment_user_go);
        donateIndicator = v.findViewById(R.id.user_donate_indicator);
        donateIndicator.setIndicatorColor((Integer) ThemeColors.themes[themeIndex][1]);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_user;
    }

    @Override
    protected void loadData() {
    }
}

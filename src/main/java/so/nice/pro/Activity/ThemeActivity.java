/*
 * Lets the user pick a colour theme and toggle two colourful-display options, storing each change
 * at once in the "themeSetting" preferences. initViews loads the stored values, takes a snapshot
 * of them and builds one selectable row for each ThemeColors.themes entry. Every change then
 * recomputes settingsChanged against that snapshot. A swipe reloads the values from preferences,
 * and the reset button clears them after the user confirms. If any setting changed, onDestroy
 * starts HomeActivity and then calls System.exit(0).
 */
package so.nice.pro.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import so.nice.pro.R;
import so.nice.pro.Widget.SwipeView.SwipeRefreshLayout;
import so.nice.pro.Widget.window.WindowHelper;
import so.nice.pro.StringDecoder;
import so.nice.pro.util.StatusBarUtil;
import so.nice.pro.theme.ThemeColors;

public class ThemeActivity extends Activity {

    //  主题变量
    private SharedPreferences themePrefs;
    /**
     * One editor, created in initViews and reused. Each change is written with commit, which
     * blocks until the value is stored.
     */
    private SharedPreferences.Editor prefsEditor;

    private SwipeRefreshLayout swipeLayout;
    private LinearLayout themeContainer;
    private TextView colorfulUserIcView;
    private TextView colorfulTextView;

    private int themeIndex;
    private boolean colorfulFill;
    private boolean colorfulUserIc;

    /**
     * Values as loaded when the screen opened. updateChangedFlag compares the current values
     * against these.
     */
    private int savedThemeIndex;
    private boolean savedColorfulFill;
    private boolean savedColorfulUserIc;

    /**
     * Read in onDestroy to decide whether to start HomeActivity and end the process.
     */
    private boolean settingsChanged;

    /**
     *  切换开关
     */
    public void toggleOption(TextView optionView, String key) {
        // Flips the stored value and reads a missing key as true, so the first toggle stores
        // false.
        boolean value = !themePrefs.getBoolean(key, true);
        prefsEditor.putBoolean(key, value);
        prefsEditor.commit();
        String solidText, colorfulText;
        // Only the two keys below are accepted, and any other key throws. The matching field is
        // updated so updateChangedFlag sees the new value.
        switch (key) {
            case "colorful":
                solidText = "使用纯色填充";
                colorfulText = "使用彩色填充";
                colorfulFill = value;
                break;
            case "colorfulUserIc":
                solidText = "“我的”使用纯色图标";
                colorfulText = "“我的”使用彩色图标";
                colorfulUserIc = value;
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + key);
        }
        updateChangedFlag();
        // The view shows the option the next tap would switch to, while the toast names the state
        // just chosen. For example, turning colourful fill on labels the view "使用纯色填充" and toasts
        // "使用彩色填充".
        if (value) {
            optionView.setText(solidText);
            Toast.makeText(this, colorfulText, Toast.LENGTH_SHORT).show();
        }else {
            optionView.setText(colorfulText);
            Toast.makeText(this, solidText, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     *  初始化变量
     */
    public void initViews() {
        LinearLayout actionBar = findViewById(R.id.theme_actionbar_container);
        actionBar.setPadding(0, (int) StatusBarUtil.getStatusBarHeight(this), 0, 0);
        WindowHelper.applyWindowFlags(this);
        WindowHelper.setStatusBarStyle(this, true);
        themeContainer = findViewById(R.id.activity_theme_layout);

        ((TextView) findViewById(R.id.actionbar_refresh_title)).setText("主题风格");

        themePrefs = getSharedPreferences("themeSetting", Context.MODE_PRIVATE);
        prefsEditor = themePrefs.edit();
        // loadSettings needs themePrefs and themeContainer, both set above, because it reads the
        // preferences and rebuilds the theme rows.
        loadSettings();
        //  记录主题
        savedThemeIndex = themeIndex;
        savedColorfulFill = colorfulFill;
        savedColorfulUserIc = colorfulUserIc;
        //  样式切换相关开关
        colorfulTextView = findViewById(R.id.item_colorful_textview);
        colorfulTextView.setText(colorfulFill ? StringDecoder.decode("t9LRjvfNx+rdh9rdi8jIgKXV") : StringDecoder.decode("t9LRjvfNxe3bh9rdi8jIgKXV"));

        colorfulUserIcView = findViewById(R.id.item_colorful_user_ic);
        colorfulUserIcView.setText(colorfulUserIc ? StringDecoder.decode("se/yj+v0x8r2jdPyitTcgrT4ldX8h+fbhv6ettLo") : StringDecoder.decode("se/yj+v0x8r2jdPyitTcgrT4l9L6h+fbhv6ettLo"));

        //主题切换列表
        swipeLayout = findViewById(R.id.activity_theme_swipe);
        swipeLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
        // Spinner colours alternate columns 2 and 1 of the theme that was active when the screen
        // opened.
        swipeLayout.setColorSchemeColors((Integer) ThemeColors.themes[themeIndex][2], (Integer) ThemeColors.themes[themeIndex][1], (Integer) ThemeColors.themes[themeIndex][2], (Integer) ThemeColors.themes[themeIndex][1]);

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh re-reads preferences and rebuilds the theme rows, then stops the
                // spinner immediately.
                loadSettings();
                swipeLayout.setRefreshing(false);
            }
        });
    }

    /**
     *  还原显示设置
     */
    public void showResetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.create();
        dialog.setMessage("主题将还原！");
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "继续", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // clear removes every key in "themeSetting". loadSettings then falls back to theme
                // 0 with both options true.
                prefsEditor.clear();
                prefsEditor.commit();
                loadSettings();
                // Recomputed after the reset, since the defaults may differ from the snapshot.
                updateChangedFlag();
                Toast.makeText(ThemeActivity.this, "主题已还原", Toast.LENGTH_SHORT).show();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });
        dialog.show();
        // The dialog buttons are styled after show(), using columns 1 and 2 of the current theme.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor((Integer) ThemeColors.themes[themeIndex][1]);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor((Integer) ThemeColors.themes[themeIndex][2]);
    }

    /**
     * 读取数据
     */
    public void loadSettings() {
        //  主题
        themeIndex = themePrefs.getInt("theme", 0);
        //  颜色填充
        colorfulFill = themePrefs.getBoolean("colorful", true);
        colorfulUserIc = themePrefs.getBoolean("colorfulUserIc", true);
        // Rebuilds the rows so that the tick follows the stored theme index.
        populateThemes();
    }

    /**
     * 生成主题
     */
    public void populateThemes() {
        // Old rows are cleared first so repeated loads do not duplicate them. Child order then
        // equals theme index, which the selection loop in onClick relies on.
        themeContainer.removeAllViews();
        for (int i = 0; i < ThemeColors.themes.length; i++) {
            View themeView = getLayoutInflater().inflate(R.layout.item_theme, null);
            TextView themeName = themeView.findViewById(R.id.item_theme_color_name);
            TextView themeInfo = themeView.findViewById(R.id.item_theme_color_info);
            ImageView showColor = themeView.findViewById(R.id.item_theme_show_color);
            LinearLayout clickArea = themeView.findViewById(R.id.item_theme_linearlayout_onclick);
            ImageView selected = themeView.findViewById(R.id.item_theme_selected);
            themeName.setText((String) ThemeColors.themes[i][0]);
            themeInfo.setText((String) ThemeColors.themes[i][3]);
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[] {(Integer) ThemeColors.themes[i][1], (Integer) ThemeColors.themes[i][2]});
            // A radius of half the preview height rounds the ends fully. For example, a preview 40
            // px high gets a 20 px radius.
            gradientDrawable.setCornerRadius(showColor.getLayoutParams().height / 2);
            showColor.setBackground(gradientDrawable);
            // The row's tag is its index into ThemeColors.themes, and it is read back when the row
            // is tapped.
            clickArea.setTag(i);
            // Every tick is tinted with the current theme colour, but only the matching row shows
            // it.
            selected.setBackgroundTintList(ColorStateList.valueOf((Integer) ThemeColors.themes[themeIndex][1]));
            if (i == themeIndex) selected.setVisibility(View.VISIBLE);
            else selected.setVisibility(View.GONE);
            themeContainer.addView(themeView);
        }
    }

    /**
     * 检查是否更改了主题
     */
    public void updateChangedFlag() {
        // True when any of the three values differs from the snapshot. For example, switching from
        // theme 0 to 3 sets it, and switching back to 0 with both options unchanged clears it.
        settingsChanged = themeIndex != savedThemeIndex || savedColorfulFill != colorfulFill || savedColorfulUserIc != colorfulUserIc;
    }

    /**
     * 设置选项监听
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.actionbar_refresh:            //还原主题
                showResetDialog();
                // show() does not wait for the user, so this reload runs before either dialog
                // button is pressed.
                loadSettings();
                break;
            case R.id.item_colorful_user_ic:        //我的图标彩色切换
                // Both toggle keys come from StringDecoder.decode and must equal one of the two
                // cases handled in toggleOption.
                toggleOption((TextView) v, StringDecoder.decode("MAACBhEDVTwnHDYdJwo="));
                break;
            case R.id.item_colorful_textview:       //页面填充彩色切换
                toggleOption((TextView) v, StringDecoder.decode("MAACBhEDVTw="));
                break;
            case R.id.item_theme_linearlayout_onclick:  //主题切换
                // Stores the tapped row's theme index and moves the tick without rebuilding the
                // list.
                themeIndex = (int) v.getTag();
                prefsEditor.putInt("theme", themeIndex);
                prefsEditor.commit();
                updateChangedFlag();

                for (int i = 0; i < themeContainer.getChildCount(); i++) {
                    View itemThemeView = themeContainer.getChildAt(i);
                    View selected = itemThemeView.findViewById(R.id.item_theme_selected);
                    // Child i is theme i because populateThemes adds one row per theme in order.
                    // The visible tick is re-tinted with the newly chosen colour.
                    if (i == themeIndex) {
                        selected.setVisibility(View.VISIBLE);
                        ((ImageView)selected).setBackgroundTintList(ColorStateList.valueOf((Integer) ThemeColors.themes[themeIndex][1]));
                    }else selected.setVisibility(View.INVISIBLE);
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);
        initViews();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a changed setting triggers the restart: HomeActivity is started, then
        // System.exit(0) ends the whole process.
        if(settingsChanged) {
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            System.exit(0);
        }
    }
}

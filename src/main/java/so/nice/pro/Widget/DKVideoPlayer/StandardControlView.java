/*
 * A gesture-driven video controller that builds its overlay from component views and sends clicks
 * on its controls and generated buttons to one onClick handler. setupDefault or setupWithTips must
 * run before the menu, title and skip methods, because setupComponents adds the components,
 * creates the speed and scale buttons and looks up the views those methods use. Generated buttons
 * share a fixed id per kind and carry their value in the view tag, and the chosen value is stored
 * here and passed to mControlWrapper. Callers attach behaviour through small listener interfaces.
 * A long press raises playback speed through a Timer, and the normal speed is restored on release.
 */
package so.nice.pro.Widget.DKVideoPlayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import xyz.doikki.videoplayer.controller.GestureVideoController;
import xyz.doikki.videoplayer.player.VideoView;
import xyz.doikki.videoplayer.util.PlayerUtils;
import com.duma.ld.mylibrary.SwitchView;
import com.google.android.flexbox.FlexboxLayout;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import so.nice.pro.R;
import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.DKVideoPlayer.component.BottomControlView;
import so.nice.pro.Widget.DKVideoPlayer.component.DefinitionTipsView;
import so.nice.pro.Widget.DKVideoPlayer.component.GestureOverlayView;
import so.nice.pro.Widget.DKVideoPlayer.component.PlayButtonView;
import so.nice.pro.Widget.DKVideoPlayer.component.PlayerInfoBar;
import so.nice.pro.Widget.DKVideoPlayer.component.TitleBarView;
import so.nice.pro.Widget.DKVideoPlayer.component.TopBarView;

/**
 * Fields such as mControlWrapper, mActivity and mShowing come from the base controller, and the
 * overridden hooks below keep this class's extra views in step with its show, hide, lock and state
 * changes.
 */
public class StandardControlView extends GestureVideoController implements View.OnClickListener {

    /**
     * The position of each label is its scale type: index i is stored in scale and passed to
     * setScreenScaleType, so reordering the labels changes what each button selects.
     */
    public static final String[] SCALE_NAMES = {"默认比例", "16:9", "4:3", "填充屏幕", "原始比例", "居中裁剪"};
    //屏幕比例索引，默认为0
    private int scale = 0;

    //播放速度，默认为1
    private float speed = 1f;

    private Button tinyButton;
    private TextView itemMenuButton;
    private TextView settingButton;
    private TextView titleView;
    private TextView definitionTips;
    private EditText skipMinutesInput;
    private EditText skipSecondsInput;
    private ImageView rotateScreenView;
    private ImageView lockView;
    private AVLoadingIndicatorView loadingView;
    private ImageView timeDownView, timeUpView, nextView;// 快退30s 快进30s
    private TextView longTouchSpeedTips;
    private LinearLayout itemMenuLayout;
    private GridLayout itemMenuGrid;
    private LinearLayout settingMenu;
    private LinearLayout definitionMenu;
    private SwitchView switchView;

    public StandardControlView(@NonNull Context context) {
        this(context, null);
    }

    public StandardControlView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * longTouchSpeed is read once from the "setting" preferences, with a default of 2.25, so a
     * later change to that preference only affects controllers built afterwards.
     */
    public StandardControlView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        longTouchSpeed = context.getSharedPreferences("setting", Context.MODE_PRIVATE).getFloat("onLongTouchSpeed", 2.25f);
    }

    /**
     * isLive chooses the component set. The next, seek, menu and bottom views are assigned only
     * when it is false, and definitionTips only when it is true, which is why the visibility
     * methods return early for live streams.
     */
    @SuppressLint("ResourceType")
    private void setupComponents(String title, boolean isLive) {

        this.isLive = isLive;
        PlayerInfoBar playerInfoBar = new PlayerInfoBar(getContext());
        TopBarView topBarView = new TopBarView(getContext(), isLive);
        GestureOverlayView gestureOverlayView = new GestureOverlayView(getContext());
        gestureOverlayView.init();
        TitleBarView titleBarView = new TitleBarView(getContext());
        titleBarView.setTitle(title);
        // Kept so setTitle can change the title later; it stays null until setup, and setTitle
        // checks for that.
        titleView = titleBarView.findViewById(R.id.title);
        addControlComponent(playerInfoBar, topBarView, gestureOverlayView, titleBarView);
        if (isLive) {
            DefinitionTipsView definitionTipsView = new DefinitionTipsView(getContext());
            addControlComponent(definitionTipsView);
            definitionTips = definitionTipsView.findViewById(R.id.definition_tips);
            definitionTips.setOnClickListener(this);
        } else {
            BottomControlView bottomControlView = new BottomControlView(getContext());
            addControlComponent(bottomControlView);
            // 底部左右两边快退/快进30s
            timeUpView = bottomControlView.findViewById(R.id.time_up);
            timeDownView = bottomControlView.findViewById(R.id.time_down);
            nextView = bottomControlView.findViewById(R.id.iv_next);
            itemMenuButton = bottomControlView.findViewById(R.id.item_menu);
            timeUpView.setOnClickListener(this);
            timeDownView.setOnClickListener(this);
            nextView.setOnClickListener(this);
            itemMenuButton.setOnClickListener(this);
            // When the "hideBottomProgressBar" preference is true, the bottom progress view is
            // shrunk to a 0×0 layout size instead of having its visibility changed; the cast
            // expects a FrameLayout parent.
            if (getContext().getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("hideBottomProgressBar", false)) {
                View bottomProgress = bottomControlView.findViewById(R.id.bottom_progress);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bottomProgress.getLayoutParams();
                params.height = 0;
                params.width = 0;
                bottomProgress.setLayoutParams(params);
            }
        }
        PlayButtonView playButtonView = new PlayButtonView(getContext()); //播放按钮
        addControlComponent(playButtonView);

        // Live streams cannot be sought by gesture.
        setCanChangePosition(!isLive);
        // These views come from this controller's own layout (getLayoutId), not from the added
        // components.
        tinyButton = findViewById(R.id.tinny);
        tinyButton.setOnClickListener(this);
        definitionMenu = findViewById(R.id.player_definition);
        switchView = titleBarView.findViewById(R.id.switch_view);
        longTouchSpeedTips = findViewById(R.id.long_touch_speed_tips);
        settingMenu = findViewById(R.id.player_setting);
        skipMinutesInput = findViewById(R.id.skip_minutes);
        skipSecondsInput = findViewById(R.id.skip_seconds);
        findViewById(R.id.player_close_setting).setOnClickListener(this);
        if (!isLive) {
            findViewById(R.id.skip_layout).setVisibility(VISIBLE);
            findViewById(R.id.skip_tips).setVisibility(VISIBLE);
            FlexboxLayout speedMenu = settingMenu.findViewById(R.id.layout_speed);
            // Steps of 0.25 are exact in binary floating point, so the loop yields exactly 0.5,
            // 0.75, 1.0 … 2.25, which is eight buttons, and stops at 2.5. The equality tests
            // against speed therefore compare exact values.
            for (float s = 0.5f; s < 2.5f; s += 0.25f) {
                Button speedButton = new Button(getContext());
                speedButton.setBackgroundColor(Color.parseColor(StringDecoder.decode("cF9eWVNVEGBC")));
                // Float.toString gives labels such as "0.75倍" and "1.0倍".
                speedButton.setText(s + "倍");
                if (s != this.speed) {
                    speedButton.setTextColor(Color.parseColor(StringDecoder.decode("cFZXUFpcGQ==")));
                } else {
                    speedButton.setTextColor(Color.WHITE);
                }
                // Every speed button shares this id, which onClick matches; the speed itself
                // travels in the tag as a boxed Float.
                speedButton.setId(1212123);
                speedButton.setTag(s);
                speedButton.setOnClickListener(this);
                speedMenu.addView(speedButton);
            }
            settingMenu.findViewById(R.id.speed_tips).setVisibility(VISIBLE);
        }
        FlexboxLayout scaleMenu = settingMenu.findViewById(R.id.layout_scale);
        // The button index is also the scale type passed to setScreenScaleType.
        for (int i = 0; i < SCALE_NAMES.length; i++) {
            String scaleName = SCALE_NAMES[i];
            Button scaleButton = new Button(getContext());
            scaleButton.setBackgroundColor(Color.parseColor(StringDecoder.decode("cF9eWVNVEGBC")));
            scaleButton.setText(scaleName);
            // Every scale button shares this id, and onClick matches it; the tag holds the Integer
            // index into SCALE_NAMES.
            scaleButton.setId(232345);
            scaleButton.setTag(i);
            scaleButton.setOnClickListener(this);
            if (i != this.scale) {
                scaleButton.setTextColor(Color.parseColor(StringDecoder.decode("cFZXUFpcGQ==")));
            } else {
                scaleButton.setTextColor(Color.WHITE);
            }
            scaleMenu.addView(scaleButton);
        }
        settingButton = titleBarView.findViewById(R.id.setting);
        settingButton.setOnClickListener(this);
        itemMenuLayout = findViewById(R.id.item_menu_layout);
        itemMenuGrid = findViewById(R.id.item_menu_grid);
        itemMenuLayout.setOnClickListener(this);
        // The grid starts empty and is filled once, by the ItemMenuListener, the first time
        // showItemMenu runs.
        itemMenuGrid.setColumnCount(4);
        rotateScreenView = findViewById(R.id.iv_rotate_screen);
        rotateScreenView.setOnClickListener(this);
    }

    /**
     * Shows the restored speed in the tip while it fades out. cancelSpeedBoost posts this to the
     * tip view so it runs on the UI thread.
     */
    private void hideSpeedTip() {
        longTouchSpeedTips.setText(String.valueOf(savedSpeed));
        longTouchSpeedTips.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
        longTouchSpeedTips.setVisibility(GONE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.my_dkplayer_standard_controller;
    }

    public int getScale() {
        return scale;
    }

    public float getSpeed() {
        return speed;
    }

    public SwitchView getSwitchView() {
        return switchView;
    }

    @Override
    public void hide() {
        super.hide();
        hideView(settingMenu);
        hideView(definitionMenu);
        hideView(tinyButton);
    }

    @Override
    protected void initView() {
        super.initView();
        lockView = findViewById(R.id.lock);
        // Selected means unlocked here; onLockStateChanged clears it while locked.
        lockView.setSelected(true);
        lockView.setOnClickListener(this);
        loadingView = findViewById(R.id.loading);
    }

    /**
     * 隐藏动作栏菜单.
     */
    public void hideItemMenu() {
        // The check keeps the exit animation from replaying on a menu that is already gone.
        if (itemMenuLayout.getVisibility() != GONE) {
            itemMenuLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.item_menu_exit));
            itemMenuLayout.setVisibility(GONE);
        }
    }

    public void hideView(View v) {
        // Only VISIBLE views are faded out; INVISIBLE or GONE ones are left untouched.
        if (null != v && v.getVisibility() == VISIBLE) {
            v.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
            v.setVisibility(GONE);
        }
    }

    /**
     * No title is passed, and showDefinitionTips keeps its current value, false unless
     * setupWithTips set it.
     */
    public void setupDefault(boolean isLive) {
        setupComponents(null, isLive);
    }

    private boolean showDefinitionTips;

    public void setupWithTips(boolean isLive, boolean showDefinitionTips) {
        // Must be set before setup, since onPlayerStateChanged reads it when a live player enters
        // full screen.
        this.showDefinitionTips = showDefinitionTips;
        setupComponents(null, isLive);
    }


    @Override
    public void onClick(View v) {
        // The lock icon is handled before the switch and has no case of its own, so the switch
        // does nothing for it.
        if (v.getId() == R.id.lock) {
            mControlWrapper.toggleLockState();
        }
        switch (v.getId()) {
            case R.id.item_menu:
                // The normal controls are hidden first so they do not overlap the menu.
                hide();
                showItemMenu();
                break;
            case R.id.item_menu_layout:
                hideItemMenu();
                break;
            case R.id.time_down:
                // Positions are in milliseconds and clamp at 0. At 20 000 the seek goes to 0; at
                // 95 000 it goes to 65 000.
                mControlWrapper.seekTo(mControlWrapper.getCurrentPosition() <= 30 * 1000 ? 0 : mControlWrapper.getCurrentPosition() - 30 * 1000);
                break;
            case R.id.time_up:
                // When 30 s or less remain, the seek lands on the duration. With a duration of 600
                // 000 and a position of 580 000, it seeks to 600 000; from 100 000 it seeks to 130
                // 000.
                mControlWrapper.seekTo(mControlWrapper.getDuration() - mControlWrapper.getCurrentPosition() <= 30 * 1000 ? mControlWrapper.getDuration() : mControlWrapper.getCurrentPosition() + 30 * 1000);
                break;
            case R.id.iv_next:
                if (nextListener != null) {
                    nextListener.onNext();
                }
                break;
            case R.id.iv_rotate_screen:
                // Rotation is left entirely to the registered RotateListener.
                rotateListener.onRotate();
                break;
            case R.id.definition_tips:
                // The settings panel is closed first, so only one panel is open; the definition
                // menu then toggles.
                hideView(settingMenu);
                if (definitionMenu.getVisibility() == VISIBLE) {
                    hideView(definitionMenu);
                } else {
                    showView(definitionMenu);
                }
                break;
            case 232345:
                hideView(definitionMenu);
                // The tag index is both the stored scale and the scale type sent to the player,
                // and the new choice is highlighted.
                scale = (int) v.getTag();
                mControlWrapper.setScreenScaleType(this.scale);
                highlightScale(scale);
                break;
            case 225588:
                // Records the index and selects it; selectDefinition updates the tip text and
                // notifies the DefinitionListener.
                selectDefinition(definitionIndex = (int) v.getTag());
                break;
            case R.id.tinny:
                if (tinyListener != null) {
                    tinyListener.onTiny();
                }
                break;
            case R.id.setting:
                hide();
                // Arms the close handler, so the skip fields are read at most once for each
                // opening of the menu.
                canAdjustSkipTime = true;
                settingMenu.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.item_menu_entry));
                settingMenu.setVisibility(VISIBLE);
                break;
            case 1212123:
                // The tag is the Float set when the buttons were built, so it matches the
                // highlight comparison exactly.
                speed = (float) v.getTag();
                mControlWrapper.setSpeed(speed);
                highlightSpeed(speed);
                break;
            case R.id.player_close_setting:
                if (!canAdjustSkipTime) {
                    return;
                }
                canAdjustSkipTime = false;
                // An empty minutes field counts as 0, and an empty seconds field is replaced with
                // a fixed default before parsing.
                String minutes = skipMinutesInput.getText().toString();
                String seconds = skipSecondsInput.getText().toString();
                if (TextUtils.isEmpty(minutes)) {
                    minutes = "0";
                }
                if (TextUtils.isEmpty(seconds)) {
                    seconds = StringDecoder.decode("Yw==");
                }
                int m = Integer.parseInt(minutes);
                int s = Integer.parseInt(seconds);
                // Seeks only when the values differ from the stored ones. For example, 1 minute
                // and 30 seconds give (60 + 30) × 1000 = 90 000 ms; the SkipListener hears of it
                // before the player seeks.
                if (m != skipMinutes || s != skipSeconds) {
                    this.skipMinutes = m;
                    this.skipSeconds = s;
                    int time = (m * 60 + s) * 1000;
                    if (skipListener != null) {
                        skipListener.onSeekTo(time);
                    }
                    mControlWrapper.seekTo(time);
                }
                // When the flag was already false, the method returned above and the menu is left
                // as it is.
                settingMenu.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.item_menu_exit));
                settingMenu.setVisibility(GONE);
                break;
        }
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Taps are ignored while the loading indicator shows. Otherwise a playing video pauses and
        // any other state goes through togglePlay; returning true consumes the event.
        if (loadingView.getVisibility() == GONE) {
            if (mControlWrapper.isPlaying()) {
                mControlWrapper.pause();
            } else {
                mControlWrapper.togglePlay();
            }
        }
        return true;
    }

    @Override
    protected void onLockStateChanged(boolean isLocked) {
        super.onLockStateChanged(isLocked);
        // Locking clears the icon's selection and hides all controls; unlocking selects it again
        // and brings back the tiny button.
        if (isLocked) {
            lockView.setSelected(false);
            hide();
        } else {
            lockView.setSelected(true);
            showView(tinyButton);
        }
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // While locked, orientation changes are not passed to the base class, so the screen keeps
        // its orientation.
        if (isLocked()) return;
        super.onOrientationChanged(orientation);
    }

    @Override
    protected void onPlayStateChanged(int playState) {
        super.onPlayStateChanged(playState);
        // The loading indicator is visible only while preparing or buffering; every other listed
        // state hides it.
        switch (playState) {

            case VideoView.STATE_IDLE:
                // Idle also resets the lock icon to unlocked, then falls through to hide the
                // loading view.
                lockView.setSelected(true);
                // falls through
            case VideoView.STATE_ERROR:
            case VideoView.STATE_PREPARED:
            case VideoView.STATE_PLAYING:
            case VideoView.STATE_PAUSED:
            case VideoView.STATE_BUFFERED:
                loadingView.setVisibility(GONE);
                break;
            case VideoView.STATE_PREPARING:
            case VideoView.STATE_BUFFERING:
                loadingView.setVisibility(VISIBLE);
                break;
            case VideoView.STATE_PLAYBACK_COMPLETED:
                // On completion the lock icon is hidden and reset to unlocked.
                loadingView.setVisibility(GONE);
                lockView.setVisibility(GONE);
                lockView.setSelected(true);
                break;
        }
    }

    @Override
    protected void onPlayerStateChanged(int playerState) {
        super.onPlayerStateChanged(playerState);
        // Normal mode fills the parent and hides the controls that belong to full screen;
        // full-screen mode shows them again.
        switch (playerState) {
            case VideoView.PLAYER_NORMAL:
                setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                lockView.setVisibility(GONE);
                if (!isLive) {
                    this.setOnNextViewVisible(false);
                    this.setOnMenuViewVisible(false);
                    timeDownView.setVisibility(GONE);
                    timeUpView.setVisibility(GONE);
                }
                hideView(tinyButton);
                hideView(settingMenu);
                hideView(definitionMenu);
                // Set to GONE directly, so the item menu closes without its exit animation.
                itemMenuLayout.setVisibility(GONE);
                break;
            case VideoView.PLAYER_FULL_SCREEN:
                // In full screen the lock icon follows whether the controls are currently showing.
                if (isShowing()) {
                    lockView.setVisibility(VISIBLE);
                } else {
                    lockView.setVisibility(GONE);
                }
                if (!isLive) {
                    this.setOnNextViewVisible(true);
                    this.setOnMenuViewVisible(true);
                    timeDownView.setVisibility(VISIBLE);
                    timeUpView.setVisibility(VISIBLE);
                } else if (showDefinitionTips) {
                    definitionTips.setVisibility(VISIBLE);
                }
                if (mShowing) {
                    showView(tinyButton);
                }
                break;
        }

        // On cutout screens the lock icon gets 24 dp side margins, and landscape adds the cutout
        // height to both sides. At density 3 with an 80 px cutout, that is 72 + 80 = 152 px on
        // each side; reverse landscape and portrait keep 72 px.
        if (mActivity != null && hasCutout()) {
            int orientation = mActivity.getRequestedOrientation();
            int cutoutHeight = getCutoutHeight();
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                FrameLayout.LayoutParams lp = (LayoutParams) lockView.getLayoutParams();
                lp.setMargins(PlayerUtils.dp2px(getContext(), 24), 0, PlayerUtils.dp2px(getContext(), 24), 0);
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                FrameLayout.LayoutParams lp = (LayoutParams) lockView.getLayoutParams();
                lp.setMargins(PlayerUtils.dp2px(getContext(), 24) + cutoutHeight, 0, PlayerUtils.dp2px(getContext(), 24) + cutoutHeight, 0);
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                FrameLayout.LayoutParams lp = (LayoutParams) lockView.getLayoutParams();
                lp.setMargins(PlayerUtils.dp2px(getContext(), 24), 0, PlayerUtils.dp2px(getContext(), 24), 0);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Multi-touch events return true at once, so neither the speed boost nor the base gestures
        // see them.
        if (event.getPointerCount() != 1) return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX(0);
                touchDownY = event.getY(0);
                // A long press is a touch held for 500 ms. The timer runs off the UI thread, which
                // is why the tip is posted to the view rather than shown directly.
                // cancelSpeedBoost expects this timer to exist, so ACTION_DOWN must come before
                // MOVE, UP or CANCEL.
                speedTimer = new Timer();
                speedTimer.schedule(new TimerTask() {
                    private void showSpeedTips() {
                        longTouchSpeedTips.setText(String.valueOf(longTouchSpeed));
                        longTouchSpeedTips.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
                        longTouchSpeedTips.setVisibility(VISIBLE);
                    }

                    @Override
                    public void run() {
                        // Live streams and locked players never get the boost.
                        if (!isLive && !mControlWrapper.isLocked()) {
                            isSpeeding = true;
                            // The current speed is saved before the override so cancelSpeedBoost
                            // can restore it.
                            savedSpeed = mControlWrapper.getSpeed();
                            mControlWrapper.setSpeed(longTouchSpeed);
                            isLongPressing = true;
                            longTouchSpeedTips.post(this::showSpeedTips);
                        }
                    }
                }, 500);
                break;
            case MotionEvent.ACTION_MOVE:
                touchX = event.getX(0);
                touchY = event.getY(0);
                // Moving more than 20 px before the boost starts cancels the pending timer. For
                // example, a touch down at x = 100 that moves to x = 125 is 25 px away. Once
                // isLongPressing is set, movement no longer ends the boost.
                if ((Math.abs(touchX - touchDownX) > 20 || Math.abs(touchY - touchDownY) > 20) && !isLongPressing) {
                    cancelSpeedBoost();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Release or cancel always stops the timer and restores the saved speed if a boost
                // is active.
                cancelSpeedBoost();
                break;
        }
        return super.onTouch(v, event);
    }

    /**
     * 显示或隐藏视图的时候会调用此方法，通过此方法来改变锁屏按钮的显示与隐藏
     *
     * @param isVisible 视图是否显示
     * @param anim      显示或隐藏动画
     */
    @Override
    protected void onVisibilityChanged(boolean isVisible, Animation anim) {
        // Only in full screen does the lock icon follow the controls' visibility, and it reuses
        // the same animation.
        if (mControlWrapper.isFullScreen()) {
            if (isVisible) {
                if (lockView.getVisibility() == GONE) {
                    lockView.setVisibility(VISIBLE);
                    if (anim != null) {
                        lockView.startAnimation(anim);
                    }
                }
            } else {
                lockView.setVisibility(GONE);
                if (anim != null) {
                    lockView.startAnimation(anim);
                }
            }
        }
    }

    /**
     * 显示动作栏菜单.
     */
    public void showItemMenu() {
        if (itemMenuLayout.getVisibility() != VISIBLE) {
            // The grid is filled only while it has no children, so populate runs once and later
            // openings reuse its buttons. The menu button appears only when a listener is set.
            if (itemMenuGrid.getChildCount() == 0) {
                itemMenuListener.populate(itemMenuGrid);
            }
            itemMenuLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.item_menu_entry));
            itemMenuLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * 选择选中的清晰度，并将名称显示在清晰度按钮上
     *
     * @param index 选中按钮的索引
     */
    public void selectDefinition(int index) {
        // Highlights the button at index, copies its text to the tip and notifies the listener; an
        // index outside the buttons highlights nothing and sends no callback.
        FlexboxLayout definitionLayout = definitionMenu.findViewById(R.id.layout_definition);
        for (int i = 0; i < definitionLayout.getChildCount(); i++) {
            Button button = (Button) definitionLayout.getChildAt(i);
            if (i == index) {
                button.setTextColor(Color.WHITE);
                String definition = button.getText().toString();
                definitionTips.setText(definition);
                if (definitionListener != null) {
                    definitionListener.onDefinitionSelected(definition);
                }
            } else {
                button.setTextColor(Color.parseColor("#999999"));
            }
        }
    }

    public void highlightScale(int selectedIndex) {
        FlexboxLayout scaleMenu = settingMenu.findViewById(R.id.layout_scale);
        // Matches by position, which equals the scale index because the buttons were added in
        // SCALE_NAMES order.
        for (int i = 0; i < scaleMenu.getChildCount(); i++) {
            Button button = (Button) scaleMenu.getChildAt(i);
            if (i != selectedIndex) {
                button.setTextColor(Color.parseColor("#999999"));
            } else {
                button.setTextColor(Color.WHITE);
            }
        }
    }

    public void setOnMenuViewVisible(boolean visible) {
        if (isLive) return;
        // The button appears only when it is requested and an ItemMenuListener exists; live mode
        // has no such button, hence the early return.
        itemMenuButton.setVisibility(visible && itemMenuListener != null ? VISIBLE : GONE);
    }

    private NextListener nextListener;

    public void setOnNextListener(NextListener listener) {
        // Registering a listener shows the next button at once, and switching to normal mode hides
        // it again.
        this.nextListener = listener;
        setOnNextViewVisible(true);
    }

    public void setOnNextViewVisible(boolean visible) {
        if (isLive) return;
        nextView.setVisibility(visible && nextListener != null ? VISIBLE : GONE);
    }

    private ItemMenuListener itemMenuListener;

    public void setOnOpenItemMenuListener(ItemMenuListener listener) {
        this.itemMenuListener = listener;
        setOnMenuViewVisible(true);
    }

    private RotateListener rotateListener;

    public void setOnRotateScreenListener(RotateListener rotateListener) {
        // Only stores the listener; the rotate button's visibility is not changed.
        this.rotateListener = rotateListener;
    }

    private TinyListener tinyListener;

    public void setOnTinyListener(TinyListener tinyListener) {
        this.tinyListener = tinyListener;
    }

    public void setScale(int scale) {
        // Only stores the value. setupComponents reads it for the initial highlight, so it must be
        // called before setup to have that effect, and it is not sent to the player here.
        this.scale = scale;
    }

    public void setSpeed(float speed) {
        // Like setScale, it affects only the initial highlight when called before setup, and it
        // does not change the player's speed.
        this.speed = speed;
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void show() {
        super.show();
        // The tiny button is added only when unlocked and in full screen.
        if (!mControlWrapper.isLocked() && mControlWrapper.isFullScreen()) {
            showView(tinyButton);
        }
    }

    @Override
    protected boolean startFullScreen() {
        // Requests landscape first, then switches the player; returns false, doing nothing, when
        // there is no activity or it is finishing.
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mControlWrapper.startFullScreen();
            return true;
        }
        return false;
    }

    @Override
    protected boolean stopFullScreen() {
        // Mirrors startFullScreen with a portrait request.
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mControlWrapper.stopFullScreen();
            return true;
        }
        return false;
    }

    public void highlightSpeed(float speed) {
        FlexboxLayout speedMenu = settingMenu.findViewById(R.id.layout_speed);
        for (int i = 0; i < speedMenu.getChildCount(); i++) {
            Button button = (Button) speedMenu.getChildAt(i);
            // Exact float equality works for the 0.25-step tags; a speed between steps, such as
            // 1.1, highlights no button.
            if (((float) button.getTag()) != speed) {
                button.setTextColor(Color.parseColor("#999999"));
            } else {
                button.setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * A new Timer is created on each ACTION_DOWN and cancelled by cancelSpeedBoost.
     */
    private Timer speedTimer;
    private float touchDownX;
    private float touchDownY;
    private float touchX;
    private float touchY;
    /**
     * Speed in effect before the boost, shown and restored when it ends.
     */
    private float savedSpeed;
    private float longTouchSpeed;
    /**
     * Set by the timer thread when the boost starts, so later movement does not cancel it.
     */
    private boolean isLongPressing;
    /**
     * Tells cancelSpeedBoost whether there is a speed to restore.
     */
    private boolean isSpeeding;

    public void cancelSpeedBoost() {
        // Cancelling stops a pending boost; the flag below handles a boost that has already
        // started.
        speedTimer.cancel();
        if (isSpeeding) {
            isSpeeding = false;
            mControlWrapper.setSpeed(savedSpeed);
            isLongPressing = false;
            longTouchSpeedTips.post(this::hideSpeedTip);
        }
    }

    @SuppressLint("ResourceType")
    public void setDefinitions(Set<String> definitions, DefinitionListener listener, int currentDefinitionIndex) {
        this.definitionListener = listener;
        definitionTips.setVisibility(VISIBLE);
        FlexboxLayout definitionLayout = definitionMenu.findViewById(R.id.layout_definition);
        definitionLayout.removeAllViews();
        int index = 0;
        for (String definition : definitions) {
            Button button = new Button(getContext());
            button.setBackgroundColor(Color.parseColor("#00000000"));
            button.setText(definition);
            button.setId(225588);
            button.setTag(index);
            button.setOnClickListener(this);
            if (index == currentDefinitionIndex) {
                button.setTextColor(Color.WHITE);
                definitionTips.setText(definition);
                listener.onDefinitionSelected(definition);
            } else {
                button.setTextColor(Color.parseColor("#999999"));
            }
            index++;
            definitionLayout.addView(button);
        }
    }

    /**
     * True while the settings menu is open and its skip fields have not yet been applied.
     */
    private boolean canAdjustSkipTime = true;
    private SkipListener skipListener;
    private DefinitionListener definitionListener;
    private boolean isLive;
    private int definitionIndex = 0;
    private int skipMinutes;
    private int skipSeconds;

    /**
     * Fills the inputs with the same values it stores, so closing the settings without edits
     * causes no seek.
     */
    public void setSkipTime(int skipMinutes, int skipSeconds, SkipListener skipListener) {
        this.skipMinutes = skipMinutes;
        this.skipSeconds = skipSeconds;
        this.skipListener = skipListener;
        skipMinutesInput.setText(String.valueOf(skipMinutes));
        skipSecondsInput.setText(String.valueOf(skipSeconds));
    }

    public void setSwitchViewListener(boolean isFull, SwitchView.OnClickCheckedListener checkedChangedListener) {
        // Full mode shows the switch and wires the listener, non-full mode hides it, and nothing
        // happens while switchView is null.
        if (isFull && switchView != null) {
            switchView.setVisibility(VISIBLE);
            switchView.setOnClickCheckedListener(checkedChangedListener);
        } else if (!isFull && switchView != null) {
            switchView.setVisibility(GONE);
        }
    }

    public void showView(View v) {
        // Only GONE views are faded in; INVISIBLE ones are not shown.
        if (null != v && v.getVisibility() == GONE) {
            v.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
            v.setVisibility(VISIBLE);
        }
    }

    public interface DefinitionListener {
        /**
         * Receives the text of the chosen button, both on setup and on each later pick.
         */
        void onDefinitionSelected(String definition);
    }

    public interface ItemMenuListener {
        /**
         * Receives the four-column grid, called only while the grid is still empty.
         */
        void populate(GridLayout v);
    }

    public interface NextListener {
        void onNext();
    }

    public interface RotateListener {
        void onRotate();
    }

    public interface SkipListener {
        /**
         * The target position is in milliseconds, computed from the minute and second fields.
         */
        void onSeekTo(int seekTo);
    }

    public interface TinyListener {
        void onTiny();
    }
}

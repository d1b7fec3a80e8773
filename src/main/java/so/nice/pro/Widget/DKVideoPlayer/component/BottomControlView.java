/*
 * Bottom bar for on-demand playback, driven by the player's controller. Visibility changes swap
 * between the full bar and a thin progress strip, and state changes hide the bar when playback is
 * idle or has failed. setProgress keeps the seek bar, the strip and both time labels in step.
 * While the user drags, the dragging flag makes setProgress return early so the thumb is not
 * pulled back; release then seeks to the chosen fraction of the duration.
 */
package so.nice.pro.Widget.DKVideoPlayer.component;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import so.nice.pro.R;
import xyz.doikki.videoplayer.player.VideoView;
import xyz.doikki.videoplayer.util.PlayerUtils;

/**
 * The bottom bar of videos on demand: play/pause, time played and left with a seek bar, the
 * 30 s steps, next, the episode menu and full screen; a thin progress bar while the bar is hidden.
 */
public class BottomControlView extends ControlComponent implements SeekBar.OnSeekBarChangeListener {

    private final View bar;
    private final ImageView playButton;
    private final TextView currTime, leftTime;
    private final SeekBar seekBar;
    private final ProgressBar bottomProgress;
    private boolean dragging;

    public BottomControlView(Context context) {
        super(context, R.layout.dkplayer_bottom_control);
        bar = findViewById(R.id.bottom_container);
        playButton = findViewById(R.id.iv_play);
        currTime = findViewById(R.id.curr_time);
        leftTime = findViewById(R.id.left_time);
        seekBar = findViewById(R.id.seekBar);
        bottomProgress = findViewById(R.id.bottom_progress);
        playButton.setOnClickListener(v -> mControlWrapper.togglePlay());
        findViewById(R.id.iv_fullscreen).setOnClickListener(v -> mControlWrapper.toggleFullScreen(PlayerUtils.scanForActivity(getContext())));
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
        toggle(bar, isVisible, anim);
        // The thin strip shows exactly when the bar is hidden.
        bottomProgress.setVisibility(isVisible ? GONE : VISIBLE);
    }

    @Override
    public void onPlayStateChanged(int playState) {
        setVisibility(playState == VideoView.STATE_IDLE || playState == VideoView.STATE_ERROR ? GONE : VISIBLE);
        // Before attach, mControlWrapper is null and the button shows as not playing.
        playButton.setSelected(mControlWrapper != null && mControlWrapper.isPlaying());
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
        // Unlocking brings the bar back only if the controls are showing at that moment.
        toggle(bar, !isLocked && mControlWrapper.isShowing(), null);
    }

    @Override
    public void setProgress(int duration, int position) {
        if (dragging || duration <= 0) {
            return;
        }
        // Position is scaled to the seek bar's max; e.g. 30000 of 120000 ms with max 1000 gives
        // 250. A duration of 0 or less returns early above, leaving the bar untouched.
        int progress = (int) (position * 1.0 / duration * seekBar.getMax());
        seekBar.setProgress(progress);
        bottomProgress.setProgress(progress);
        currTime.setText(PlayerUtils.stringForTime(position));
        // Time left is shown with a leading minus sign.
        leftTime.setText("-" + PlayerUtils.stringForTime(duration - position));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // During a drag only the label previews the target; the seek itself happens on
            // release.
            currTime.setText(PlayerUtils.stringForTime((int) (mControlWrapper.getDuration() * progress / seekBar.getMax())));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        dragging = true;
        // Progress updates and the auto-hide timer stop for the drag; onStopTrackingTouch restarts
        // both.
        mControlWrapper.stopProgress();
        mControlWrapper.stopFadeOut();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        dragging = false;
        // The seek target is duration × progress / max; e.g. 120000 ms × 250 / 1000 = 30000 ms.
        mControlWrapper.seekTo(mControlWrapper.getDuration() * seekBar.getProgress() / seekBar.getMax());
        mControlWrapper.startProgress();
        mControlWrapper.startFadeOut();
    }
}

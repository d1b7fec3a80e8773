/*
 * Overlay text shown during a slide gesture on the video. The controller calls onStartSlide, then
 * the change methods as the finger moves, then onStopSlide. The constructor inflates nothing; only
 * init inflates the layout and sets gestureText, so init must run before any change method.
 */
package so.nice.pro.Widget.DKVideoPlayer.component;

import android.content.Context;
import android.widget.TextView;

import so.nice.pro.R;
import xyz.doikki.videoplayer.controller.IGestureComponent;
import xyz.doikki.videoplayer.util.PlayerUtils;

/**
 * What a slide on the video changes: the seek target, the brightness or the volume.
 */
public class GestureOverlayView extends ControlComponent implements IGestureComponent {

    private TextView gestureText;

    public GestureOverlayView(Context context) {
        super(context, 0);
    }

    public void init() {
        inflate(getContext(), R.layout.dkplayer_gesture_overlay, this);
        gestureText = findViewById(R.id.gesture_text);
        setVisibility(GONE);
    }

    @Override
    public void onStartSlide() {
        // Hides the regular controls so that only this text shows while sliding.
        mControlWrapper.hide();
        setVisibility(VISIBLE);
    }

    @Override
    public void onStopSlide() {
        setVisibility(GONE);
    }

    @Override
    public void onPositionChange(int slidePosition, int currentPosition, int duration) {
        // A target past the current position reads as fast forward; any other target, including an
        // equal one, reads as rewind.
        gestureText.setText((slidePosition > currentPosition ? "快进 " : "快退 ")
                + PlayerUtils.stringForTime(slidePosition) + "/" + PlayerUtils.stringForTime(duration));
    }

    @Override
    public void onBrightnessChange(int percent) {
        gestureText.setText("亮度 " + percent + "%");
    }

    @Override
    public void onVolumeChange(int percent) {
        gestureText.setText("音量 " + percent + "%");
    }
}

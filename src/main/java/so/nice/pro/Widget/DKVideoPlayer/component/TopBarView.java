/*
 * Full-screen top strip showing the system clock, plus a live tag whose visibility is fixed at
 * construction.
 */
package so.nice.pro.Widget.DKVideoPlayer.component;

import android.content.Context;
import android.view.animation.Animation;
import android.widget.TextView;

import so.nice.pro.R;
import xyz.doikki.videoplayer.util.PlayerUtils;

/**
 * The top strip in full screen: the system time, and a live tag on live streams.
 */
public class TopBarView extends ControlComponent {

    private final TextView sysTime;

    public TopBarView(Context context, boolean isLive) {
        super(context, R.layout.dkplayer_top_bar);
        sysTime = findViewById(R.id.sys_time);
        findViewById(R.id.live_tag).setVisibility(isLive ? VISIBLE : GONE);
        setVisibility(GONE);
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
        if (isVisible) {
            // The clock is read only when the strip is shown, so it does not advance while the
            // strip stays visible.
            sysTime.setText(PlayerUtils.getCurrentSystemTime());
        }
        // Outside full screen, the strip stays hidden even when the controls show.
        toggle(this, isVisible && mControlWrapper.isFullScreen(), anim);
    }
}

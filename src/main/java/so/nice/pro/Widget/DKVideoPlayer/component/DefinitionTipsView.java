package so.nice.pro.Widget.DKVideoPlayer.component;

import android.content.Context;
import android.view.animation.Animation;

import so.nice.pro.R;
import xyz.doikki.videoplayer.util.PlayerUtils;

/**
 * The bottom bar of live streams: the current definition (a tap opens the menu) and full screen.
 */
public class DefinitionTipsView extends ControlComponent {

    public DefinitionTipsView(Context context) {
        super(context, R.layout.dkplayer_definition_tips);
        // Full screen is toggled for the activity that holds this view.
        findViewById(R.id.iv_fullscreen).setOnClickListener(v -> mControlWrapper.toggleFullScreen(PlayerUtils.scanForActivity(getContext())));
        // Starts hidden and then follows the controls' visibility.
        setVisibility(GONE);
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
        toggle(this, isVisible, anim);
    }
}

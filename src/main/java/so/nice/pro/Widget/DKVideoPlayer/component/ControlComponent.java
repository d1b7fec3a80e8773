package so.nice.pro.Widget.DKVideoPlayer.component;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import xyz.doikki.videoplayer.controller.ControlWrapper;
import xyz.doikki.videoplayer.controller.IControlComponent;

/**
 * What the player's control components share: a FrameLayout over the video holding its own layout,
 * told the player's state by the controller.
 */
abstract class ControlComponent extends FrameLayout implements IControlComponent {

    protected ControlWrapper mControlWrapper;

    ControlComponent(Context context, int layoutId) {
        super(context);
        // 0 leaves the view empty, for components that inflate later, as GestureOverlayView does
        // in init.
        if (layoutId != 0) {
            inflate(context, layoutId, this);
        }
    }

    @Override
    public void attach(ControlWrapper controlWrapper) {
        // The controller hands itself over here, and the subclasses' click handlers use it.
        mControlWrapper = controlWrapper;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
    }

    @Override
    public void onPlayStateChanged(int playState) {
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
    }

    @Override
    public void setProgress(int duration, int position) {
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
        // Locking hides a component; unlocking leaves it hidden here.
        if (isLocked) {
            setVisibility(GONE);
        }
    }

    /**
     * Shows or hides the view, with the controller's animation when one is given.
     */
    static void toggle(View v, boolean visible, Animation anim) {
        // Already in the wanted state: nothing changes, so the animation is not replayed.
        if ((v.getVisibility() == VISIBLE) == visible) {
            return;
        }
        v.setVisibility(visible ? VISIBLE : GONE);
        if (anim != null) {
            v.startAnimation(anim);
        }
    }
}

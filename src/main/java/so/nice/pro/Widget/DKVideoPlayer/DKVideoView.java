package so.nice.pro.Widget.DKVideoPlayer;

import android.content.Context;
import android.util.AttributeSet;

import xyz.doikki.videoplayer.player.VideoView;
import xyz.doikki.videoplayer.render.IRenderView;

/**
 * The player's VideoView, with its render view open to the float window.
 */
public class DKVideoView extends VideoView {

    public DKVideoView(Context context) {
        super(context);
    }

    public DKVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Gives the float window the render view the base VideoView keeps in mRenderView.
     */
    public IRenderView getRenderView() {
        return mRenderView;
    }
}

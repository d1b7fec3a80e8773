/*
 * Centre play button that toggles playback when tapped. It starts hidden and is shown only in the
 * paused state.
 */
package so.nice.pro.Widget.DKVideoPlayer.component;

import android.content.Context;

import so.nice.pro.R;
import xyz.doikki.videoplayer.player.VideoView;

/**
 * The play button in the middle, shown while the video is paused.
 */
public class PlayButtonView extends ControlComponent {

    public PlayButtonView(Context context) {
        super(context, R.layout.dkplayer_play_button);
        findViewById(R.id.start_play).setOnClickListener(v -> mControlWrapper.togglePlay());
        setVisibility(GONE);
    }

    @Override
    public void onPlayStateChanged(int playState) {
        // Any state other than paused hides it.
        setVisibility(playState == VideoView.STATE_PAUSED ? VISIBLE : GONE);
    }
}

/*
 * Message bar that appears when playback fails or ends, and plays again on tap. completed records
 * which of the two cases it is showing.
 */
package so.nice.pro.Widget.DKVideoPlayer.component;

import android.content.Context;
import android.widget.TextView;

import so.nice.pro.R;
import xyz.doikki.videoplayer.player.VideoView;

/**
 * Tells that playback failed or ended; a tap plays again.
 */
public class PlayerInfoBar extends ControlComponent {

    private final TextView message;
    private boolean completed;

    public PlayerInfoBar(Context context) {
        super(context, R.layout.dkplayer_info_bar);
        message = findViewById(R.id.player_info);
        // The tap passes to replay whether playback had completed.
        message.setOnClickListener(v -> mControlWrapper.replay(completed));
        setVisibility(GONE);
    }

    @Override
    public void onPlayStateChanged(int playState) {
        completed = playState == VideoView.STATE_PLAYBACK_COMPLETED;
        if (playState == VideoView.STATE_ERROR) {
            message.setText("播放出错，点击重试");
            setVisibility(VISIBLE);
        } else if (completed) {
            message.setText("播放结束，点击重播");
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
    }
}

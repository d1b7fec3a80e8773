package so.nice.pro.Widget.DKVideoPlayer;

import android.content.Context;

import xyz.doikki.videoplayer.player.AndroidMediaPlayer;
import xyz.doikki.videoplayer.player.PlayerFactory;

/**
 * The "IjkPlayer" engine choice. Ijk is a native renderer that this host lacks, so it plays
 * through the framework's MediaPlayer.
 */
public class DKPlayerFactory extends PlayerFactory<AndroidMediaPlayer> {

    public static DKPlayerFactory create() {
        // Each call makes a new factory.
        return new DKPlayerFactory();
    }

    @Override
    public AndroidMediaPlayer createPlayer(Context context) {
        // Called per player, so each gets its own AndroidMediaPlayer.
        return new AndroidMediaPlayer(context);
    }
}

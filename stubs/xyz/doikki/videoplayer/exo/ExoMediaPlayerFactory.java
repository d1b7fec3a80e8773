/*
 * Stand-in for xyz.doikki.videoplayer.exo.ExoMediaPlayerFactory (DKVideoPlayer's player-exo, whose
 * ExoPlayer dependencies no registry serves): the "ExoPlayer" engine choice, playing through the
 * framework's MediaPlayer like the library's AndroidMediaPlayerFactory. Only the members the app calls.
 */
package xyz.doikki.videoplayer.exo;

import android.content.Context;

import xyz.doikki.videoplayer.player.AndroidMediaPlayer;
import xyz.doikki.videoplayer.player.PlayerFactory;

public class ExoMediaPlayerFactory extends PlayerFactory<AndroidMediaPlayer> {

    public static ExoMediaPlayerFactory create() {
        return new ExoMediaPlayerFactory();
    }

    @Override
    public AndroidMediaPlayer createPlayer(Context context) {
        return new AndroidMediaPlayer(context);
    }
}

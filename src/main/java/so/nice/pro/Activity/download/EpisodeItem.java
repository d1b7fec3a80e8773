package so.nice.pro.Activity.download;

import so.nice.pro.Activity.PlayerActivity;

/**
 * Immutable holder pairing the page id the player was opened from and its current episode with
 * the player activity that owns it.
 */
public class EpisodeItem {
    private final String from;
    private final String item;
    private final PlayerActivity player;

    public EpisodeItem(String from, String item, PlayerActivity player) {
        this.from = from;
        this.item = item;
        this.player = player;
    }

    public String getItem() {
        return item;
    }

    public String getFrom() {
        return from;
    }

    public PlayerActivity getPlayer() {
        return player;
    }
}

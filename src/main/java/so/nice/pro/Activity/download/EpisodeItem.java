package so.nice.pro.Activity.download;

import so.nice.pro.Activity.PlayerActivity;

/**
 * Immutable holder pairing an episode title and its URL with the player activity that owns it.
 */
public class EpisodeItem {
    private final String title;
    private final String url;
    private final PlayerActivity player;

    public EpisodeItem(String title, String url, PlayerActivity player) {
        this.title = title;
        this.url = url;
        this.player = player;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public PlayerActivity getPlayer() {
        return player;
    }
}

package so.nice.pro.Activity.download;

import android.widget.GridLayout;

import so.nice.pro.Activity.PlayerActivity;

/**
 * Holder pairing the page id the player was opened from with its grid layout and player
 * activity. Only the player reference is non-final, though nothing here reassigns it.
 */
public class GridItem {
    private final String from;
    private final GridLayout grid;
    private PlayerActivity player;

    public GridItem(String from,GridLayout grid, PlayerActivity player){
        this.from=from;
        this.grid=grid;
        this.player = player;
    }

    public String getFrom() {
        return from;
    }

    public GridLayout getGrid() {
        return grid;
    }

    public PlayerActivity getPlayer() {
        return player;
    }
}

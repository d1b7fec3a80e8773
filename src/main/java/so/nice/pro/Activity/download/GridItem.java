package so.nice.pro.Activity.download;

import android.widget.GridLayout;

import so.nice.pro.Activity.PlayerActivity;

/**
 * Holder pairing a name with its grid layout and player activity. Only the player reference is
 * non-final, though nothing here reassigns it.
 */
public class GridItem {
    private final String name;
    private final GridLayout grid;
    private PlayerActivity player;

    public GridItem(String name,GridLayout grid, PlayerActivity player){
        this.name=name;
        this.grid=grid;
        this.player = player;
    }

    public String getName() {
        return name;
    }

    public GridLayout getGrid() {
        return grid;
    }

    public PlayerActivity getPlayer() {
        return player;
    }
}

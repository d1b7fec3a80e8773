/*
 * A VideoTask for one search hit that stores the item's id in playUrl and keeps its own match key
 * through overridden accessors.
 */
package so.nice.pro.Widget.meitian;

import so.nice.pro.Widget.match.VideoTask;

public class MeiTianItem extends VideoTask {

    /**
     * getMatchKey returns only what setMatchKey stored here, null until set.
     */
    private String matchKey;
    private String playUrl;

    public MeiTianItem(String type, String genre, String searchYear, String year, String altTitle, String title, String poster, String description, String excluded, String playUrl) {
        super(type, genre, searchYear, year, altTitle, title, poster, description, excluded);
        this.playUrl = playUrl;
    }

    @Override
    public String getMatchKey() {
        return matchKey;
    }

    @Override
    public void setMatchKey(String matchKey) {
        this.matchKey = matchKey;
    }

    //播放地址
    public String getPlayUrl() {
        return playUrl;
    }
}

/*
 * A VideoTask that also keeps the raw source-name and play-URL strings of one list entry, which
 * SourceResolver later splits into an episode map.
 */
package so.nice.pro.Widget.macCms;

import so.nice.pro.Widget.match.VideoTask;

public class PlayItem extends VideoTask {

    private String sourceNames;
    private String playUrls;

    public PlayItem(String type, String genre, String searchYear, String year, String altTitle, String title, String poster, String description, String excluded, String sourceNames, String playUrls) {
        super(type, genre, searchYear, year, altTitle, title, poster, description, excluded);
        this.sourceNames = sourceNames;
        this.playUrls = playUrls;
    }

    //播放线路
    public String getSourceNames() {
        return sourceNames;
    }

    //播放地址
    public String getPlayUrls() {
        return playUrls;
    }
}

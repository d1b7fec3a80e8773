package so.nice.pro.Widget.meitian;

import so.nice.pro.Widget.match.VideoTask;

/**
 * The match key is stored locally through the overridden accessors instead of in VideoTask.
 */
public class MeiTianItem extends VideoTask {

    private String title4;
    private String playUrl;

    /**
     * playUrl receives the item's vod_id, not a playable link.
     */
    public MeiTianItem(String id, String type, String status, String year, String season, String name, String img, String state, String score, String playUrl) {
        super(id, type, status, year, season, name, img, state, score);
        this.playUrl = playUrl;
    }

    @Override
    public String getMatchKey() {
        return title4;
    }

    @Override
    public void setMatchKey(String matchKey) {
        this.title4 = matchKey;
    }

    //播放地址
    public String getPlayUrl() {
        return playUrl;
    }
}

package so.nice.pro.Widget.e.scrape;

import so.nice.pro.Widget.match.VideoTask;

/**
 * A VideoTask that also carries the detail-page URL. The match key is stored here as a mutable
 * name and is null until setMatchKey is called.
 */
public class MediaItem extends VideoTask {
    private String name;
    private final String url;

    public MediaItem(String type, String genre, String season, String startDate, String region, String itemUrl, String imgUrl, String description, String excluded, String url) {
        super(type, genre, season, startDate, region, itemUrl, imgUrl, description, excluded);
        this.url = url;
    }

    @Override
    public String getMatchKey() {
        return this.name;
    }

    @Override
    public void setMatchKey(String matchKey) {
        this.name = matchKey;
    }

    public String getUrl() {
        return this.url;
    }
}

package so.nice.pro.Widget.e.scrape;

import so.nice.pro.Widget.match.VideoTask;

/**
 * A VideoTask that also carries the detail-page URL. The match key is stored here in its own
 * field and is null until setMatchKey is called.
 */
public class MediaItem extends VideoTask {
    private String matchKey;
    private final String url;

    public MediaItem(String type, String genre, String searchYear, String year, String altTitle, String title, String poster, String description, String excluded, String url) {
        super(type, genre, searchYear, year, altTitle, title, poster, description, excluded);
        this.url = url;
    }

    @Override
    public String getMatchKey() {
        return this.matchKey;
    }

    @Override
    public void setMatchKey(String matchKey) {
        this.matchKey = matchKey;
    }

    public String getUrl() {
        return this.url;
    }
}

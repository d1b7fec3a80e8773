package so.nice.pro.Widget.scrape;

import so.nice.pro.Widget.match.VideoTask;

public class MengmianItem extends VideoTask {
    private String matchKey;
    private final String url;

    public MengmianItem(String type, String genre, String searchYear, String year, String altTitle, String title, String poster, String description, String excluded, String url) {
        super(type, genre, searchYear, year, altTitle, title, poster, description, excluded);
        this.url = url;
    }

    @Override
    public String getMatchKey() {
        return matchKey;
    }

    @Override
    public void setMatchKey(String matchKey) {
        this.matchKey = matchKey;
    }

    public String getUrl() {
        return url;
    }
}

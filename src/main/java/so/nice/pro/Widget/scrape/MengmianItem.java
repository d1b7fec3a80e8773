package so.nice.pro.Widget.scrape;

import so.nice.pro.Widget.match.VideoTask;

public class MengmianItem extends VideoTask {
    private String status2;
    private final String url;

    public MengmianItem(String matchTitle, String genre, String type, String releaseYear, String score,
                        String name, String picture, String desc, String yearExtra, String url) {
        super(matchTitle, genre, type, releaseYear, score, name, picture, desc, yearExtra);
        this.url = url;
    }

    @Override
    public String getMatchKey() {
        return status2;
    }

    @Override
    public void setMatchKey(String status) {
        this.status2 = status;
    }

    public String getUrl() {
        return url;
    }
}

package so.nice.pro.Widget.e.html;

import so.nice.pro.Widget.match.VideoTask;

/**
 * Search entry that also carries the keyword and a writable match key. WebPageFetcher treats the
 * keyword as the URL base when resolving relative links.
 */
public class SearchItem extends VideoTask {
    private final String keyword;
    /**
     * Null until setMatchKey is called. WebPageFetcher looks up its config by this key.
     */
    private String matchKey;

    public SearchItem(String title, String coverUrl, String year, String desc, String type, String link, String md5, String score, String updateTips, String keyword) {
        super(title, coverUrl, year, desc, type, link, md5, score,updateTips);
        this.keyword = keyword;
    }

    @Override
    public String getMatchKey() {
        return matchKey;
    }

    @Override
    public void setMatchKey(String matchKey) {
        this.matchKey = matchKey;
    }

    public String getKeyword() {
        return keyword;
    }
}

/*
 * VideoTask that also carries the search keyword and keeps its match key in its own field.
 * ItemNamer sets that key and WebPageFetcher reads it to find the site config. WebPageFetcher uses
 * the keyword as the list URL or its placeholder value, and as the base for relative links.
 */
package so.nice.pro.Widget.e.html;

import so.nice.pro.Widget.match.VideoTask;

public class SearchItem extends VideoTask {
    private final String keyword;
    private String matchKey;

    public SearchItem(String type, String genre, String searchYear, String year, String altTitle, String title, String poster, String description, String excluded, String keyword) {
        super(type, genre, searchYear, year, altTitle, title, poster, description, excluded);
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

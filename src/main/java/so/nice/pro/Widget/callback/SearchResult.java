/*
 * Holds one site's search outcome: its source type, match key, play type and an ordered parameter
 * map, all set once in the constructor.
 */
package so.nice.pro.Widget.callback;

import java.util.LinkedHashMap;

public class SearchResult {
    private final String sourceType;
    private final String matchKey;
    private final LinkedHashMap<String, String> params;
    private final String playType;

    public SearchResult(String sourceType, String matchKey, LinkedHashMap<String, String> params, String playType) {
        this.sourceType = sourceType;
        this.matchKey = matchKey;
        this.params = params;
        this.playType = playType;
    }

    public String getPlayType() {
        return playType;
    }

    /**
     * Returns the map itself, not a copy. WebPageFetcher fills it with title-to-URL entries in
     * page order.
     */
    public LinkedHashMap<String, String> getParams() {
        return params;
    }

    public String getMatchKey() {
        return matchKey;
    }

    public String getSourceType() {
        return sourceType;
    }
}

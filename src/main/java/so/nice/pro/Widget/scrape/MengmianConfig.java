/*
 * Adds nothing of its own to SearchRequest; it marks the site's config only by its type.
 */
package so.nice.pro.Widget.scrape;

import so.nice.pro.Widget.api.SearchRequest;

/**
 * The HDWebPage site config: the search word for MengmianSearch's form post.
 */
public class MengmianConfig extends SearchRequest {

    /**
     * All twelve values, keyword included, pass straight through.
     */
    public MengmianConfig(String sourceType, String key, String altTitle, String type, String searchYear, String excluded, String playType, String targetRegex, String targetExtensions, String excludeRegex, int fetchOption, String keyword) {
        super(sourceType, key, altTitle, type, searchYear, excluded, playType, targetRegex, targetExtensions, excludeRegex, fetchOption, keyword);
    }
}

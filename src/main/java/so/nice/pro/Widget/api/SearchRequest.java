/*
 * Extends a site config with one extra value, the keyword, fixed at construction; the other eleven
 * arguments pass unchanged to SiteConfig.
 */
package so.nice.pro.Widget.api;

import so.nice.pro.Widget.callback.SiteConfig;

/**
 * A site config that carries the search word its loader sends.
 */
public class SearchRequest extends SiteConfig {
    private final String keyword;

    public SearchRequest(String sourceType, String key, String altTitle, String type, String searchYear, String excluded, String playType, String targetRegex, String targetExtensions, String excludeRegex, int fetchOption, String keyword) {
        super(sourceType, key, altTitle, type, searchYear, excluded, playType, targetRegex, targetExtensions, excludeRegex, fetchOption);
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }
}

/*
 * Fixed set of strings for a web page site, added on top of the SiteConfig fields. It only holds
 * values; the fetchers do the work.
 */
package so.nice.pro.Widget.e.html;

import so.nice.pro.Widget.callback.SiteConfig;

/**
 * The WebPage site config: the patterns that read a search page and an item page, named after the
 * config keys they come from, and the template and patterns RealUrlFetcher uses to find the real
 * url.
 */
public class WebPageConfig extends SiteConfig {
    private final String searchNameRegex;
    private final String searchUrlRegex;
    private final String searchPictureRegex;
    private final String searchTypeRegex;
    private final String searchYearRegex;
    private final String searchStateRegex;
    /**
     * Item list URL template whose {SearchUrlOrId} WebPageFetcher fills with the keyword. When
     * null, the keyword itself is used as the URL.
     */
    private final String itemUrl;
    /**
     * Optional. A match sends WebPageFetcher to the page at group 1 instead of reading items from
     * this page.
     */
    private final String itemSkipRegex;
    /**
     * Required by WebPageFetcher. Group 1 of each match is an item title, and titles pair with
     * links by position.
     */
    private final String itemNameRegex;
    /**
     * Required. Group 1 of each match is an item link, resolved against the keyword.
     */
    private final String itemUrlRegex;
    /**
     * Optional, and compiled with MULTILINE. Group 1 of its first match replaces the page text
     * before the other patterns run.
     */
    private final String itemRangeRegex;
    /**
     * Required by RealUrlFetcher; {ItemUrlOrId} takes the item id.
     */
    private final String templateUrl;
    /**
     * Required. Group 1 of its first match is the real URL.
     */
    private final String realUrlRegex;
    /**
     * Optional. Its group 1 goes before the real URL, but only when realApiUrl is set.
     */
    private final String urlPrefixRegex;
    /**
     * Optional. Group 1 of its first match becomes the extra value passed along with the URL.
     */
    private final String extraRegex;
    /**
     * Optional template whose {RealApiUrlOrId} takes the prefixed real URL. When null, the bare
     * match is returned.
     */
    private final String realApiUrl;

    /**
     * The first eleven arguments go to SiteConfig, and the rest are stored as given.
     */
    public WebPageConfig(String sourceType, String key, String altTitle, String type, String searchYear, String excluded, String playType, String targetRegex,String targetExtensions,String excludeRegex,int fetchOption,String searchNameRegex, String searchUrlRegex, String searchPictureRegex, String searchTypeRegex, String searchYearRegex, String searchStateRegex, String itemUrl,String itemRangeRegex,String itemSkipRegex,String itemNameRegex,String itemUrlRegex,String templateUrl, String realUrlRegex,String urlPrefixRegex, String extraRegex,String realApiUrl) {
        super(sourceType, key, altTitle, type, searchYear, excluded, playType, targetRegex, targetExtensions,excludeRegex,fetchOption);
        this.searchNameRegex = searchNameRegex;
        this.searchUrlRegex = searchUrlRegex;
        this.searchPictureRegex = searchPictureRegex;
        this.searchTypeRegex = searchTypeRegex;
        this.searchYearRegex = searchYearRegex;
        this.searchStateRegex = searchStateRegex;
        this.itemUrl = itemUrl;
        this.itemSkipRegex = itemSkipRegex;
        this.itemNameRegex = itemNameRegex;
        this.itemUrlRegex = itemUrlRegex;
        this.itemRangeRegex = itemRangeRegex;
        this.templateUrl = templateUrl;
        this.realUrlRegex = realUrlRegex;
        this.urlPrefixRegex = urlPrefixRegex;
        this.extraRegex = extraRegex;
        this.realApiUrl = realApiUrl;
    }

    public String getSearchUrlRegex() {
        return searchUrlRegex;
    }

    public String getSearchYearRegex() {
        return searchYearRegex;
    }

    public String getRealApiUrl() {
        return realApiUrl;
    }

    public String getItemNameRegex() {
        return itemNameRegex;
    }

    public String getItemRangeRegex() {
        return itemRangeRegex;
    }

    public String getItemSkipRegex() {
        return itemSkipRegex;
    }

    public String getItemUrl() {
        return itemUrl;
    }

    public String getItemUrlRegex() {
        return itemUrlRegex;
    }

    public String getUrlPrefixRegex() {
        return urlPrefixRegex;
    }

    public String getExtraRegex() {
        return extraRegex;
    }

    public String getTemplateUrl() {
        return templateUrl;
    }

    public String getRealUrlRegex() {
        return realUrlRegex;
    }

    public String getSearchNameRegex() {
        return searchNameRegex;
    }

    public String getSearchPictureRegex() {
        return searchPictureRegex;
    }

    public String getSearchStateRegex() {
        return searchStateRegex;
    }

    public String getSearchTypeRegex() {
        return searchTypeRegex;
    }
}

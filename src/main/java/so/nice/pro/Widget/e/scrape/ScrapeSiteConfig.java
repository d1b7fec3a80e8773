package so.nice.pro.Widget.e.scrape;

import so.nice.pro.Widget.callback.SiteConfig;

/**
 * The Analysis360 site config: how a play url is turned into the real one. With a template and no
 * real-url regex the template is filled in; with both, RealUrlResolver fetches the template and
 * reads the page.
 */
public class ScrapeSiteConfig extends SiteConfig {
    //含 {ItemUrlOrId} 的解析地址
    private final String templateUrl;
    //真实地址的正则
    private final String realUrlRegex;
    //地址前缀的正则
    private final String urlPrefixRegex;
    //附加值的正则
    private final String extraRegex;
    //含 {RealApiUrlOrId} 的地址
    private final String realApiUrl;

    /**
     * The first eleven arguments go to SiteConfig unchanged. The last five are the scrape rules.
     */
    public ScrapeSiteConfig(String sourceType, String key, String altTitle, String type, String searchYear, String excluded, String playType, String targetRegex, String targetExtensions, String excludeRegex, int fetchOption, String templateUrl, String realUrlRegex, String urlPrefixRegex, String extraRegex, String realApiUrl) {
        super(sourceType, key, altTitle, type, searchYear, excluded, playType, targetRegex, targetExtensions, excludeRegex, fetchOption);
        this.templateUrl = templateUrl;
        this.realUrlRegex = realUrlRegex;
        this.urlPrefixRegex = urlPrefixRegex;
        this.extraRegex = extraRegex;
        this.realApiUrl = realApiUrl;
    }

    public String getTemplateUrl() {
        return templateUrl;
    }

    /**
     * Together with templateUrl, this decides whether the template is filled in directly or
     * fetched and read.
     */
    public String getRealUrlRegex() {
        return realUrlRegex;
    }

    public String getUrlPrefixRegex() {
        return urlPrefixRegex;
    }

    public String getExtraRegex() {
        return extraRegex;
    }

    public String getRealApiUrl() {
        return realApiUrl;
    }
}

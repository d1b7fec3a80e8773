/*
 * Holds the JSON field names, separator regexes, source filter and real-link settings for one site
 * whose list API returns video objects, on top of the general settings kept by SiteConfig.
 * ListLoader reads the field keys to pull each item out of a list response. SourceResolver uses
 * the split regexes and source filter to turn an item's source names and URL blocks into an
 * episode map. RealUrlLoader uses the template URL and the two regexes to fetch a page and extract
 * a play link. Every value is set once in the constructor and only read through getters.
 */
package so.nice.pro.Widget.macCms;

import so.nice.pro.Widget.callback.SiteConfig;

public class ParseConfig extends SiteConfig {

    // config key names paired with their default JSON fields or separators
    public static final String[][] categoryKeys = new String[][]{
            {"jsonArray", "list"},
            {"vodTypeId", "type_id"},
            {"vodTypeName", "type_name"},
            {"vodYear", "vod_year"},
            {"vodName", "vod_name"},
            {"vodPicture", "vod_pic"},
            {"vodSource", "vod_play_from"},
            {"vodState", "vod_remarks"},
            {"vodUrls", "vod_play_url"},
            {"splitSourceRegex", "\\$\\$\\$"},
            {"splitItemRegex", "#"},
            {"splitNameAndUrlRegex", "\\$"}
    };

    private final String jsonArrayKey;
    private final String vodTypeIdKey;
    private final String vodTypeNameKey;
    private final String vodYearKey;
    private final String vodNameKey;
    private final String vodPictureKey;
    private final String vodSourceKey;
    private final String vodStateKey;
    private final String vodUrlsKey;
    /**
     * Separates the sources inside both the source-name and URL fields; the default \$\$\$ matches
     * a literal "$$$".
     */
    private final String splitSourceRegex;
    /**
     * Names joined by "@"; the single name "anySource" turns filtering off in ListLoader and picks
     * the first source in SourceResolver.
     */
    private final String sourceFilter;
    /**
     * Splits one source's URL block into episodes; the default is "#".
     */
    private final String splitItemRegex;
    /**
     * Splits one episode into name and URL; with the default, "EP1$u1" gives name "EP1" and url
     * "u1".
     */
    private final String splitNameAndUrlRegex;
    /**
     * A URL template containing "{ItemUrlOrId}"; RealUrlLoader fetches it when realUrlRegex is set.
     */
    private final String templateUrl;
    /**
     * RealUrlLoader takes group 1 of the first match on the fetched page as the link, so the
     * pattern needs at least one capture group.
     */
    private final String realUrlRegex;
    /**
     * Also matched against the fetched page; when it matches, its group 1 is passed on as the
     * result's tag.
     */
    private final String extraRegex;

    /**
     * The first eleven arguments go to SiteConfig; the rest are stored unchecked, so a null only
     * shows up when a reader uses it.
     */
    public ParseConfig(String sourceType, String key, String altTitle, String type, String searchYear, String excluded, String playType, String targetRegex,
                       String targetExtensions, String excludeRegex, int fetchOption, String jsonArrayKey, String vodTypeIdKey, String vodTypeNameKey,
                       String vodYearKey, String vodNameKey, String vodPictureKey, String vodSourceKey, String vodStateKey, String vodUrlsKey,
                       String splitSourceRegex, String sourceFilter, String splitItemRegex, String splitNameAndUrlRegex, String templateUrl,
                       String realUrlRegex,String extraRegex) {
        super(sourceType, key, altTitle, type, searchYear, excluded, playType, targetRegex, targetExtensions, excludeRegex, fetchOption);
        this.jsonArrayKey = jsonArrayKey;
        this.vodTypeIdKey = vodTypeIdKey;
        this.vodTypeNameKey = vodTypeNameKey;
        this.vodYearKey = vodYearKey;
        this.vodNameKey = vodNameKey;
        this.vodPictureKey = vodPictureKey;
        this.vodSourceKey = vodSourceKey;
        this.vodStateKey = vodStateKey;
        this.vodUrlsKey = vodUrlsKey;
        this.splitSourceRegex = splitSourceRegex;
        this.sourceFilter = sourceFilter;
        this.splitItemRegex = splitItemRegex;
        this.splitNameAndUrlRegex = splitNameAndUrlRegex;
        this.templateUrl = templateUrl;
        this.realUrlRegex = realUrlRegex;
        this.extraRegex = extraRegex;
    }

    public String getVodUrlsKey() {
        return vodUrlsKey;
    }

    public String getVodYearKey() {
        return vodYearKey;
    }

    //数据列表
    public String getJsonArrayKey() {
        return jsonArrayKey;
    }

    //只加载哪些源
    public String getSourceFilter() {
        return sourceFilter;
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

    //数据分片
    public String getSplitItemRegex() {
        return splitItemRegex;
    }

    //数据名称与链接的分隔符号
    public String getSplitNameAndUrlRegex() {
        return splitNameAndUrlRegex;
    }

    //数据源分隔符
    public String getSplitSourceRegex() {
        return splitSourceRegex;
    }

    public String getVodTypeIdKey() {
        return vodTypeIdKey;
    }

    public String getVodTypeNameKey() {
        return vodTypeNameKey;
    }

    public String getVodNameKey() {
        return vodNameKey;
    }

    public String getVodPictureKey() {
        return vodPictureKey;
    }

    public String getVodSourceKey() {
        return vodSourceKey;
    }

    public String getVodStateKey() {
        return vodStateKey;
    }
}

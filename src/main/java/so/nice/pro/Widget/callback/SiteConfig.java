package so.nice.pro.Widget.callback;

/**
 * One site of the search config, as VideoSearcher builds it. The getters are named after the
 * VideoTask fields they feed: altTitle is the searched title, type its category, searchYear its year.
 */
public class SiteConfig {
    /**
     * Every field is final and set only in the constructor, so a config never changes once built.
     */
    private final String sourceType;
    private final String key;
    private final String altTitle;
    private final String type;
    private final String searchYear;
    private final String excluded;
    private final String playType;
    private final String targetRegex;
    private final String targetExtensions;
    private final String excludeRegex;
    private final int fetchOption;

    /**
     * Stores every argument as given, with no checks. Null values pass straight through to the
     * getters.
     */
    public SiteConfig(String sourceType, String key, String altTitle, String type, String searchYear, String excluded, String playType, String targetRegex, String targetExtensions, String excludeRegex, int fetchOption) {
        this.sourceType = sourceType;
        this.key = key;
        this.altTitle = altTitle;
        this.type = type;
        this.searchYear = searchYear;
        this.excluded = excluded;
        this.playType = playType;
        this.targetRegex = targetRegex;
        this.targetExtensions = targetExtensions;
        this.excludeRegex = excludeRegex;
        this.fetchOption = fetchOption;
    }

    //站点类型，如 WebPage、MacCMS
    public String getSourceType() {
        return sourceType;
    }

    //配置名称
    public String getKey() {
        return key;
    }

    //搜索的片名
    public String getAltTitle() {
        return altTitle;
    }

    //搜索的分类
    public String getType() {
        return type;
    }

    //搜索的年份
    public String getSearchYear() {
        return searchYear;
    }

    /**
     * Stored and returned unchanged. This class does not read it.
     */
    public String getExcluded() {
        return excluded;
    }

    //播放类型，unknown 为嗅探
    public String getPlayType() {
        return playType;
    }

    /**
     * The three sniff rules have the same names as MediaInfo's and are returned exactly as they
     * were passed in.
     */
    public String getTargetRegex() {
        return targetRegex;
    }

    public String getTargetExtensions() {
        return targetExtensions;
    }

    public String getExcludeRegex() {
        return excludeRegex;
    }

    //延时（毫秒）
    public int getFetchOption() {
        return fetchOption;
    }
}

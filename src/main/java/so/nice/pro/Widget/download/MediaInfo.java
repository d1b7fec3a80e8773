/*
 * Carries one sniff job: the page url, the regex and extension rules that pick or reject
 * intercepted requests, the wait before starting, and labels for the video, source and episode.
 * All fields are set in the constructor; only url can be replaced later.
 */
package so.nice.pro.Widget.download;

/**
 * 一个嗅探任务：视频名、来源、选集、网页地址与嗅探规则
 */
public class MediaInfo {
    private boolean customHeaderOnly;
    private String title;
    private String sourceName;
    private String itemName;
    private String url;
    private String targetRegex;
    private String targetExtensions;
    private String excludeRegex;
    /**
     * An opaque value carried along; this class never reads it.
     */
    private Object extra;
    private int waitTime;

    /**
     * The shorter constructor passes a null extra, so getExtra returns null for jobs built this
     * way.
     */
    public MediaInfo(boolean customHeaderOnly, String title, String sourceName, String itemName, String url, String targetRegex, String targetExtensions, String excludeRegex, int waitTime) {
        this(customHeaderOnly, title, sourceName, itemName, url, targetRegex, targetExtensions, excludeRegex, null, waitTime);
    }

    public MediaInfo(boolean customHeaderOnly, String title, String sourceName, String itemName, String url, String targetRegex, String targetExtensions, String excludeRegex, Object extra, int waitTime) {
        this.customHeaderOnly = customHeaderOnly;
        this.title = title;
        this.sourceName = sourceName;
        this.itemName = itemName;
        this.url = url;
        this.targetRegex = targetRegex;
        this.targetExtensions = targetExtensions;
        this.excludeRegex = excludeRegex;
        this.extra = extra;
        this.waitTime = waitTime;
    }

    /**
     * 只使用自定义请求头
     */
    public boolean isCustomHeaderOnly() {
        return customHeaderOnly;
    }

    public String getTitle() {
        return title;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getItemName() {
        return itemName;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The only setter: the page address may change after construction while every rule and label
     * stays as built.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 目标地址的正则
     */
    public String getTargetRegex() {
        return targetRegex;
    }

    /**
     * 正则命中的地址的视频类型
     */
    public String getTargetExtensions() {
        return targetExtensions;
    }

    /**
     * 排除地址的正则
     */
    public String getExcludeRegex() {
        return excludeRegex;
    }

    public Object getExtra() {
        return extra;
    }

    /**
     * 开始嗅探前的等待时间（毫秒）
     */
    public int getWaitTime() {
        return waitTime;
    }
}

package so.nice.pro.Widget.e.html;

import so.nice.pro.Widget.callback.ParsedPage;

/**
 * Site configuration with extra patterns and templates. The getter names do not always match how
 * callers use the values: RealUrlFetcher takes getEncoding as a URL template and getReferer as a
 * regex.
 */
public class WebPageConfig extends ParsedPage {
    private final String detailUrl;
    private final String listUrl;
    private final String nameRegex;
    private final String titleRegex;
    private final String linkRegex;
    private final String imageRegex;
    private final String coverRegex;
    private final String authorRegex;
    private final String chapterRegex;
    private final String sortKey;
    private final String requestHeader;
    private final String encoding;
    private final String referer;
    private final String postBody;
    private final String cookie;
    private final String baseHost;

    public WebPageConfig(String id, String subCategory, String siteUrl, String itemUrl, String x, String y, String z, String theme,String x4,String x5,int x6,String y5, String y6, String y7, String y8, String y9, String y10, String y11,String y12,String y13,String y14,String y15,String y16, String referer,String postBody, String cookie,String baseHost) {
        // The first eleven arguments go to the parent unchanged.
        super(id, subCategory, siteUrl, itemUrl, x, y, z, theme, x4,x5,x6);
        detailUrl = y5;
        listUrl = y6;
        nameRegex = y7;
        titleRegex = y8;
        linkRegex = y9;
        imageRegex = y10;
        coverRegex = y11;
        // The positional mapping is not sequential: y12 becomes requestHeader, and y13 to y16 go
        // to author, chapter, sortKey and encoding. Keep callers in this exact argument order.
        authorRegex = y13;
        chapterRegex = y14;
        sortKey = y15;
        requestHeader = y12;
        encoding = y16;
        this.referer = referer;
        this.postBody = postBody;
        this.cookie = cookie;
        this.baseHost = baseHost;
    }

    public String getListUrl() {
        return listUrl;
    }

    public String getLinkRegex() {
        return linkRegex;
    }

    public String getBaseHost() {
        return baseHost;
    }

    public String getChapterRegex() {
        return chapterRegex;
    }

    public String getRequestHeader() {
        return requestHeader;
    }

    public String getAuthorRegex() {
        return authorRegex;
    }

    public String getCoverRegex() {
        return coverRegex;
    }

    public String getSortKey() {
        return sortKey;
    }

    public String getPostBody() {
        return postBody;
    }

    public String getCookie() {
        return cookie;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getReferer() {
        return referer;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public String getNameRegex() {
        return nameRegex;
    }

    public String getImageRegex() {
        return imageRegex;
    }

    public String getTitleRegex() {
        return titleRegex;
    }
}

/*
 * Holds one found video: the labels of its sniff job, the page it came from, the detected type,
 * the play url and the headers to request it with.
 */
package so.nice.pro.Widget.download;

import java.util.Map;

import okhttp3.Response;

/**
 * 嗅探到的视频：来源、名称、选集、网页地址、类型、播放地址与请求头
 */
public class SniffedVideo {
    private String source;
    private String name;
    private String item;
    private String pageUrl;
    private String mimeType;
    private String type;
    /**
     * The media address itself, as distinct from pageUrl, the page that was sniffed.
     */
    private String playUrl;
    private Map<String, String> headers;
    /**
     * Passed through unchanged from whoever builds the video; nothing here reads it.
     */
    private Object extra;
    /**
     * Set after construction through setResponse, and null until then.
     */
    private Response response;

    public SniffedVideo(String source, String name, String item, String pageUrl, String mimeType, String type, String playUrl, Map<String, String> headers, Object extra) {
        this.source = source;
        this.name = name;
        this.item = item;
        this.pageUrl = pageUrl;
        this.mimeType = mimeType;
        this.type = type;
        this.playUrl = playUrl;
        this.headers = headers;
        this.extra = extra;
    }

    public String getSource() {
        return source;
    }

    public String getName() {
        return name;
    }

    public String getItem() {
        return item;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public String getType() {
        return type;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Object getExtra() {
        return extra;
    }

    public Response getResponse() {
        return response;
    }

    public void setResponse(Response response) {
        this.response = response;
    }
}

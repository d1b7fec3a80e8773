/*
 * Describes a request found to be video. Sniffer fills it with the owning VideoSniffer as tag, the
 * detected type as extension, the url and the original headers, then posts it.
 */
package so.nice.pro.Widget.download;

import java.util.Map;

import okhttp3.Response;

/**
 * Sniffer 通过 EventBus 发出的结果，tag 是发出请求的 VideoSniffer
 */
public class SniffResult {
    private Object tag;
    private String mimeType;
    private String extension;
    private String url;
    private Map<String, String> headers;
    /**
     * Not set by the constructor: it stays null until setResponse, which Sniffer calls with the
     * response VideoTypeGetter reported.
     */
    private Response response;

    public SniffResult(Object tag, String mimeType, String extension, String url, Map<String, String> headers) {
        this.tag = tag;
        this.mimeType = mimeType;
        this.extension = extension;
        this.url = url;
        this.headers = headers;
    }

    public Object getTag() {
        return tag;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getExtension() {
        return extension;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Response getResponse() {
        return response;
    }

    public void setResponse(Response response) {
        this.response = response;
    }
}

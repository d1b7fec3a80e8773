/*
 * Pairs one intercepted url with its request headers. Sniffer queues these, tests the url's video
 * type, and copies the headers into any SniffResult it posts.
 */
package so.nice.pro.Widget.download;

import java.util.Map;

/**
 * WebView 拦截到的一个请求，交给 Sniffer 判断
 */
public class SniffRequest {
    private String url;
    private Map<String, String> headers;

    public SniffRequest(String url, Map<String, String> headers) {
        this.url = url;
        this.headers = headers;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}

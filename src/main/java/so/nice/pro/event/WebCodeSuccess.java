/*
 * Event posted on the default EventBus when a page's text was obtained, from the network, the
 * cache or a WebView; it carries that text plus the caller's request code, data, extra and the URL
 * as requestId for matching.
 */
package so.nice.pro.event;

public class WebCodeSuccess {
    private int requestCode;
    private Object data;
    private String requestId;
    private String source;
    private Object extra;

    public Object getExtra() {
        return extra;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public Object getData() {
        return data;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getSource() {
        return source;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setSource(String source) {
        this.source = source;
    }
}

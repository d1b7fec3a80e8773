/*
 * Snapshot of one fetch, passed from WebCodeGetter to its worker thread: createRequest copies the
 * getter's fields into it, so later calls that overwrite those fields do not touch a fetch already
 * started. The worker reads mode, delay and the OkHttp request from it, and rewrites url and
 * request when it follows a script redirect.
 */
package so.nice.pro.event;

import okhttp3.Request;

public class WebCodeRequest {
    private WebCodeGetter.FetchMode mode;
    private int requestCode;
    private Object data;
    /**
     * The event id; replaced by the redirect target when one is followed.
     */
    private String url;
    private Request request;
    private Object extra;
    /**
     * Milliseconds the worker sleeps before starting; 0 means none.
     */
    private int delay;

    public Object getExtra() {
        return extra;
    }

    public WebCodeGetter.FetchMode getMode() {
        return mode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public Object getData() {
        return data;
    }

    public Request getRequest() {
        return request;
    }

    public String getUrl() {
        return url;
    }

    public int getDelay() {
        return delay;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    public void setMode(WebCodeGetter.FetchMode mode) {
        this.mode = mode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }
}

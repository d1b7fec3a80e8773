/*
 * Carries a failed page fetch as an event: WebCodeGetter.postFailure and
 * WebViewCodeGetter.postFailure fill it from their request fields and post it on the default
 * EventBus, so subscribers can match it to their call by request code, id, data and extra.
 */
package so.nice.pro.event;

public class WebCodeFailure {
    private Exception exception;
    private Object extra;
    private int requestCode;
    private Object data;
    /**
     * The URL of the fetch; for WebCodeGetter this is the script redirect target when one was
     * followed.
     */
    private String requestId;

    public Exception getException() {
        return exception;
    }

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

    public void setException(Exception exception) {
        this.exception = exception;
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
}

/*
 * Receives a resolved URL with its extra value, or an error instead.
 */
package so.nice.pro.Widget.callback;

public interface ValueListener {
    void onValue(String realUrl, Object resKey);

    void onError(Exception ex);
}

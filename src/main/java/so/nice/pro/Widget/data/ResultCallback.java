/*
 * Two-outcome callback: a typed value on success, or a message on error.
 */
package so.nice.pro.Widget.data;

public interface ResultCallback<T> {

    void onSuccess(T data);

    void onError(String message);
}

/*
 * Receives a search error, a SearchResult, or a finish signal.
 */
package so.nice.pro.Widget.callback;

public interface ResultListener {
    void onError(Exception ex);

    void onResult(SearchResult result);

    void onFinish();
}

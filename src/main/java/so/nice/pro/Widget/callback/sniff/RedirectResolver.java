/*
 * Runs one fetch of the url in NET_RETURN mode on a SiteFetchThread and reports the outcome to the
 * ValueListener. Success sends the event's request id through onValue; failure sends the exception
 * through onError.
 */
package so.nice.pro.Widget.callback.sniff;

import so.nice.pro.Widget.callback.SiteFetchThread;
import so.nice.pro.Widget.callback.ValueListener;
import so.nice.pro.Widget.callback.VideoSearcher;
import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;

/**
 * Follows a sogou play link to the page it redirects to, and answers that page's url.
 */
public class RedirectResolver extends SiteFetchThread {
    private final String url;
    private final VideoSearcher host;
    private final ValueListener callback;

    public RedirectResolver(String url, VideoSearcher host, ValueListener callback) {
        super(host.getContext());
        this.url = url;
        this.host = host;
        this.callback = callback;
    }

    @Override
    protected void fetch(WebCodeGetter getter) {
        getter.fetchUrlWithMode(url, WebCodeGetter.FetchMode.NET_RETURN);
    }

    @Override
    protected void onSuccess(WebCodeSuccess event) {
        //跳转后的地址
        callback.onValue(event.getRequestId(), null);
        // Each path ends the fetch right after the callback has been told.
        cancelFetch();
    }

    @Override
    protected void onFailure(WebCodeFailure event) {
        callback.onError(event.getException());
        cancelFetch();
    }
}

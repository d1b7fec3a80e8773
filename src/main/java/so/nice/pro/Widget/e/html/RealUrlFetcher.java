/*
 * Resolves the playable URL for one item of a web page site. fetch runs on this thread and loads
 * the config's template URL filled with the item id. On the main-thread success event, the
 * real-URL pattern is applied to the page and optional prefix and extra patterns refine the
 * result. The outcome goes to the ValueListener on the UI thread, followed by cancelFetch.
 */
package so.nice.pro.Widget.e.html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import so.nice.pro.Widget.callback.SiteFetchThread;
import so.nice.pro.Widget.callback.ValueListener;
import so.nice.pro.Widget.callback.VideoSearcher;
import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;

public class RealUrlFetcher extends SiteFetchThread {
    private final String itemId;
    private final VideoSearcher app;
    private final ValueListener callback;
    private final WebPageConfig config;

    public RealUrlFetcher(WebPageConfig config, String itemId, VideoSearcher app, ValueListener callback) {
        super(app.getContext());
        this.config = config;
        this.itemId = itemId;
        this.app = app;
        this.callback = callback;
    }

    @Override
    protected void fetch(WebCodeGetter handle) {
        // The {ItemUrlOrId} of the template url is replaced by the item id before the other
        // placeholders are filled.
        handle.fetchUrlWithMode(VideoSearcher.replacePlaceholders(app.getContext(),
                config.getTemplateUrl().replace("{ItemUrlOrId}", itemId)), WebCodeGetter.FetchMode.NET_RETURN);
    }

    @Override
    protected void onFailure(WebCodeFailure event) {
        // A failed page load is reported as a NullPointerException carrying this message.
        failWith(new NullPointerException("webpage realUrl = null"));
    }

    @Override
    protected void onSuccess(WebCodeSuccess event) {
        String body = event.getSource();
        // The pattern must have a capturing group, because group 1 of its first match is taken as
        // the URL.
        Pattern pattern = Pattern.compile(config.getRealUrlRegex());
        Matcher matcher = pattern.matcher(body);
        if (matcher.find()) {
            String realUrl = matcher.group(1);
            if (realUrl.contains("\\/")) {
                realUrl = realUrl.replaceAll("\\\\/", "/");
            }
            String urlPrefix = null;
            if(config.getUrlPrefixRegex()!=null){
                pattern = Pattern.compile(config.getUrlPrefixRegex());
                matcher = pattern.matcher(body);
                if (matcher.find()) {
                    urlPrefix = matcher.group(1);
                }
            }
            // Stays "undetermined" when there is no extra-value pattern or it does not match.
            String resKey = "undetermined";
            if (config.getExtraRegex() != null) {
                pattern = Pattern.compile(config.getExtraRegex());
                matcher = pattern.matcher(body);
                if (matcher.find()) {
                    resKey = matcher.group(1);
                }
            }
            // The url prefix is used only for the template path. For example, prefix "h" and url
            // "/v" give the id "h/v".
            String realId = urlPrefix == null?realUrl:urlPrefix+realUrl;
            // With an API template, the prefixed id is placed into it and its placeholders are
            // filled. Without one, the bare match is returned and any prefix is dropped.
            if(config.getRealApiUrl()!=null){
                String resUrl = VideoSearcher.replacePlaceholders(app.getContext(),config.getRealApiUrl().replace("{RealApiUrlOrId}", realId));
                succeedWith(resUrl,resKey);
            }else {
                succeedWith(realUrl, resKey);
            }
        } else
            failWith(new NullPointerException("未匹配到真是链接！"));
    }

    /**
     * Reports on the UI thread, then stops listening and interrupts this thread.
     */
    public void failWith(Exception e) {
        app.getActivity().runOnUiThread(() -> reportError(e));
        cancelFetch();
    }

    /**
     * Same order as failWith: the listener gets the URL and extra value first, then the thread is
     * cancelled.
     */
    public void succeedWith(String realUrl, Object extra) {
        app.getActivity().runOnUiThread(() -> notifyResult(realUrl,extra));
        cancelFetch();
    }

    private void reportError(Exception e) {
        callback.onError(e);
    }

    private void notifyResult(String realUrl, Object extra) {
        callback.onValue(realUrl,extra);
    }
}

/*
 * Resolves an item URL or id into a playable address for one scrape site. fetch substitutes the id
 * into the site's template URL, expands placeholders and requests it in NET_RETURN mode. onSuccess
 * takes the first match of the real-URL pattern, optionally finds a prefix and an extra value, and
 * either feeds the result into the real-API template or uses the matched URL as is. Every outcome
 * reaches the ValueListener through success or fail, which post to the activity's UI thread and
 * then cancel the fetch.
 */
package so.nice.pro.Widget.e.scrape;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import so.nice.pro.Widget.callback.SiteFetchThread;
import so.nice.pro.Widget.callback.ValueListener;
import so.nice.pro.Widget.callback.VideoSearcher;
import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;

public class RealUrlResolver extends SiteFetchThread {
    private final ScrapeSiteConfig config;
    private final String id;
    private final VideoSearcher host;
    private final ValueListener listener;

    public RealUrlResolver(ScrapeSiteConfig siteItem, String itemUrlOrId, VideoSearcher searcher, ValueListener callback) {
        super(searcher.getContext());

        this.config = siteItem;
        this.id = itemUrlOrId;
        this.host = searcher;
        this.listener = callback;
    }

    private void notifyError(Exception failure) {
        this.listener.onError(failure);
    }

    private void notifySuccess(String realUrl, Object extra) {
        this.listener.onValue(realUrl, extra);
    }

    @Override
    protected void fetch(WebCodeGetter getter) {
        // "{ItemUrlOrId}" is replaced literally by String.replace, so regex characters in the id
        // need no escaping; placeholders are expanded afterwards.
        getter.fetchUrlWithMode(VideoSearcher.replacePlaceholders(this.host.getContext(),
                this.config.getTemplateUrl().replace("{ItemUrlOrId}", this.id)), WebCodeGetter.FetchMode.NET_RETURN);
    }

    @Override
    protected void onFailure(WebCodeFailure failure) {
        // The original failure is dropped; the listener always receives a NullPointerException
        // with a fixed message.
        Exception exception = new NullPointerException("analysis realUrl = null");
        fail(exception);
    }

    @Override
    protected void onSuccess(WebCodeSuccess result) {
        String source = result.getSource();
        Matcher regexMatcher = Pattern.compile(this.config.getRealUrlRegex()).matcher(source);
        // Only the first match of the real-URL pattern counts.
        if (regexMatcher.find()) {
            String matchedUrl = regexMatcher.group(1);
            if (matchedUrl.contains("\\/")) {
                matchedUrl = matchedUrl.replaceAll("\\\\/", "/");
            }
            String urlPrefix = null;
            // A null prefix pattern skips this step; a pattern that finds nothing leaves the
            // prefix null as well.
            if (this.config.getUrlPrefixRegex() != null) {
                Matcher prefixMatcher = Pattern.compile(this.config.getUrlPrefixRegex()).matcher(source);
                if (prefixMatcher.find()) {
                    urlPrefix = prefixMatcher.group(1);
                }
            }
            // If no extra-value pattern is configured or it does not match, the value passed on as
            // extra is the literal "undetermined".
            String extra = "undetermined";
            if (this.config.getExtraRegex() != null) {
                Matcher extraMatcher = Pattern.compile(this.config.getExtraRegex()).matcher(source);
                if (extraMatcher.find()) {
                    extra = extraMatcher.group(1);
                }
            }


            String realUrl = urlPrefix == null ? matchedUrl : urlPrefix + matchedUrl;

            if (this.config.getRealApiUrl() != null) {
                // The prefixed URL is substituted literally for "{RealApiUrlOrId}" before
                // placeholders are expanded.
                realUrl = VideoSearcher.replacePlaceholders(this.host.getContext(), this.config.getRealApiUrl().replace("{RealApiUrlOrId}", realUrl));

            } else {
                // Without an API template the matched URL is used without the prefix.
                realUrl = matchedUrl;
            }
            success(realUrl, extra);

            return;
        }
        // Reached only when the real-URL pattern has no match.
        fail(new NullPointerException("未匹配到真是链接！"));
    }

    public void fail(Exception failure) {
        // runOnUiThread calls the listener at once on the UI thread and otherwise queues it, so
        // cancelFetch may run before the listener does.
        this.host.getActivity().runOnUiThread(() -> {
            notifyError(failure);
        });
        cancelFetch();
    }

    public void success(String realUrl, Object extra) {
        this.host.getActivity().runOnUiThread(() -> {
            notifySuccess(realUrl, extra);
        });
        cancelFetch();
    }
}

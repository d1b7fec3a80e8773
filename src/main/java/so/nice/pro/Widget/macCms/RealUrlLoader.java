/*
 * Fetches the filled-in template page on a SiteFetchThread and, in onSuccess, pulls the link and
 * optional id out of the page text. The outcome goes to the ValueListener on the UI thread through
 * reportResult or reportError. Each of these then cancels the fetch, so a run ends after its first
 * reported outcome.
 */
package so.nice.pro.Widget.macCms;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;
import so.nice.pro.Widget.callback.SiteFetchThread;
import so.nice.pro.Widget.callback.ValueListener;
import so.nice.pro.Widget.callback.VideoSearcher;

/**
 * Loads a page from the template url with the item url filled in, then extracts the play
 * link and an optional id with the two regexes.
 */
public class RealUrlLoader extends SiteFetchThread {

    private final ParseConfig config;
    private final String itemUrlOrId;
    private final VideoSearcher host;
    private final ValueListener callback;

    public RealUrlLoader(ParseConfig config, String itemUrlOrId, VideoSearcher host, ValueListener callback) {
        super(host.getContext());
        this.config = config;
        this.itemUrlOrId = itemUrlOrId;
        this.host = host;
        this.callback = callback;
    }

    //输出问题
    private void showError(Exception error) {
        callback.onError(error);
    }

    //输出结果
    private void showResult(String realUrl, Object tag) {
        callback.onValue(realUrl, tag);
    }

    @Override
    protected void fetch(WebCodeGetter getter) {
        // The item url is inserted before replacePlaceholders runs, so placeholders contained in
        // the item url are also replaced.
        getter.fetchUrlWithMode(VideoSearcher.replacePlaceholders(host.getContext(), config.getTemplateUrl().replace("{ItemUrlOrId}", itemUrlOrId)), WebCodeGetter.FetchMode.NET_RETURN);
    }

    @Override
    protected void onFailure(WebCodeFailure fetchResult) {
        // Every network failure is reported as the same NullPointerException; the original failure
        // is not passed on.
        reportError(new NullPointerException("macCms realUrl = null"));
    }

    @Override
    protected void onSuccess(WebCodeSuccess fetchResult) {
        String realUrl = null;
        String html = fetchResult.getSource();
        // The regex is compiled again for each response.
        Matcher matcher = Pattern.compile(config.getRealUrlRegex()).matcher(html);
        if (matcher.find()) {
            realUrl = matcher.group(1);
            if (realUrl.contains("\\/"))
                realUrl = realUrl.replaceAll("\\\\/", "/");

            // The id is optional: without a match the result carries a null tag.
            String vodId = null;
            Matcher idMatcher = Pattern.compile(config.getExtraRegex()).matcher(html);
            if (idMatcher.find()) {
                vodId = idMatcher.group(1);
            }
            reportResult(realUrl, vodId);
        } else {
            reportError(new NullPointerException("未匹配到真是链接！"));
        }
    }

    /**
     * Posts the error to the UI thread, then cancels the fetch so nothing further runs for this
     * loader.
     */
    public void reportError(Exception error) {
        host.getActivity().runOnUiThread(() -> showError(error));
        cancelFetch();
    }

    public void reportResult(String realUrl, Object tag) {
        host.getActivity().runOnUiThread(() -> showResult(realUrl, tag));
        cancelFetch();
    }
}

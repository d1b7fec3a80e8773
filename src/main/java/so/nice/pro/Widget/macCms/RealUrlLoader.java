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
 * Loads a page from the remarks-key template with the keyword filled in, then extracts the play
 * link and an optional id with the two regexes.
 */
public class RealUrlLoader extends SiteFetchThread {

    private final ParseConfig config;
    private final String keyword;
    private final VideoSearcher host;
    private final ValueListener callback;

    public RealUrlLoader(ParseConfig config, String keyword, VideoSearcher host, ValueListener callback) {
        super(host.getContext());
        this.config = config;
        this.keyword = keyword;
        this.host = host;
        this.callback = callback;
    }

    //输出问题
    private void showError(Exception realUrl) {
        callback.onError(realUrl);
    }

    //输出结果
    private void showResult(String realUrl, Object tag) {
        callback.onValue(realUrl, tag);
    }

    @Override
    protected void fetch(WebCodeGetter getter) {
        // The keyword is inserted before replacePlaceholders runs, so placeholders contained in
        // the keyword are also replaced.
        getter.fetchUrlWithMode(VideoSearcher.replacePlaceholders(host.getContext(), config.getVodRemarksKey().replace("{ItemUrlOrId}", keyword)), WebCodeGetter.FetchMode.NET_RETURN);
    }

    @Override
    protected void onFailure(WebCodeFailure fetchResult) {
        reportError(new NullPointerException("macCms realUrl = null"));
    }

    @Override
    protected void onSuccess(WebCodeSuccess fetchResult) {
        String realUrl = null;
        String html = fetchResult.getSource();
        Matcher matcher = Pattern.compile(config.getVodDescKey()).matcher(html);
        if (matcher.find()) {
            realUrl = matcher.group(1);
            if (realUrl.contains("\\/"))
                realUrl = realUrl.replaceAll("\\\\/", "/");

            String vodId = null;
            Matcher matcher1 = Pattern.compile(config.getVodIdKey()).matcher(html);
            if (matcher1.find()) {
                vodId = matcher1.group(1);
            }
            // vodId may be null when the id regex does not match; it is passed on as the tag.
            reportResult(realUrl, vodId);
        } else {
            reportError(new NullPointerException("未匹配到真是链接！"));
        }
    }

    /**
     * The callback runs on the UI thread. cancelFetch is called right after posting, so the fetch
     * is stopped whatever the outcome.
     */
    public void reportError(Exception realUrl) {
        host.getActivity().runOnUiThread(() -> showError(realUrl));
        cancelFetch();
    }

    public void reportResult(String realUrl, Object tag) {
        host.getActivity().runOnUiThread(() -> showResult(realUrl, tag));
        cancelFetch();
    }
}

/*
 * Reads one site's item list for a SearchItem and posts it as a SearchResult. The config is looked
 * up by the item's match key. fetch loads the list URL through the plain getter or, for
 * "WebPage2", through a WebView getter created on the UI thread. In onSuccess the page may be
 * narrowed by a range pattern or sent on to another page by a skip pattern. Otherwise titles and
 * links are paired into an ordered map and sent through postResult, or through postFinish when the
 * map is empty.
 */
package so.nice.pro.Widget.e.html;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.callback.ResultListener;
import so.nice.pro.Widget.callback.SearchResult;
import so.nice.pro.Widget.callback.SiteFetchThread;
import so.nice.pro.Widget.callback.VideoSearcher;
import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;
import so.nice.pro.event.WebViewCodeGetter;

public class WebPageFetcher extends SiteFetchThread {
    private final static String  TAG = "WebPageGetItem";
    private final VideoSearcher app;
    private final SearchItem request;
    private final ResultListener callback;
    private WebPageConfig config;
    private WebCodeGetter fetchHandle;

    public WebPageFetcher(VideoSearcher app, SearchItem request, ResultListener callback) {
        super(app.getContext());
        this.app = app;
        this.request = request;
        this.callback = callback;
        // The site found for the match key must be a WebPageConfig, or the cast throws.
        config = (WebPageConfig) app.findSite(request.getMatchKey());
    }

    private void openWebView(String listUrl) {
        new WebViewCodeGetter(app.getActivity(),this,0,listUrl,null,config.getFetchOption());
    }

    @Override
    protected void fetch(WebCodeGetter handle) {
        // Kept so that onSuccess can reuse the getter when it follows a skip match.
        fetchHandle = handle;
        String itemUrl = config.getItemUrl();
        // Without an item url template, the keyword itself is used as the URL and placeholder
        // replacement is skipped.
        String listUrl = itemUrl == null ? request.getKeyword() : config.getItemUrl().replace("{SearchUrlOrId}", request.getKeyword());
        listUrl = itemUrl == null ? listUrl: VideoSearcher.replacePlaceholders(app.getContext(), listUrl);
        if (config.getSourceType().equals("WebPage2")) {
            //webview 无头浏览器模式
            String finalListUrl = listUrl;
            // The WebView-based getter is created on the UI thread.
            app.getActivity().runOnUiThread(() -> openWebView(finalListUrl));
        }else {
            //普通模式
            handle.enqueueUrl(0, listUrl, WebCodeGetter.FetchMode.NET_RETURN,null,config.getFetchOption());
        }
    }

    @Override
    protected void onFailure(WebCodeFailure event) {
        app.postError(callback, event.getException());
    }

    @Override
    protected void onSuccess(WebCodeSuccess event) {
        String content = HtmlListParser.cleanHtml(event.getSource());
        if(config.getItemRangeRegex()!=null){
            Pattern range = Pattern.compile(config.getItemRangeRegex(),Pattern.MULTILINE);
            Matcher rangeMatcher = range.matcher(content);
            if(rangeMatcher.find()){
                content = rangeMatcher.group(1);
            }
        }

        if(config.getItemSkipRegex()!=null){
            //get item in searching list
            Pattern skipPattern = Pattern.compile(config.getItemSkipRegex());
            Matcher matcher = skipPattern.matcher(content);
            // A match loads the page at group 1 through the same kind of getter and returns
            // without posting anything for this page.
            if (matcher.find()) {
                String itemUrl = resolveUrl(matcher.group(1));
                if (config.getSourceType().equals("WebPage2")) {
                    new WebViewCodeGetter(app.getActivity(),this,0,itemUrl,null,config.getFetchOption());
                }else {
                    fetchHandle.fetchWithDataDelay(0, itemUrl,null,config.getFetchOption());
                }
                return;
            }
        }

        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> links = new ArrayList<>();
        // The item name pattern gives the titles and the item url pattern gives the links. Both must
        // be set, because Pattern.compile throws on null.
        Pattern pattern = Pattern.compile(config.getItemNameRegex());
        Matcher itemMatcher = pattern.matcher(content);
        while (itemMatcher.find()) {
            titles.add(itemMatcher.group(1));
        }
        pattern = Pattern.compile(config.getItemUrlRegex());
        itemMatcher = pattern.matcher(content);
        while (itemMatcher.find()) {
            links.add(itemMatcher.group(1));
        }

        LinkedHashMap<String, String> items = new LinkedHashMap<>();
        for (int j = 0; j < links.size(); j++) {
            final String link = links.get(j);
            // The links set the count. With three links and two titles, the keys are the two
            // titles and "2"; titles past the last link are dropped.
            String title = titles.size() == 0 ? String.valueOf(j) : j < titles.size() ? titles.get(j) : String.valueOf(j);
            // Strips each tag, keeping the text between them.
            title = title.replaceAll("</?.*?>", "");
            // Titles that are equal after processString share one key, so the later link replaces
            // the earlier one and keeps the first one's position.
            items.put(VideoSearcher.processString(title), resolveUrl(link));
        }
        titles.clear();
        links.clear();
        // No entries goes to postFinish instead of a result.
        if (items.size() == 0) app.postFinish(callback);
        else {
            SearchResult result = new SearchResult(config.getSourceType(), request.getMatchKey(), items, config.getPlayType());
            app.postResult(callback, result);
        }
    }

    /**
     * Turns a matched link into an absolute URL, using the search keyword as the base for relative
     * links.
     */
    public String resolveUrl(String link) {
        // A link starting with href keeps only the text between its first and last double quote,
        // so it must contain a quote pair. For example, href="/a" gives /a.
        if (link.startsWith("href")) link = link.substring(link.indexOf("\"") + 1, link.lastIndexOf("\""));
        // Links that already start with http are left as they are, apart from the slash
        // replacement below.
        if (!link.startsWith("http")) {
            if (link.startsWith("//")) link = "http:" + link;
            else if(link.contains(StringDecoder.decode("fA=="))){
                String keyword = request.getKeyword();
                // Searches for the marker from index 8 onward, which skips past the scheme part of
                // the keyword. If it is not found there, the whole keyword is the base.
                int end = keyword.indexOf(StringDecoder.decode("fA=="), 8);
                link = (end == -1 ? keyword : keyword.substring(0, end)) + link;
            }else link = request.getKeyword() + link;
        }
        // Escaped slashes are replaced by the same decoded marker used above.
        if (link.contains("\\/")) link = link.replaceAll("\\\\/", StringDecoder.decode("fA=="));
        return link;
    }
}

/*
 * Loads a media item's detail page and turns its episode links into a SearchResult. The
 * constructor looks up the item's site configuration through the owning VideoSearcher; fetch
 * requests the item's URL, with the page handled in onSuccess and a fetch error in onFailure.
 * onSuccess cleans the HTML, tries three fixed anchor layouts and maps each processed episode
 * title to its link before posting a result, or a finish when nothing matched, through the owner.
 */
package so.nice.pro.Widget.e.scrape;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import so.nice.pro.Widget.callback.ItemNamer;
import so.nice.pro.Widget.callback.ResultListener;
import so.nice.pro.Widget.callback.SearchResult;
import so.nice.pro.Widget.callback.SiteFetchThread;
import so.nice.pro.Widget.callback.VideoSearcher;
import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;

public class EpisodeParser extends SiteFetchThread {
    private final ResultListener callback;
    private final MediaItem item;
    private final ScrapeSiteConfig config;
    private final VideoSearcher owner;

    public EpisodeParser(VideoSearcher searcher, MediaItem mediaItem, ResultListener listener) {
        super(searcher.getContext());
        this.owner = searcher;
        this.item = mediaItem;
        this.callback = listener;

        // The item's match key must already be set, since MediaItem returns null until setMatchKey
        // is called; a site that is not a ScrapeSiteConfig makes this cast throw
        // ClassCastException.
        this.config = (ScrapeSiteConfig) searcher.findSite(mediaItem.getMatchKey());
    }

    @Override
    protected void fetch(WebCodeGetter getter) {
        getter.fetchUrlDefault(this.item.getUrl());
    }

    @Override
    protected void onFailure(WebCodeFailure failure) {
        // Only the failure's exception is forwarded, through postError; no result or finish is
        // posted.
        this.owner.postError(this.callback, failure.getException());
    }

    @Override
    protected void onSuccess(WebCodeSuccess result) {
        String cleanedOnceSource = ItemNamer.cleanHtml(result.getSource());
        ArrayList<String> titleList = new ArrayList<>();
        ArrayList<String> urlList = new ArrayList<>();
        // The three layouts are tried in order, and a later one is used only when the earlier ones
        // found nothing, so results from different layouts never mix. The lazy groups keep each
        // anchor apart when several share one line.
        Matcher regexMatcher = Pattern.compile(
                "<a href=\"(.*?)\" class=\"single-series js-single-series show\"> <span class=\"zydate\">(.*?)</span> <span class=\"zyname\">.*?</span> </a>")
                .matcher(cleanedOnceSource);
        while (regexMatcher.find()) {
            titleList.add(regexMatcher.group(2));
            urlList.add(regexMatcher.group(1));
        }
        if (urlList.isEmpty()) {
            Matcher regexMatcherForMode2 = Pattern.compile(
                    "<li> <a href=\"(.*?)\">(.*?)</a>.*?</li>").matcher(cleanedOnceSource);
            while (regexMatcherForMode2.find()) {
                titleList.add(regexMatcherForMode2.group(2));
                urlList.add(regexMatcherForMode2.group(1));
            }
        }

        if (urlList.isEmpty()) {
            Matcher regexMatcherForMode3 = Pattern.compile(
                    "<a href=\"(.*?)\" class=\"p-dianying-play js-dianying-play\">(.*?)</a>").matcher(cleanedOnceSource);
            while (regexMatcherForMode3.find()) {
                titleList.add(regexMatcherForMode3.group(2));
                urlList.add(regexMatcherForMode3.group(1));
            }
        }

        // LinkedHashMap keeps episodes in page order. Titles that become equal after processing
        // collapse into one entry: two links titled "01" leave a single entry at the first one's
        // position, holding the second URL.
        LinkedHashMap<String, String> mapEpisodes = new LinkedHashMap<>();
        for (int i = 0; i < urlList.size(); i++) {
            String url = urlList.get(i);

            // Every match adds to both lists, so index i is valid in titleList as well.
            String rawEpisodeName = titleList.get(i);
            String episodeName = VideoSearcher.processString(rawEpisodeName);
            mapEpisodes.put(episodeName, url);
        }
        titleList.clear();
        urlList.clear();

        // An empty result is reported through postFinish instead of postResult, so listeners
        // never receive a SearchResult with no episodes.
        if (mapEpisodes.size() == 0) {
            this.owner.postFinish(this.callback);
            return;
        }
        // The result combines the site's source and play types with the item's match key.
        this.owner.postResult(this.callback,
                new SearchResult(this.config.getSourceType(), item.getMatchKey(), mapEpisodes, this.config.getPlayType()));
    }
}

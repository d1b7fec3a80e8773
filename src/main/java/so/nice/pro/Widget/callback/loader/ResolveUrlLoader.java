package so.nice.pro.Widget.callback.loader;

import so.nice.pro.Widget.callback.SearchResult;
import so.nice.pro.Widget.callback.ValueListener;
import so.nice.pro.Widget.callback.VideoSearcher;
import so.nice.pro.Widget.meitian.JiexiLoader;

/**
 * Resolves a play url through the parse call of the api that the result's site names.
 */
public class ResolveUrlLoader extends JiexiLoader {

    public ResolveUrlLoader(SearchResult link, String url, VideoSearcher host, ValueListener callback) {
        super(url, host, callback);
        // Set after super(...), so this replaces whatever api the parent chose. The site found by
        // matchKey must be a SourceConfig, or the cast throws.
        api = ((SourceConfig) host.findSite(link.getMatchKey())).getApiUrl(host.getContext());
    }
}

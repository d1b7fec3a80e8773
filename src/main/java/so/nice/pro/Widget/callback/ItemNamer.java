/*
 * Base for fetch threads that hand a VideoTask list to a VideoSearcher as keyed entries. Each
 * item's match key is the config key plus its list position. Items whose key the searcher blocks
 * are skipped, accepted ones go to onEntry, and one onDone call follows at the end.
 */
package so.nice.pro.Widget.callback;

import android.widget.Toast;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import so.nice.pro.Widget.match.TitleMatcher;
import so.nice.pro.Widget.match.VideoTask;

public abstract class ItemNamer extends SiteFetchThread {
    private final VideoSearcher searcher;
    private final SiteConfig config;

    public ItemNamer(VideoSearcher searcher, SiteConfig config) {
        super(searcher.getContext());
        this.searcher = searcher;
        this.config = config;
    }

    /**
     * Returns the inner HTML of the Jsoup body, or the input unchanged if parsing throws.
     */
    public static String cleanHtml(String html) {
        try {
            Element body = Jsoup.parseBodyFragment(html).body();
            return body.html();
        } catch (Exception e) {
            e.printStackTrace();
            return html;
        }
    }

    /**
     * Posts the toast to the UI thread, so fetch threads may call this.
     */
    public void showOnUiThread(final String msg) {
        searcher.getActivity().runOnUiThread(() -> showToast(msg));
    }

    private void showToast(String text) {
        Toast.makeText(searcher.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Config key "k" gives the keys "k", "k1" and "k2" for positions 0 to 2. When the search
     * config is on, positions count in the filtered list.
     */
    public void assignNames(ArrayList<VideoTask> resultList) {
        if (searcher.isUseSearchConfig()) {
            resultList = TitleMatcher.filterMatches(resultList, searcher.isMatchYear(), searcher.isMatchType());
            VideoTask top = null;
            // Starting at zero means only positive scores can win, and a tie keeps the earlier
            // item. Scores 0.5, null, 0.8 pick position 2 with key "k2", if that key is not
            // blocked.
            Double maxScore = 0.0;
            for (int j = 0; j < resultList.size(); j++) {
                VideoTask item = resultList.get(j);
                Double score = item.getScore();
                if (score != null) {
                    String key;
                    if (j == 0) key = config.getKey();
                    else key = config.getKey() + j;
                    if (searcher.isNotBlocked(key)) {
                        if (maxScore < score) {
                            maxScore = score;
                            item.setMatchKey(key);
                            top = item;
                        }
                    }
                }
            }
            // If nothing qualified, no entry is sent, but onDone still runs below.
            if (top != null) searcher.onEntry(top);
        } else {
            for (int i = 0; i < resultList.size(); i++) {
                VideoTask item = resultList.get(i);
                String key;
                if (i == 0) key = config.getKey();
                else key = config.getKey() + i;
                if (searcher.isNotBlocked(key)) {
                    item.setMatchKey(key);
                    searcher.onEntry(item);
                }
            }
        }

        resultList.clear();
        searcher.onDone();
    }
}

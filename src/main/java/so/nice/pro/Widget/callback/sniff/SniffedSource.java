package so.nice.pro.Widget.callback.sniff;

import so.nice.pro.Widget.callback.SearchResult;
import so.nice.pro.Widget.match.VideoTask;

/**
 * A source whose episode list is already known (found by sniffing); startSearch hands it back as
 * it is.
 */
public class SniffedSource extends VideoTask {
    /**
     * Null until setResult is called.
     */
    private SearchResult result;

    public SniffedSource() {
        // All nine VideoTask arguments are null. Only the result given to setResult carries data.
        super(null, null, null, null, null, null, null, null, null);
    }

    public void setResult(SearchResult result) {
        this.result = result;
    }

    public SearchResult getResult() {
        return result;
    }
}

package so.nice.pro.Widget.callback;

import java.util.LinkedHashMap;

/**
 * Immutable apart from params: the map is stored as given, without a copy, so the caller must not
 * change it afterwards. LinkedHashMap keeps entries in insertion order.
 */
public class SearchResult {
    private final String title;
    private final String url;
    private final LinkedHashMap<String, String> params;
    private final String type;

    public SearchResult(String title, String url, LinkedHashMap<String, String> params, String type) {
        this.title = title;
        this.url = url;
        this.params = params;
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public LinkedHashMap<String, String> getParams() {
        return params;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}

package so.nice.pro.Widget.callback;

/**
 * Immutable holder for a page's id, name, url and cover.
 */
public class PageInfo {
    private final String id;
    private final String name;
    private final String url;
    private final String cover;

    public PageInfo(String id, String name, String url,String cover) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.cover = cover;
    }

    public String getCover() {
        return cover;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}

/*
 * Holds one row of the history table, one field per column, for HistoryDao to fill from a cursor
 * or bind into a statement. The class does no validation: String fields may be null, and id
 * defaults to 0.
 */
package so.nice.pro.database;

public class HistoryItem {
    private int id;
    private String name;
    /**
     * Field order has no effect on storage, because HistoryDao reads each column by name and binds
     * values through the getters in the statement's own order.
     */
    private String year;
    private String href;
    private String src;
    private String source;
    private String item;
    private String playUrl;
    private String header;

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }
}

/*
 * Holds one row of the enshrine table in memory, one field per column, so EnshrineDao can move
 * rows in and out through getters and setters. The class applies no checks: every String field may
 * be null, and id stays 0 until set.
 */
package so.nice.pro.database;

public class EnshrineItem {
    /**
     * EnshrineDao.add writes this value into the integer primary key column. updateById ignores it
     * and takes the target id as a separate argument.
     */
    private int id;
    private String name;
    private String href;
    private String year;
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

package so.nice.pro.database;

/**
 * One row of the search table: a saved search string.
 */
public class SearchHistoryItem {
    /**
     * Both fields are filled by setters after construction. id is 0 until setId is called.
     */
    private int id;
    private String info;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}

/*
 * Holds one row of the local table for LocalDao: an id matching the primary key, plus name, source
 * and item text. LocalDao.update uses the id to choose which row to rewrite.
 */
package so.nice.pro.database;

public class LocalItem {
    private int id;
    private String name;
    private String source;
    private String item;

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

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}

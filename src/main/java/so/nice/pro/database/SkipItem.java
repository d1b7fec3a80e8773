/*
 * Holds one skip row for SkipDao: an id that selects the row in update, a name, and a time kept as
 * an Integer so it can be null.
 */
package so.nice.pro.database;

public class SkipItem {
    private int id;
    private String name;
    private Integer time;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getTime() {
        return time;
    }

    public void setTime(Integer time) {
        this.time = time;
    }
}

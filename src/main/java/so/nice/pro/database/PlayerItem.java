/*
 * Holds one player row for PlayerDao: an id, a label and a position. position is an Integer rather
 * than an int, so it can stay null and is then stored as SQL NULL.
 */
package so.nice.pro.database;

public class PlayerItem {
    private int id;
    private String label;
    private Integer position;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }
}

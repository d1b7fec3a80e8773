/*
 * Keeps one integer position per label in the player table, using PlayerItem. A caller can check
 * for a label with findIdByLabel and then either update that row by id or add a new row with an id
 * it supplies. findPositionByLabel reads the stored value back, while deleteByIds and getCount
 * remove rows by id and count them.
 */
package so.nice.pro.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PlayerDao {
    private DatabaseHelper helper;
    private SQLiteDatabase database;

    public PlayerDao(Context context) {
        helper = new DatabaseHelper(context);
    }

    public void add(PlayerItem playerItem) {
        database = helper.getWritableDatabase();
        String sql = "insert into player (id,label,position) values (?,?,?)";
        // position is an Integer, so a null value is bound as SQL NULL in the new row.
        database.execSQL(sql, new Object[]{playerItem.getId(), playerItem.getLabel(), playerItem.getPosition()});
    }

    /**
     * Returns the first matching id, or null; the cursor is closed on both paths.
     */
    public Integer findIdByLabel(String label) {
        database = helper.getWritableDatabase();
        String sql = "select id from player where label=?";
        Cursor cursor = database.rawQuery(sql, new String[]{label});
        Integer id = null;
        if (cursor.moveToNext()) {
            id = cursor.getInt(0);
        }
        cursor.close();
        return id;
    }

    public int maxId() {
        database = helper.getWritableDatabase();
        String sql = "select max(id) from player";
        Cursor cursor = database.rawQuery(sql, null);
        int value = 0;
        // max(id) yields one row, which the if reads. The method returns 0 only if no row comes
        // back.
        if (cursor.moveToNext()) {
            value = cursor.getInt(0);
        }
        cursor.close();
        return value;
    }

    public void deleteByIds(Integer[] ids) {
        // An empty array would otherwise reach deleteCharAt(-1) and throw. For ids {4, 9} the loop
        // builds "?,?,", and dropping the trailing comma gives "in (?,?)".
        if (ids.length > 0) {
            StringBuffer idsStr = new StringBuffer();
            for (int i = 0; i < ids.length; i++) {
                idsStr.append('?');
                idsStr.append(',');
            }
            idsStr.deleteCharAt(idsStr.length() - 1);
            database = helper.getWritableDatabase();
            String sql = "delete from player where id in (" + idsStr + ")";
            database.execSQL(sql, ids);
        }
    }

    public Integer findPositionByLabel(String label) {
        database = helper.getWritableDatabase();
        // The column is fetched by name from select *, so adding columns to the table does not
        // shift which value is read.
        String sql = "select * from player where label=?";
        Cursor cursor = database.rawQuery(sql, new String[]{label});
        Integer position = null;
        // Only the first row for the label is used. The method returns null when the label has no
        // row.
        if (cursor.moveToNext()) {
            position = cursor.getInt(cursor.getColumnIndex("position"));
        }
        cursor.close();
        return position;
    }

    public void update(PlayerItem playerItem) {
        database = helper.getWritableDatabase();
        String sql = "update player set label=?,position=? where id=?";
        // The row is matched on playerItem.getId(), so the item must carry the stored id, for
        // example from findIdByLabel.
        database.execSQL(sql, new Object[]{playerItem.getLabel(), playerItem.getPosition(), playerItem.getId()});
    }

    public int getCount() {
        database = helper.getWritableDatabase();
        Cursor cursor = database.rawQuery("select count(*) from player", null);
        // count(*) always returns one row, so moveToFirst succeeds and an empty table gives 0.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }
}

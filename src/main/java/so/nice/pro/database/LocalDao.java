/*
 * Stores and looks up rows of the local table, each holding a name plus source and item text,
 * through LocalItem. A caller can find an entry with findByName and then either rewrite it in
 * place through update, which uses the item's id, or insert a new row with add using an id it
 * supplies. maxId reports the highest id in use, and deleteByName removes every row for a name.
 */
package so.nice.pro.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class LocalDao {
    private DatabaseHelper helper;
    private SQLiteDatabase database;

    public LocalDao(Context context) {
        helper = new DatabaseHelper(context);
    }

    /**
     * Deletes all rows carrying the name, not just the first one.
     */
    public void deleteByName(String name) {
        database = helper.getWritableDatabase();
        String sql = "delete from local where name=?";
        database.execSQL(sql, new Object[]{name});
    }

    public void add(LocalItem local) {
        database = helper.getWritableDatabase();
        String sql = "insert into local (id,name,source,item) values (?,?,?,?)";
        database.execSQL(sql, new Object[]{local.getId(), local.getName(), local.getSource(), local.getItem()});
    }

    public LocalItem findByName(String name) {
        database = helper.getWritableDatabase();
        String sql = "select * from local where name=?";
        Cursor cursor = database.rawQuery(sql, new String[]{name});
        LocalItem localItem = null;
        // Only the first match is read. The method returns null when the name is absent.
        if (cursor.moveToNext()) {
            localItem = new LocalItem();
            localItem.setId(cursor.getInt(cursor.getColumnIndex("id")));
            localItem.setName(cursor.getString(cursor.getColumnIndex("name")));
            localItem.setSource(cursor.getString(cursor.getColumnIndex("source")));
            localItem.setItem(cursor.getString(cursor.getColumnIndex("item")));
        }
        cursor.close();
        return localItem;
    }


    public int maxId() {
        database = helper.getWritableDatabase();
        String sql = "select max(id) from local";
        Cursor cursor = database.rawQuery(sql, null);
        int maxId = 0;
        // max(id) produces one row. The initial 0 is returned only when no row arrives.
        while (cursor.moveToNext()) {
            maxId = cursor.getInt(0);
        }
        cursor.close();
        return maxId;
    }

    /**
     * The row is picked by localItem.getId(), so that id must already match a stored row, for
     * example one taken from findByName. Otherwise nothing is updated.
     */
    public void update(LocalItem localItem) {
        database = helper.getWritableDatabase();
        String sql = "update local set name=?,source=?,item=? where id=?";
        database.execSQL(sql, new Object[]{
                localItem.getName(),
                localItem.getSource(),
                localItem.getItem(),
                localItem.getId()
        });
    }
}

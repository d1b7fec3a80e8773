/*
 * Keeps one integer time per name in the skip table, which DatabaseHelper creates on a fresh
 * install or when upgrading from version 5. A lookup by name returns either the row's id or its
 * time. update rewrites the row chosen by SkipItem's id, and add inserts a row with an id the
 * caller supplies.
 */
package so.nice.pro.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SkipDao {
    private DatabaseHelper helper;
    private SQLiteDatabase database;

    public SkipDao(Context context) {
        helper = new DatabaseHelper(context);
    }

    public void add(SkipItem skipItem) {
        database = helper.getWritableDatabase();
        String sql = "insert into skip (id,name,time) values (?,?,?)";
        // time is an Integer, so a null time is stored as SQL NULL.
        database.execSQL(sql, new Object[]{skipItem.getId(), skipItem.getName(), skipItem.getTime()});
    }

    public Integer findIdByName(String name) {
        database = helper.getWritableDatabase();
        String sql = "select id from skip where name=?";
        Cursor cursor = database.rawQuery(sql, new String[]{name});
        Integer id = null;
        // Only the first row for the name is read. The method returns null when there is none.
        if (cursor.moveToNext()) {
            id = cursor.getInt(0);
        }
        cursor.close();
        return id;
    }

    public int maxId() {
        database = helper.getWritableDatabase();
        String sql = "select max(id) from skip";
        Cursor cursor = database.rawQuery(sql, null);
        int value = 0;
        // max(id) yields one row, so this branch reads it. The initial 0 survives only if no row
        // comes back.
        if (cursor.moveToNext()) {
            value = cursor.getInt(0);
        }
        cursor.close();
        return value;
    }

    public void deleteByIds(Integer[] ids) {
        // This guard avoids deleteCharAt(-1) on an empty array. Two ids give the clause "in
        // (?,?)".
        if (ids.length > 0) {
            StringBuffer idsStr = new StringBuffer();
            for (int i = 0; i < ids.length; i++) {
                idsStr.append('?');
                idsStr.append(',');
            }
            idsStr.deleteCharAt(idsStr.length() - 1);
            database = helper.getWritableDatabase();
            String sql = "delete from skip where id in (" + idsStr + ")";
            database.execSQL(sql, ids);
        }
    }

    public Integer findTimeByName(String name) {
        database = helper.getWritableDatabase();
        String sql = "select * from skip where name=?";
        Cursor cursor = database.rawQuery(sql, new String[]{name});
        Integer time = null;
        if (cursor.moveToNext()) {
            // time is read by column name from select *. The method returns null when the name has
            // no row.
            time = cursor.getInt(cursor.getColumnIndex("time"));
        }
        cursor.close();
        return time;
    }

    public void update(SkipItem skipItem) {
        database = helper.getWritableDatabase();
        String sql = "update skip set name=?,time=? where id=?";
        // The row is matched on skipItem.getId(), so the item must carry the stored id, for
        // example from findIdByName.
        database.execSQL(sql, new Object[]{skipItem.getName(), skipItem.getTime(), skipItem.getId()});
    }

    public int getCount() {
        database = helper.getWritableDatabase();
        Cursor cursor = database.rawQuery("select count(*) from skip", null);
        // count(*) always yields one row, so an empty table returns 0 rather than failing.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }
}

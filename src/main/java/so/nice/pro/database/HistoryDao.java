/*
 * Reads and writes rows of the history table, each mapped to a HistoryItem carrying the same nine
 * columns. Each method fetches the writable database from this class's own DatabaseHelper before
 * running its statement, so calls can come in any order. The caller supplies the id on insert, and
 * maxId reports the largest one stored. Name lookups return only the first matching row, since the
 * schema does not make names unique.
 */
package so.nice.pro.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class HistoryDao {
    private DatabaseHelper helper;
    /**
     * Every method reassigns this field before use, so it carries nothing from one call to the
     * next.
     */
    private SQLiteDatabase database;

    public HistoryDao(Context context) {
        helper = new DatabaseHelper(context);
    }

    public void add(HistoryItem item) {
        database = helper.getWritableDatabase();
        // The id is bound into the integer primary key, so an id already in the table makes SQLite
        // reject the insert.
        String sql = "insert into history (id,name,href,year,src,source,item,playUrl,header) values (?,?,?,?,?,?,?,?,?)";
        database.execSQL(sql, new Object[]{item.getId(), item.getName(), item.getHref(), item.getYear(),
                item.getSrc(), item.getSource(), item.getItem(), item.getPlayUrl(), item.getHeader()});
    }

    public HistoryItem findByName(String name) {
        database = helper.getWritableDatabase();
        String sql = "select * from history where name=?";
        // String.valueOf maps a null name to the text "null", so such a call matches only a row
        // with that literal name.
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(name)});
        HistoryItem history = null;
        // Only the first matching row becomes a HistoryItem. The method returns null when the name
        // has no row.
        if (cursor.moveToNext()) {
            history = new HistoryItem();
            history.setId(cursor.getInt(cursor.getColumnIndex("id")));
            history.setName(cursor.getString(cursor.getColumnIndex("name")));
            history.setHref(cursor.getString(cursor.getColumnIndex("href")));
            history.setYear(cursor.getString(cursor.getColumnIndex("year")));
            history.setSrc(cursor.getString(cursor.getColumnIndex("src")));
            history.setSource(cursor.getString(cursor.getColumnIndex("source")));
            history.setItem(cursor.getString(cursor.getColumnIndex("item")));
            history.setPlayUrl(cursor.getString(cursor.getColumnIndex("playUrl")));
            history.setHeader(cursor.getString(cursor.getColumnIndex("header")));
        }
        cursor.close();
        return history;
    }

    public Integer findIdByName(String name) {
        database = helper.getWritableDatabase();
        String sql = "select id from history where name=?";
        Cursor cursor = database.rawQuery(sql, new String[]{name});
        Integer id = null;
        // The break stops after the first row, so at most one id is read.
        while (cursor.moveToNext()) {
            id = cursor.getInt(0);
            break;
        }
        cursor.close();
        return id;
    }

    public int maxId() {
        database = helper.getWritableDatabase();
        String sql = "select max(id) from history";
        Cursor cursor = database.rawQuery(sql, null);
        int maxId = 0;
        // max(id) always produces one row, which the loop reads. The initial 0 is returned only if
        // no row is produced.
        while (cursor.moveToNext()) {
            maxId = cursor.getInt(0);
        }
        cursor.close();
        return maxId;
    }

    public void deleteByIds(Integer[] ids) {
        // Without this guard an empty array would reach deleteCharAt(-1) and throw. For ids {3, 7}
        // the placeholders become "?,?" and the statement reads "in (?,?)".
        if (ids.length > 0) {
            StringBuffer idsStr = new StringBuffer();
            for (int i = 0; i < ids.length; i++) {
                idsStr.append('?');
                idsStr.append(',');
            }
            idsStr.deleteCharAt(idsStr.length() - 1);
            database = helper.getWritableDatabase();
            String sql = "delete from history where id in (" + idsStr + ")";
            database.execSQL(sql, ids);
        }
    }

    public void updateById(HistoryItem item, int id) {
        database = helper.getWritableDatabase();
        // The target row comes from the id parameter, not from item.getId(). If no row has that
        // id, nothing changes.
        String sql = "update history set name=?,href=?,year=?,src=?,source=?,item=?,playUrl=?,header=? where id=?";
        database.execSQL(sql, new Object[]{item.getName(), item.getHref(), item.getYear(), item.getSrc(), item.getSource(),
                item.getItem(), item.getPlayUrl(), item.getHeader(), id});
    }

    public ArrayList<HistoryItem> listRange(int start, int len) {
        ArrayList<HistoryItem> historyList = new ArrayList<>();
        database = helper.getWritableDatabase();
        // Offset then count: start 0 and len 15 return the first fifteen rows in table order, as
        // there is no order by clause.
        String sql = "select * from history limit ?,?";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(start), String.valueOf(len)});
        while (cursor.moveToNext()) {
            HistoryItem history = new HistoryItem();
            history.setId(cursor.getInt(cursor.getColumnIndex("id")));
            history.setName(cursor.getString(cursor.getColumnIndex("name")));
            history.setHref(cursor.getString(cursor.getColumnIndex("href")));
            history.setYear(cursor.getString(cursor.getColumnIndex("year")));
            history.setSrc(cursor.getString(cursor.getColumnIndex("src")));
            history.setSource(cursor.getString(cursor.getColumnIndex("source")));
            history.setItem(cursor.getString(cursor.getColumnIndex("item")));
            history.setPlayUrl(cursor.getString(cursor.getColumnIndex("playUrl")));
            history.setHeader(cursor.getString(cursor.getColumnIndex("header")));
            historyList.add(history);
        }
        cursor.close();
        return historyList;
    }

    public long count() {
        database = helper.getWritableDatabase();
        String sql = "select count(*) from history";
        Cursor cursor = database.rawQuery(sql, null);
        // count(*) always yields one row, so moveToFirst succeeds and an empty table reports 0.
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        return count;
    }
}

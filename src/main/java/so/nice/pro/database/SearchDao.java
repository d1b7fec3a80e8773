/*
 * Records search text in the search table, one info string per row, and pages it back as
 * SearchHistoryItem objects. A caller can check findIdByInfo for an existing entry before calling
 * add, which stores the id it is given. maxId reports the largest id, while count and deleteByIds
 * report the table size and remove rows by id.
 */
package so.nice.pro.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class SearchDao {
    private DatabaseHelper helper;
    private SQLiteDatabase database;

    public SearchDao(Context context) {
        helper = new DatabaseHelper(context);
    }

    public void add(SearchHistoryItem item) {
        database = helper.getWritableDatabase();
        String sql = "insert into search (id,info) values (?,?)";
        // The id fills the integer primary key, so a repeated id makes SQLite reject the insert.
        database.execSQL(sql, new Object[]{item.getId(), item.getInfo()});
    }

    public Integer findIdByInfo(String info) {
        database = helper.getWritableDatabase();
        String sql = "select id from search where info=?";
        Cursor cursor = database.rawQuery(sql, new String[]{info});
        Integer id = null;
        // Only the first match is returned. null means the text is not stored.
        if (cursor.moveToNext()) {
            id = cursor.getInt(0);
        }
        cursor.close();
        return id;
    }

    public int maxId() {
        database = helper.getWritableDatabase();
        String sql = "select max(id) from search";
        Cursor cursor = database.rawQuery(sql, null);
        int value = 0;
        // max(id) always yields one row, so this branch runs and the initial 0 is used only if
        // none does.
        if (cursor.moveToNext()) {
            value = cursor.getInt(0);
        }
        cursor.close();
        return value;
    }

    public void deleteByIds(Integer[] ids) {
        // The guard keeps an empty array away from deleteCharAt(-1), which would throw. Three ids
        // produce "?,?", then "?,?,?" after the loop, trimmed to "?,?,?" without a trailing comma.
        if (ids.length > 0) {
            StringBuffer idsStr = new StringBuffer();
            for (int i = 0; i < ids.length; i++) {
                idsStr.append('?');
                idsStr.append(',');
            }
            idsStr.deleteCharAt(idsStr.length() - 1);
            database = helper.getWritableDatabase();
            String sql = "delete from search where id in (" + idsStr + ")";
            database.execSQL(sql, ids);
        }
    }

    public int count() {
        database = helper.getWritableDatabase();
        // id is an integer primary key and so never null, which makes count(id) equal to count(*).
        // The query always returns one row.
        String sql = "select count(id) from search";
        Cursor cursor = database.rawQuery(sql, null);
        int value = 0;
        if (cursor.moveToNext()) {
            value = cursor.getInt(0);
        }
        cursor.close();
        return value;
    }

    public ArrayList<SearchHistoryItem> listRange(int start, int len) {
        ArrayList<SearchHistoryItem> searchHistoryList = new ArrayList<>();
        database = helper.getWritableDatabase();
        // Offset then count: start 10 and len 5 return rows 11 to 15 in table order, since no
        // order by is given.
        String sql = "select * from search limit ?,?";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(start), String.valueOf(len)});
        while (cursor.moveToNext()) {
            SearchHistoryItem searchHistoryItem = new SearchHistoryItem();
            searchHistoryItem.setId(cursor.getInt(cursor.getColumnIndex("id")));
            searchHistoryItem.setInfo(cursor.getString(cursor.getColumnIndex("info")));
            searchHistoryList.add(searchHistoryItem);
        }
        cursor.close();
        return searchHistoryList;
    }
}

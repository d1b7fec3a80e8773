/*
 * Reads and writes rows of the enshrine table, mapping each one to an EnshrineItem with the same
 * nine columns. Every method first fetches the writable database from its own DatabaseHelper, so
 * no method depends on another having run first. Ids are not generated here: add stores whatever
 * id the item carries, and maxId lets a caller find the highest one in use. Lookups by name read
 * only the first matching row, since the schema puts no unique constraint on name.
 */
package so.nice.pro.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class EnshrineDao {
    private DatabaseHelper helper;
    /**
     * Every method overwrites this with the helper's writable database, and no method reads a
     * value left by an earlier call.
     */
    private SQLiteDatabase database;

    public EnshrineDao(Context context) {
        helper = new DatabaseHelper(context);
    }

    /**
     * Removes every row whose name equals the argument. Zero matches is not an error.
     */
    public void deleteByName(String name) {
        database = helper.getWritableDatabase();
        String sql = "delete from enshrine where name=?";
        database.execSQL(sql, new String[]{name});
    }

    /**
     * The id goes into the integer primary key column, so inserting an id that is already present
     * makes SQLite reject the statement with a constraint error.
     */
    public void add(EnshrineItem item) {
        database = helper.getWritableDatabase();
        String sql = "insert into enshrine (id,name,href,year,src,source,item,playUrl,header) values (?,?,?,?,?,?,?,?,?)";
        database.execSQL(sql, new Object[]{item.getId(), item.getName(), item.getHref(),
                item.getYear(), item.getSrc(), item.getSource(), item.getItem(), item.getPlayUrl(), item.getHeader()});
    }

    public EnshrineItem findByName(String name) {
        database = helper.getWritableDatabase();
        String sql = "select * from enshrine where name=?";
        // String.valueOf turns a null name into the text "null", so a null argument matches only a
        // row literally named that.
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(name)});
        EnshrineItem enshrineItem = null;
        // Only the first row is mapped, and later rows with the same name are ignored. The method
        // returns null when nothing matches.
        if (cursor.moveToNext()) {
            enshrineItem = new EnshrineItem();
            enshrineItem.setId(cursor.getInt(cursor.getColumnIndex("id")));
            enshrineItem.setName(cursor.getString(cursor.getColumnIndex("name")));
            enshrineItem.setHref(cursor.getString(cursor.getColumnIndex("href")));
            enshrineItem.setYear(cursor.getString(cursor.getColumnIndex("year")));
            enshrineItem.setSrc(cursor.getString(cursor.getColumnIndex("src")));
            enshrineItem.setSource(cursor.getString(cursor.getColumnIndex("source")));
            enshrineItem.setItem(cursor.getString(cursor.getColumnIndex("item")));
            enshrineItem.setPlayUrl(cursor.getString(cursor.getColumnIndex("playUrl")));
            enshrineItem.setHeader(cursor.getString(cursor.getColumnIndex("header")));
        }
        // The cursor is closed before returning on both the found and the not-found paths.
        cursor.close();
        return enshrineItem;
    }

    public Integer findIdByName(String name) {
        database = helper.getWritableDatabase();
        String sql = "select id from enshrine where name=?";
        Cursor cursor = database.rawQuery(sql, new String[]{name});
        Integer id = null;
        // The break limits the loop to at most one row, so it behaves like an if.
        while (cursor.moveToNext()) {
            id = cursor.getInt(0);
            break;
        }
        cursor.close();
        return id;
    }

    public int maxId() {
        database = helper.getWritableDatabase();
        // max(id) always yields a single row, so the loop reads it once. The starting 0 is kept
        // only if no row comes back.
        String sql = "select max(id) from enshrine";
        Cursor cursor = database.rawQuery(sql, null);
        int maxId = 0;
        while (cursor.moveToNext()) {
            maxId = cursor.getInt(0);
        }
        cursor.close();
        return maxId;
    }

    public void deleteByIds(Integer[] ids) {
        // This guard is required: with an empty array the loop appends nothing, and
        // deleteCharAt(-1) would then throw.
        if (ids.length > 0) {
            StringBuffer idsStr = new StringBuffer();
            for (int i = 0; i < ids.length; i++) {
                idsStr.append('?');
                idsStr.append(',');
            }
            // Drops the trailing comma. For two ids the loop builds "?,?,", which becomes "?,?"
            // and gives "in (?,?)", with the Integer array bound in order.
            idsStr.deleteCharAt(idsStr.length() - 1);
            database = helper.getWritableDatabase();
            String sql = "delete from enshrine where id in (" + idsStr + ")";
            database.execSQL(sql, ids);
        }
    }

    /**
     * The row is chosen by the id argument, not item.getId(), and the item's own id is never
     * written. An id with no row changes nothing.
     */
    public void updateById(EnshrineItem item, int id) {
        database = helper.getWritableDatabase();
        String sql = "update enshrine set name=?,href=?,year=?,src=?,source=?,item=?,playUrl=?,header=? where id=?";
        database.execSQL(sql, new Object[]{item.getName(), item.getHref(), item.getYear(), item.getSrc(), item.getSource(),
                item.getItem(), item.getPlayUrl(), item.getHeader(), id});
    }

    public ArrayList<EnshrineItem> listRange(int start, int len) {
        ArrayList<EnshrineItem> enshrineList = new ArrayList<>();
        database = helper.getWritableDatabase();
        // SQLite reads "limit a,b" as offset a and count b, so start 20 and len 10 return rows 21
        // to 30 in table order, since there is no order by. Both values are bound as strings
        // because rawQuery takes only String arguments.
        String sql = "select * from enshrine limit ?,?";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(start), String.valueOf(len)});
        while (cursor.moveToNext()) {
            EnshrineItem enshrineItem = new EnshrineItem();
            enshrineItem.setId(cursor.getInt(cursor.getColumnIndex("id")));
            enshrineItem.setName(cursor.getString(cursor.getColumnIndex("name")));
            enshrineItem.setHref(cursor.getString(cursor.getColumnIndex("href")));
            enshrineItem.setYear(cursor.getString(cursor.getColumnIndex("year")));
            enshrineItem.setSrc(cursor.getString(cursor.getColumnIndex("src")));
            enshrineItem.setSource(cursor.getString(cursor.getColumnIndex("source")));
            enshrineItem.setItem(cursor.getString(cursor.getColumnIndex("item")));
            enshrineItem.setPlayUrl(cursor.getString(cursor.getColumnIndex("playUrl")));
            enshrineItem.setHeader(cursor.getString(cursor.getColumnIndex("header")));
            enshrineList.add(enshrineItem);
        }
        cursor.close();
        return enshrineList;
    }

    public long count() {
        database = helper.getWritableDatabase();
        String sql = "select count(*) from enshrine";
        Cursor cursor = database.rawQuery(sql, null);
        // count(*) returns exactly one row even for an empty table, so moveToFirst always lands on
        // it and the result there is 0.
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        return count;
    }
}

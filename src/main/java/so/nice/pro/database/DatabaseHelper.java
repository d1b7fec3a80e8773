/*
 * Opens and versions the app's SQLite file "database.db" at schema version 6. On first use it
 * creates all six tables, and on older files applyUpgrades moves the schema forward one version at
 * a time. Every DAO in this package builds its own instance of this helper and reaches the same
 * file through it.
 */
package so.nice.pro.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        // The last argument is the schema version. Raising it makes existing installs run
        // onUpgrade, and applyUpgrades then needs a case for the new step.
        super(context, "database.db", null, 6);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "create table history (id integer primary key,name text,href text,year text,src text,source text,item text,playUrl text,header text)";
        db.execSQL(sql);
        sql = "create table enshrine (id integer primary key,name text,href text,year text,src text,source text,item text,playUrl text,header text)";
        db.execSQL(sql);
        sql = "create table search (id integer primary key,info text)";
        db.execSQL(sql);
        sql = "create table local (id integer primary key,name text,source text,item text)";
        db.execSQL(sql);
        sql = "create table player (id integer primary key,label text,position integer)";
        db.execSQL(sql);

        // Tables created here must match what applyUpgrades adds, so a fresh install at version 6
        // and an upgraded one end with the same schema.
        sql = "create table skip (id integer primary key,name text,time integer)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        applyUpgrades(db, oldVersion, newVersion);
    }

    public void applyUpgrades(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each call handles exactly one step, from oldVersion to oldVersion+1. Only version 5 has
        // work (creating skip); every other version passes through with no change.
        switch (oldVersion) {
            case 5:
                String sql = "create table skip (id integer primary key,name text,time integer)";
                db.execSQL(sql);
        }
        // Recursion advances one version per call. From 4 to 6, the call for 4 does nothing, then
        // onUpgrade(db, 5, 6) creates skip and stops because 6 < 6 is false.
        if (oldVersion + 1 < newVersion) {
            //更新剩余版本数据库
            onUpgrade(db, oldVersion + 1, newVersion);
        }
    }
}

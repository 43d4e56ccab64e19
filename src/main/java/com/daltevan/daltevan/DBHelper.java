package com.daltevan.daltevan;

import android.database.sqlite.SQLiteDatabase;

public class DBHelper {
    private static DBHelper ourInstance = new DBHelper();

    private SQLiteDatabase db;

    public static DBHelper getInstance() {
        return ourInstance;
    }

    private DBHelper() {
        db = SQLiteDatabase.openOrCreateDatabase("hezi_db.db", null);
    }
}

/*
 * Eagerly built singleton that, when the class loads, opens or creates the private SQLite database
 * file hezi_db.db through the application context.
 */
package com.daltevan.daltevan;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DBHelper {
    private static DBHelper ourInstance = new DBHelper();

    private SQLiteDatabase db;

    public static DBHelper getInstance() {
        return ourInstance;
    }

    private DBHelper() {
        db = DalteVanApplication.getContext().openOrCreateDatabase("hezi_db.db", Context.MODE_PRIVATE, null);
    }
}

/*
 * Opens favourite.db through SQLiteOpenHelper, creates the favourite table on first use, and keeps
 * the connection that openDataBase makes until close.
 */
package com.ixririx.pruksa.merchant;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * The iMerchant favourites database: one table "favourite" keyed by store_id.
 */
public class DBAdapter extends SQLiteOpenHelper {
    private static final String DB_NAME = "favourite.db";
    private static final int DB_VERSION = 1;

    private SQLiteDatabase database;

    public DBAdapter(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // store_id is the primary key, so the table holds at most one row per store.
        db.execSQL("CREATE TABLE IF NOT EXISTS favourite (store_id TEXT PRIMARY KEY, name TEXT, address TEXT, "
                + "store_logo TEXT, distance TEXT, store_image TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, so all saved favourites are lost.
        db.execSQL("DROP TABLE IF EXISTS favourite");
        onCreate(db);
    }

    /**
     * Creates the database and its table when they do not exist yet.
     */
    public void createDataBase() throws IOException {
        try {
            // Opening once runs onCreate when the file is new; the returned handle itself is not
            // kept.
            getWritableDatabase();
        } catch (android.database.SQLException e) {
            throw new IOException("Unable to create database", e);
        }
    }

    public void openDataBase() throws SQLException {
        database = getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        // The null check lets close run before openDataBase, or run twice.
        if (database != null) {
            database.close();
            database = null;
        }
        super.close();
    }
}

/*
 * Keeps local copies of countries, time zones and per-table checksums in one SQLite database. The
 * add, get and delete methods for each table work independently and open the database on demand
 * through the helper. Countries and time zones are read back ordered by their auto-increment id.
 * Checksum rows are keyed by table name, so each table has at most one stored hash, which
 * getChecksumHash reads and addChecksum or updateChecksum replace.
 */
package com.ixririx.pruksa.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixririx.pruksa.bean.Checksum;
import com.ixririx.pruksa.bean.CompanyTimeZone;
import com.ixririx.pruksa.bean.Country;

import java.util.ArrayList;
import java.util.List;

/**
 * The reference tables fetched at start: countries, time zones and the server checksum of each
 * table. Rows are read back in insertion order.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
    /**
     * Raising this number makes onUpgrade run on existing installs, which drops every table and
     * all its rows.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "pruksa";

    private static final String TABLE_COUNTRY = "country";
    private static final String TABLE_TIMEZONE = "timezone";
    private static final String TABLE_CHECKSUM = "checksum";

    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_NATIONALITY = "nationality";
    private static final String KEY_VALUE = "value";
    private static final String KEY_TABLE_NAME = "tablename";
    private static final String KEY_HASH = "hash";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_COUNTRY + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_NAME + " TEXT, " + KEY_NATIONALITY + " TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_TIMEZONE + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_NAME + " TEXT, " + KEY_VALUE + " TEXT)");
        // Here the table name, not the id, is the primary key, so a second row for the same table
        // name conflicts with the first.
        db.execSQL("CREATE TABLE " + TABLE_CHECKSUM + "(" + KEY_ID + " INTEGER, "
                + KEY_TABLE_NAME + " TEXT PRIMARY KEY, " + KEY_HASH + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping all three tables before recreating them means an upgrade discards every stored
        // row, whatever the old and new versions are.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_COUNTRY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TIMEZONE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHECKSUM);
        onCreate(db);
    }

    public void addCountry(Country country) {
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, country.getName());
        values.put(KEY_NATIONALITY, country.getNationality());
        getWritableDatabase().insert(TABLE_COUNTRY, null, values);
    }

    public List<Country> getAllCountries() {
        List<Country> countries = new ArrayList<Country>();
        // Ordering by the auto-increment id returns rows in insertion order; AUTOINCREMENT does
        // not reuse ids, so rows added after a delete still sort after any remaining older rows.
        Cursor cursor = getReadableDatabase().query(TABLE_COUNTRY, new String[]{KEY_ID, KEY_NAME, KEY_NATIONALITY},
                null, null, null, null, KEY_ID);
        try {
            while (cursor.moveToNext()) {
                // The id column is read as a string, so the three values reach Country in column
                // order: id, name, nationality.
                countries.add(new Country(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        return countries;
    }

    public void deleteAllCountries() {
        // Null selection deletes every row; the table itself stays.
        getWritableDatabase().delete(TABLE_COUNTRY, null, null);
    }

    public void addTimeZone(CompanyTimeZone timeZone) {
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, timeZone.getName());
        values.put(KEY_VALUE, timeZone.getValue());
        getWritableDatabase().insert(TABLE_TIMEZONE, null, values);
    }

    public List<CompanyTimeZone> getAllTimeZones() {
        List<CompanyTimeZone> timeZones = new ArrayList<CompanyTimeZone>();
        Cursor cursor = getReadableDatabase().query(TABLE_TIMEZONE, new String[]{KEY_NAME, KEY_VALUE},
                null, null, null, null, KEY_ID);
        try {
            while (cursor.moveToNext()) {
                timeZones.add(new CompanyTimeZone(cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return timeZones;
    }

    public void deleteAllTimeZones() {
        getWritableDatabase().delete(TABLE_TIMEZONE, null, null);
    }

    /**
     * The stored hash of the table, or "" when none is stored.
     */
    public String getChecksumHash(String tableName) {
        Cursor cursor = getReadableDatabase().query(TABLE_CHECKSUM, new String[]{KEY_HASH},
                KEY_TABLE_NAME + " = ?", new String[]{tableName}, null, null, null);
        try {
            // Returns "" both when no row matches the table name and when the stored hash is NULL,
            // so callers cannot tell these cases apart.
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
            return "";
        } finally {
            cursor.close();
        }
    }

    public void addChecksum(Checksum checksum) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, checksum.getId());
        values.put(KEY_TABLE_NAME, checksum.getTableName());
        values.put(KEY_HASH, checksum.getHash());
        // CONFLICT_REPLACE removes any existing row with the same table name and inserts this one,
        // so repeated calls keep one row per table.
        getWritableDatabase().insertWithOnConflict(TABLE_CHECKSUM, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateChecksum(Checksum checksum) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, checksum.getId());
        values.put(KEY_HASH, checksum.getHash());
        // Changes id and hash only on a row whose table name already exists; when none matches, no
        // row is written.
        getWritableDatabase().update(TABLE_CHECKSUM, values, KEY_TABLE_NAME + " = ?", new String[]{checksum.getTableName()});
    }
}

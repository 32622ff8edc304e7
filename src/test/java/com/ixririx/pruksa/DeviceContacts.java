/*
 * Keeps the app's contacts in memory. An insert on a raw_contacts path adds a nameless raw contact
 * under a fresh id; any other insert adds a data row and, when the row is a structured name, sets
 * that contact's display name too. query hands back every phone row joined with its contact's
 * name, and delete drops whole contacts with their data rows. phones() lets a test read the stored
 * phone rows as text, and update changes nothing.
 */
package com.ixririx.pruksa;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Stand-in for the phone's contacts provider (Robolectric has none): raw contacts and their name
 * and phone rows in memory, for the app's own queries, deletes and batch inserts. Install with
 * {@link #install()} before the app starts.
 */
public class DeviceContacts extends ContentProvider {
    /** Raw contact id -> display name. */
    public final Map<Long, String> raw = new LinkedHashMap<>();
    /** Data rows: rawId, mimetype, data1, data2, data3. */
    public final List<Object[]> data = new ArrayList<>();
    /**
     * Ids count up from 1 and are never handed out again, even after a delete.
     */
    private long nextId = 1;

    public static DeviceContacts install() {
        // Registers this class under ContactsContract.AUTHORITY, so the app's resolver calls reach
        // the returned instance, which is the one a test then inspects.
        return Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    /** "name: number (label)" of every phone row. */
    public List<String> phones() {
        List<String> out = new ArrayList<>();
        for (Object[] d : data) {
            // d[1] holds the mimetype; only phone rows are reported.
            if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(d[1])) {
                // Uses data1 as the number and data3 as the label. A phone row of raw contact 1
                // named "A-01-01 - Omar Owner", with data1 "+66 81 000 0002" and data3 "pruksa",
                // reads "A-01-01 - Omar Owner: +66 81 000 0002 (pruksa)". A contact with no name
                // row shows as "null".
                out.add(raw.get(d[0]) + ": " + d[2] + " (" + d[4] + ")");
            }
        }
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The projection, selection, args and sort order are all ignored: every query gets every
        // phone row, in insertion order, with the raw id serving as both contact_id and
        // raw_contact_id.
        MatrixCursor c = new MatrixCursor(new String[] {"contact_id", "raw_contact_id", "display_name", "data1", "data2", "data3"});
        for (Object[] d : data) {
            if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(d[1])) {
                c.addRow(new Object[] {d[0], d[0], raw.get(d[0]), d[2], d[3], d[4]});
            }
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // RawContacts.CONTENT_URI has a path that starts this way. The contact stays nameless
        // until a name row arrives for it.
        if (uri.getPath().startsWith("/raw_contacts")) {
            long id = nextId++;
            raw.put(id, null);
            return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
        }
        // getAsLong gives a Long, so unboxing it throws a NullPointerException when the values
        // carry no raw contact id.
        long rawId = values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
        String mime = values.getAsString(ContactsContract.Data.MIMETYPE);
        if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
            raw.put(rawId, values.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
        }
        data.add(new Object[] {rawId, mime, values.getAsString("data1"), values.getAsString("data2"), values.getAsString("data3")});
        // The returned row id is the row's 1-based position in the list at the time of the insert.
        return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, data.size());
    }

    /** Deletes raw contacts by "_id=?" or by display name (with their data rows). */
    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int n = 0;
        for (Iterator<Map.Entry<Long, String>> it = raw.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Long, String> e = it.next();
            // A selection starting with "_id" compares the id as a decimal string, e.g. "3"; any
            // other selection compares the display name. Only args[0] is checked.
            Object key = selection.startsWith("_id") ? String.valueOf(e.getKey()) : e.getValue();
            // With null args no contact matches, and nothing is deleted.
            if (args != null && args[0].equals(key)) {
                final long id = e.getKey();
                // d[0] holds the boxed raw id, so this cast unboxes it for the comparison.
                data.removeIf(d -> (long) d[0] == id);
                // Removing through the iterator keeps the loop over raw valid while it deletes.
                it.remove();
                n++;
            }
        }
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

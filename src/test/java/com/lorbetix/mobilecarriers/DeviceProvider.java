/*
 * install registers a separate instance for the call log, contacts and SMS authorities, so each
 * has its own in-memory database and tables. Every query, insert, update and delete first goes
 * through table(). It creates the table for the URI path if needed and adds any missing plain
 * column names, then hands the arguments unchanged to SQLiteDatabase. Tables and columns only
 * grow, and columns are added without a declared type.
 */
package com.lorbetix.mobilecarriers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's own providers that Robolectric lacks (contacts, call log, SMS): each URI path is a table of
 * an in-memory database that gets the columns a test inserts or a query names. Queries run as given.
 */
public class DeviceProvider extends ContentProvider {
    /**
     * One database per provider instance; a new registration starts empty.
     */
    private SQLiteDatabase db;

    public static void install() {
        Robolectric.setupContentProvider(DeviceProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(DeviceProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(DeviceProvider.class, "sms");
    }

    @Override
    public boolean onCreate() {
        // Passing null opens an in-memory database, which lasts only as long as this instance.
        db = SQLiteDatabase.create(null);
        return true;
    }

    private String table(Uri uri, String... columns) {
        // The path is bracket-quoted so slashes are allowed in the name, e.g. /data becomes
        // [/data]; each distinct path, such as /data and /data/phones, is a separate table.
        String table = "[" + uri.getPath() + "]";
        // _id is an integer primary key, so the id that insert returns is the row's _id.
        db.execSQL("create table if not exists " + table + " (_id integer primary key)");
        List<String> present = new ArrayList<>();
        try (Cursor c = db.rawQuery("pragma table_info(" + table + ")", null)) {
            while (c.moveToNext()) present.add(c.getString(1).toLowerCase());
        }
        for (String column : columns) {
            // Only names made of word characters are added; projection entries such as count(*)
            // are left for SQLite to evaluate or reject.
            if (!present.contains(column.toLowerCase()) && column.matches("\\w+")) {
                db.execSQL("alter table " + table + " add column " + column);
                present.add(column.toLowerCase());
            }
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // With a null projection no columns are added, and the query selects every existing
        // column.
        String table = table(uri, projection == null ? new String[0] : projection);
        // Columns named only in the selection or sort order are not added, so they must already
        // exist from an earlier insert or query.
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Appends the new row id to the URI, e.g. the first insert into /data gives /data/1; a
        // failed insert appends -1.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri, values.keySet().toArray(new String[0])), null, values)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // No columns are named, so table() only makes sure the table exists.
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri, values.keySet().toArray(new String[0])), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports a null MIME type.
        return null;
    }
}

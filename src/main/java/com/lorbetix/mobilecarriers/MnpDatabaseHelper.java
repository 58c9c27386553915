/*
 * Opens the mnpdb database and, when the file can't be opened, seeds it by copying the same-named
 * asset. The constructor stores the path in a static field and runs prepareDatabase at once, so
 * seeding happens before any caller uses the helper. Version 6 drives onUpgrade, which adds
 * log_block and unmigrated_numbers to older files. Write-ahead logging is turned off on each
 * connection the helper configures.
 */
package com.lorbetix.mobilecarriers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MnpDatabaseHelper extends SQLiteOpenHelper {
    private static final int VERSION_DB = 6;
    private static String databaseName = "mnpdb";
    private static String databasePath = "";

    private final Context context;

    public MnpDatabaseHelper(Context context) {
        super(context, databaseName, null, VERSION_DB);
        this.context = context;
        // databasePath is static, so each new instance rewrites it before isDatabaseOpenable and
        // copyDatabaseFromAssets read it.
        databasePath = context.getDatabasePath(databaseName).getPath();

        prepareDatabase();
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.disableWriteAheadLogging();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The version steps add up. Upgrading from version 3 creates both tables, while upgrading
        // from 5 creates only unmigrated_numbers.
        if(oldVersion < 4){
           db.execSQL("create table log_block(_id integer primary key autoincrement not null, date text not null, " +
                   "number text not null, contact_name text)");
        }
        if(oldVersion < 6){
            db.execSQL("create table unmigrated_numbers(_id integer primary key autoincrement not null, " +
                    "number text not null, date text not null)");
        }
    }

    @Override
    public synchronized void close() {
        super.close();
    }

    /**
     * Check if the database can be opened or not
     *
     * @return true if database can be opened, false otherwise
     */
    private boolean isDatabaseOpenable() {
        // Opens the file directly, outside the helper, and closes it again. A missing or
        // unreadable file raises SQLiteException and yields false.
        SQLiteDatabase checkDb = null;

        try {
            checkDb = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (SQLiteException e) {
        }

        if (checkDb != null) checkDb.close();

        return checkDb != null ? true : false;
    }

    /**
     * Copies database from assets folder into internal application storage
     */
    private void copyDatabaseFromAssets() throws IOException {
        InputStream inputStream = context.getAssets().open(databaseName);
        OutputStream outputStream = new FileOutputStream(databasePath);

        // Copies in 1024-byte chunks until read reports no more bytes.
        byte[] buffer = new byte[1024];
        int ch;
        while ((ch = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, ch);
        }

        outputStream.flush();
        outputStream.close();

        inputStream.close();
    }

    /**
     * Checks for database existence and copies database from assets if database does not exist
     */
    private void prepareDatabase() {
        // When the file opens, getWritableDatabase lets the helper apply onUpgrade up to version
        // 6. When it doesn't, getReadableDatabase first creates a database at that path, which the
        // asset copy then overwrites. A failed copy throws an Error. The helper is closed at the
        // end, so later getters reopen the file from disk.
        if (isDatabaseOpenable()) {
            this.getWritableDatabase();

        }
        if (!isDatabaseOpenable()) {
            this.getReadableDatabase();

            try {
                copyDatabaseFromAssets();
            } catch (IOException err) {
                throw new Error("Error copying database");
            }
        }
        close();
    }
}

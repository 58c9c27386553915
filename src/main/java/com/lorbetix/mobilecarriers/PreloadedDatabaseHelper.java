/*
 * Installs a prebuilt SQLite file, named by R.string.database_name, from assets into the app's
 * database folder. It replaces the file when DATABASE_VERSION is newer than the version stored at
 * the last copy. The constructor sets the static name and preferences before prepareDatabase runs,
 * because the checks and the copy read them. onCreate and onUpgrade are empty, so the data comes
 * from the asset file rather than from SQL run here.
 */
package com.lorbetix.mobilecarriers;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorbetix.mobilecarrierspro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PreloadedDatabaseHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 75;
    private static String DB_NAME = "";
    private final Context context;
    private static SharedPreferences preferences;

    public PreloadedDatabaseHelper(Context context) {
        super(context, context.getResources().getString(R.string.database_name), null, DATABASE_VERSION);
        preferences = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        DB_NAME = context.getResources().getString(R.string.database_name);
        this.context = context;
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

    }

    /**
     * Copies database from assets folder into internal application storage
     */
    private void copyDatabaseFromAssets() {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        String dbPath = context.getDatabasePath(DB_NAME).getParent();
        String dbFullPath = context.getDatabasePath(DB_NAME).getPath();

        File dbPathFile = new File(dbPath);
        // If the databases folder is missing and can't be created, the method returns without
        // copying.
        if (!dbPathFile.exists()) {
            if (!dbPathFile.mkdir()) {
                return;
            }
        }

        try {
            inputStream = context.getAssets().open(DB_NAME);
            outputStream = new FileOutputStream(dbFullPath);

            int ch;
            byte[] buffer = new byte[1024];
            while ((ch = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, ch);
            }
            outputStream.flush();

            SharedPreferences.Editor editor = preferences.edit();
            // The version is stored only after every byte was written. A failed copy therefore
            // leaves the earlier stored value, and the partial file is deleted.
            editor.putInt(context.getString(R.string.VER_DB), DATABASE_VERSION);
            editor.apply();
        } catch (IOException e) {
            e.printStackTrace();
            // A partly written copy is removed, so the next start copies the file again.
            new File(dbFullPath).delete();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                outputStream.close();
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Check if database exists in internal application storage database folder
     *
     * @return TRUE if database exists, FALSE otherwise
     */
    private boolean databaseExists() {
        File databasePath = context.getDatabasePath(DB_NAME);
        return databasePath.exists();
    }

    /**
     * Checks for database existence and copies database from assets if database does not exist
     */
    private void prepareDatabase() {
        // The stored version is read with DATABASE_VERSION as its default, so an existing file
        // with no stored value is kept. For example, stored 74 with code 75 deletes and recopies
        // the file, while stored 75 keeps it.
        if (databaseExists() && DATABASE_VERSION > preferences.getInt(context.getString(R.string.VER_DB), DATABASE_VERSION)) {
            context.getDatabasePath(DB_NAME).delete();
        }
        // Checked again after the possible delete, so both a just-removed file and a never-copied
        // one are copied now.
        if (!databaseExists()) {
            copyDatabaseFromAssets();
        }
    }
}

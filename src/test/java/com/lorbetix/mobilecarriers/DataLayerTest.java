package com.lorbetix.mobilecarriers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void rangeRowForANumberThroughTheProvider() {
        try (Cursor cursor = resolver.query(CarriersContract.PathUris.NUMBERS_9_URI, null,
                "[first] <= (?) and [last] >= (?)", new String[]{"79161234567", "79161234567"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("МТС", cursor.getString(cursor.getColumnIndexOrThrow("carrier")));
            assertEquals("Москва и Московская область", cursor.getString(cursor.getColumnIndexOrThrow("region")));
        }
    }

    @Test
    public void portedNumberIsWrittenAndReadBack() {
        ContentValues values = new ContentValues();
        values.put("name", "Ivan");
        values.put("number", "79219876543");
        values.put("carrier", "МТС");
        values.put("region", "г. Санкт-Петербург");
        resolver.insert(CarriersDescriptor.def.CONTENT_URI_MNP, values);
        try (Cursor cursor = resolver.query(CarriersContract.PathUris.MNP_URI, null, "number = ?",
                new String[]{"79219876543"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("МТС", cursor.getString(cursor.getColumnIndexOrThrow("carrier")));
        }
    }

    @Test
    public void mnpDatabaseIsUpgradedWithTheBlockLogAndUnmigratedNumbers() {
        SQLiteDatabase db = new MnpDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (Cursor cursor = db.rawQuery("select name from sqlite_master where type = 'table'", null)) {
            StringBuilder tables = new StringBuilder();
            while (cursor.moveToNext()) {
                tables.append(cursor.getString(0)).append(' ');
            }
            assertTrue(tables.toString(), tables.toString().contains("log_block "));
            assertTrue(tables.toString(), tables.toString().contains("unmigrated_numbers "));
        }
    }
}

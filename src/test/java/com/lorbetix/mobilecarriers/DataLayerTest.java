/*
 * Tests of the data layer below the screens, each standing alone with no shared setup. They cover
 * carrier range lookup through the numbers provider, a ported-number row written through one URI
 * and read through another, the two lookup thread classes, ContactEntry parceling and the tables
 * MnpDatabaseHelper creates. Only the lookup test installs FakeKeyStore and runs a LookupServer,
 * which it stops in finally even when an assertion fails.
 */
package com.lorbetix.mobilecarriers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import stubserver.LookupServer;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void rangeRowForANumberThroughTheProvider() {
        // The bracket-quoted first and last columns bound each range, and both arguments are the
        // same digits-only number, so the match is the row whose range contains it.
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
        // Written through CarriersDescriptor's MNP URI and read back through CarriersContract's,
        // so both URIs must reach the same table.
        resolver.insert(CarriersDescriptor.def.CONTENT_URI_MNP, values);
        try (Cursor cursor = resolver.query(CarriersContract.PathUris.MNP_URI, null, "number = ?",
                new String[]{"79219876543"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("МТС", cursor.getString(cursor.getColumnIndexOrThrow("carrier")));
        }
    }

    @Test
    public void lookupThreadsMadeTogetherEachLookUpTheirOwnNumber() throws Exception {
        Map<String, Object> moscow = new HashMap<>(), spb = new HashMap<>();
        moscow.put("NUMBER", "+79161234567");
        moscow.put("CONTEXT", app);
        spb.put("NUMBER", "+79527654321");
        spb.put("CONTEXT", app);
        // Both threads are built before either runs, and run() is called directly, not start(), so
        // they execute one after the other on the test thread. This checks that the second lookup
        // does not change the first one's result.
        NumberLookupThread first = new NumberLookupThread(moscow), second = new NumberLookupThread(spb);
        first.run();
        second.run();
        assertTrue(first.getResult().get("NumberInfo").toString(), first.getResult().get("NumberInfo").toString().startsWith("МТС"));

        FakeKeyStore.install();
        // Port 0 lets the system choose a free port.
        LookupServer server = LookupServer.start(0);
        try {
            OtherVersionsTest.lookupAt(server);
            Media24Thread firstMedia24 = new Media24Thread(moscow), secondMedia24 = new Media24Thread(spb);
            firstMedia24.run();
            secondMedia24.run();
            // Title and subtitle are joined with a space here, unlike the CRLF of the list rows.
            assertEquals("МТС Москва и Московская область", firstMedia24.getResult().getTitle() + " " + firstMedia24.getResult().getSubtitle());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aParceledContactEntryKeepsItsNameAndPhoto() {
        ContactEntry sent = new ContactEntry(2, "", "content://com.android.contacts/contacts/1/photo", "Ivan Petrov");
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // The position must go back to 0 after writing, or createFromParcel reads from the end.
        parcel.setDataPosition(0);
        ContactEntry entry = ContactEntry.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Only the name and the photo URI are compared.
        assertEquals(Arrays.asList(sent.getName(), sent.getPhotoUri()), Arrays.asList(entry.getName(), entry.getPhotoUri()));
    }

    @Test
    public void mnpDatabaseIsUpgradedWithTheBlockLogAndUnmigratedNumbers() {
        // Opening the database creates or upgrades it before the table list is read.
        SQLiteDatabase db = new MnpDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (Cursor cursor = db.rawQuery("select name from sqlite_master where type = 'table'", null)) {
            StringBuilder tables = new StringBuilder();
            while (cursor.moveToNext()) {
                tables.append(cursor.getString(0)).append(' ');
            }
            // The trailing space requires the table name to end there, so a longer name that only
            // starts with log_block does not pass.
            assertTrue(tables.toString(), tables.toString().contains("log_block "));
            assertTrue(tables.toString(), tables.toString().contains("unmigrated_numbers "));
        }
    }
}

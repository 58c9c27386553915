/*
 * Robolectric tests for MainActivity and the screens it opens: search, contact numbers, call log,
 * number checking and the local mnp_table view. The tests seed contacts, call log rows and
 * mnp_table through the content resolver. lookupAt() points lookups at a LookupServer, a socket
 * that never answers, or a closed port. The tests then drive buttons, list clicks and long
 * presses, and read results from list rows, the window's TextViews and mnp_table. confirm()
 * presses the positive button of the latest dialog, and tearDown clears statically queued toasts
 * between tests.
 */
package com.lorbetix.mobilecarrierspro;

import static com.lorbetix.mobilecarriers.SmsAndBulkCheckTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.lorbetix.mobilecarriers.ActivityPreference;
import com.lorbetix.mobilecarriers.ActivitySms;
import com.lorbetix.mobilecarriers.CarrierUtils;
import com.lorbetix.mobilecarriers.DeviceProvider;
import com.lorbetix.mobilecarriers.FakeKeyStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.LookupServer;

/** Issue 14: the older version's screens, each started by explicit intent. */
@RunWith(RobolectricTestRunner.class)
public class OlderVersionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Stored without a plus. Lookups report a carrier for it that differs from its prefix range's
     * carrier, and the tests store it in mnp_table.
     */
    private static final String PORTED = "79219876543";

    @Before
    public void setUp() {
        FakeKeyStore.install();
        DeviceProvider.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.CALL_PHONE);
    }

    /** The toast libraries queue their toasts statically; a toast left showing would hold back the next test's. */
    @After
    public void tearDown() {
        SuperActivityToast.cancelAllSuperActivityToasts();
        SuperToast.cancelAllSuperToasts();
    }

    @Test
    public void hubLayoutFollowsTheThemeAndItsButtonsAndMenuOpenTheScreens() {
        Activity office = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first child of the content view holds the buttons. Under the default theme it has no
        // background.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) office.findViewById(android.R.id.content)).getChildAt(0);
        assertNull(buttons.getBackground());
        // Buttons in screen order; null marks the button that starts a contacts picker, checked by
        // its data URI instead of a class.
        Class<?>[] opened = {MainSearchActivity.class, null, CallLogActivity.class, ActivitySms.class, CheckNumbersActivity.class};
        for (int i = 0; i < opened.length; i++) {
            buttons.getChildAt(i).performClick();
            // getNextStartedActivity removes the intent it returns, so each click is checked
            // against its own intent only.
            Intent next = shadowOf(office).getNextStartedActivity();
            if (opened[i] != null) assertEquals(opened[i].getName(), next.getComponent().getClassName());
            else assertEquals(ContactsContract.Contacts.CONTENT_URI, next.getData());
        }
        shadowOf(office).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(office).getNextStartedActivity();
        assertEquals(ActivityPreference.class.getName(), settings.getComponent().getClassName());
        // The settings screen is told which preference set to show through an extra keyed by the
        // R.string.XML text.
        assertEquals(app.getString(R.string.menu_settings_need_to_show), settings.getStringExtra(app.getString(R.string.XML)));
        shadowOf(office).clickMenuItem(R.id.about);
        assertEquals(About.class.getName(), shadowOf(office).getNextStartedActivity().getComponent().getClassName());

        // A hub built after "pref_theme" is set to "Smart" gets a background on its button
        // container.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_theme", "Smart").commit();
        Activity smart = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(((ViewGroup) smart.findViewById(android.R.id.content)).getChildAt(0).getBackground());
    }

    @Test
    public void searchListsThePrefixRangesAndSavesANumberPortedOnline() throws Exception {
        // Port 0 lets the server take any free port; getPort() reports which one it took.
        LookupServer server = LookupServer.start(0);
        try {
            lookupAt(server.getPort());
            Activity activity = Robolectric.buildActivity(MainSearchActivity.class).setup().get();
            EditText field = activity.findViewById(R.id.editText1);
            ListView list = activity.findViewById(R.id.listView1);
            field.setText("8 (916)");
            // "8 (916)" yields a single range row. The 8 prefix is read as 7 and the separators
            // are dropped, giving 79160000000 - 79169999999.
            assertEquals(1, list.getAdapter().getCount());
            assertEquals("79160000000 - 79169999999", text(row(list, 0), R.id.range));

            field.setText(PORTED);
            // A full number also starts an online lookup, whose answer adds a second row later.
            waitFor(() -> list.getAdapter().getCount() == 2);
            // ListView creates its children only when laid out, so getChildAt needs this step.
            layout(list);
            View ported = list.getChildAt(0);
            assertEquals(PORTED + " " + app.getString(R.string.accordingMnp), text(ported, R.id.range));
            assertEquals("МТС", text(ported, R.id.carrier));
            // The ported number's row comes first and is marked with accordingMnp; the second row
            // keeps the prefix range's carrier.
            assertEquals("МегаФон", text(list.getChildAt(1), R.id.carrier));
            ported.findViewById(R.id.add_button).performClick();
            confirm();
            // Saving from search stores the number with the screen's placeholder name and the
            // looked-up carrier.
            assertEquals("Нет имени МТС", mnpRow(PORTED));
        } finally {
            server.stop();
        }
    }

    @Test
    public void pickedContactsNumbersShowTheirCarriersAndALongPressCalls() {
        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "5");
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts._ID, "5");
        values.put(ContactsContract.Contacts.DISPLAY_NAME, "Petr");
        values.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, "1");
        // The contact row with id 5 and HAS_PHONE_NUMBER set lets the screen go on to read the
        // contact's phone rows.
        resolver.insert(contact, values);
        phone("5", "8 (916) 123-45-67", "Petr");
        // A 916 mobile number and a 495 landline, so the two rows show different carriers.
        phone("5", "+7 495 123-45-67", "Petr");
        MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
        hub.onClickContactsSearch(null);
        // Feeding the picked contact URI back as the picker's result makes the hub start
        // FromContactActivity. That intent is reused to build the activity.
        shadowOf(hub).receiveResult(shadowOf(hub).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(contact));
        Intent numbers = shadowOf(hub).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(FromContactActivity.class, numbers).setup().get();
        assertEquals("Petr", activity.getTitle().toString());
        ListView list = activity.findViewById(R.id.listView_from_contact);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("МТС", text(row(list, 0), R.id.carrier));
        assertEquals("МГТС", text(row(list, 1), R.id.carrier));

        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
        confirm();
        // The tel: URI keeps the number exactly as stored, spaces included.
        assertEquals("tel:+7 495 123-45-67", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void callLogShowsTheCarrierOfATappedCallAndALongPressCalls() throws Exception {
        call("+79161234567", 2000, "Ann");
        // Dates of 2000 and 1000 ms order the list newest first, so Ann's call is row 0.
        call("89031112233", 1000, null);
        Activity activity = Robolectric.buildActivity(CallLogActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView_call_log);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Ann", text(row(list, 0), R.id.cached_name_call));

        list.performItemClick(row(list, 1), 1, 1);
        // The tap result shows number, carrier and region joined by \r\n in one TextView. shows()
        // searches the whole window for it.
        waitFor(() -> shows(activity.getWindow().getDecorView(), "89031112233\r\nБилайн\r\nМосква и Московская область"));
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
        confirm();
        assertEquals("tel:+79161234567", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void checkStoresThePortedNumbersOfTheContactsAndRewritesThemFromTheCallLog() throws Exception {
        LookupServer server = LookupServer.start(0);
        try {
            lookupAt(server.getPort());
            phone("1", "+7 921 987-65-43", "Petr");
            // Only the 921 number is ported. The 916 number keeps its range's carrier, so no
            // mnp_table row is written for it.
            phone("2", "8 916 123 45 67", "Ann");
            Activity activity = Robolectric.buildActivity(CheckNumbersActivity.class).setup().get();
            activity.findViewById(R.id.button_run_checking_addressBook).performClick();
            // The date label changes once the address book check ends, so the test waits for it
            // before reading mnp_table.
            waitFor(() -> text(activity.getWindow().getDecorView(), R.id.textview_date2).startsWith("Последняя проверка"));
            assertEquals("Petr МТС", mnpRow(PORTED));
            assertEquals("", mnpRow("79161234567"));

            ContentValues stale = new ContentValues();
            stale.put("carrier", "Билайн");
            // The stored carrier is overwritten with a wrong one, so the next assertion proves the
            // call log check rewrites the row.
            resolver.update(CarriersDescriptor.def.CONTENT_URI_MNP, stale, "number = ?", new String[]{PORTED});
            call("+79161234567", 2000, null);
            call("+" + PORTED, 1000, "Ivan");
            activity.findViewById(R.id.button_run_checking_callLog).performClick();
            waitFor(() -> text(activity.getWindow().getDecorView(), R.id.textview_date1).startsWith("Последняя проверка"));
            // The call log check replaces both the carrier and the name, taking "Ivan" from the
            // call's cached name.
            assertEquals("Ivan МТС", mnpRow(PORTED));
        } finally {
            server.stop();
        }
    }

    @Test
    public void checksEndOnCancelDuringALookupAndAfterFiveEmptyAnswers() throws Exception {
        // Seven contacts and seven calls, so a limit of five empty answers ends each check before
        // all numbers are looked up.
        for (int i = 0; i < 7; i++) {
            phone(String.valueOf(i), "+7 916 000-00-0" + i, "N" + i);
            call("+7916000000" + i, i, null);
        }
        // With a backlog of 50 on loopback, connections are queued and accepted, but nothing is
        // ever sent back.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            lookupAt(silent.getLocalPort());
            CheckNumbersActivity activity = Robolectric.buildActivity(CheckNumbersActivity.class).setup().get();
            activity.findViewById(R.id.button_run_checking_addressBook).performClick();
            cancelDuringTheFirstLookup(silent, activity, activity.mThreadAB);
            activity.findViewById(R.id.button_run_checking_callLog).performClick();
            cancelDuringTheFirstLookup(silent, activity, activity.mThreadCL);
        }
        int closed;
        // The port is freed as soon as this block ends, so lookups to it are expected to fail at
        // once.
        try (ServerSocket down = new ServerSocket(0)) {
            closed = down.getLocalPort();
        }
        lookupAt(closed);
        CheckNumbersActivity activity = Robolectric.buildActivity(CheckNumbersActivity.class).setup().get();
        activity.findViewById(R.id.button_run_checking_addressBook).performClick();
        // Wait up to 20 s for the check thread, then idle so its posted progress updates reach the
        // dialog.
        activity.mThreadAB.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
        // Progress stops at 5 of 7: the check ended after five empty answers.
        assertEquals(5, activity.progressBar.getProgress());
        activity.findViewById(R.id.button_run_checking_callLog).performClick();
        activity.mThreadCL.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, activity.progressBar.getProgress());
        // The address book label keeps its not-yet-run text, so a check ended this way records no
        // date.
        assertEquals("Проверка номеров из Адресной книги не выполнялась", text(activity.getWindow().getDecorView(), R.id.textview_date2));
    }

    /** Presses Cancel while the check's first lookup waits for a server that never answers; the check must end. */
    private static void cancelDuringTheFirstLookup(ServerSocket silent, CheckNumbersActivity activity, Thread check) throws Exception {
        // accept() blocks for up to 10 s until the check connects, which shows the first lookup
        // has started before Cancel is pressed.
        silent.setSoTimeout(10000);
        silent.accept();
        // The progress dialog's neutral button is its Cancel.
        activity.progressBar.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        check.join(3000);
        // The thread must end within 3 s of Cancel even though the lookup never got an answer.
        assertFalse(check.isAlive());
    }

    @Test
    public void aSlowLookupLeavesTheSearchAndTheCallLogResponsive() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            lookupAt(silent.getLocalPort());
            Activity search = Robolectric.buildActivity(MainSearchActivity.class).setup().get();
            long start = System.nanoTime();
            ((EditText) search.findViewById(R.id.editText1)).setText(PORTED);
            // Typing a full number must return within 5 s even though the server never answers.
            // Meanwhile the list holds only the range row.
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
            assertEquals(1, ((ListView) search.findViewById(R.id.listView1)).getAdapter().getCount());
        }

        call("89031112233", 1000, null);
        Activity activity = Robolectric.buildActivity(CallLogActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView_call_log);
        // Registered after the activity has loaded its list, so only the queries after the tap go
        // through SlowProvider.
        Robolectric.setupContentProvider(SlowProvider.class, "com.lorbetix.mobilecarrierspro");
        list.performItemClick(row(list, 0), 0, 0);
        // Still unanswered right after the click. Had the query run on the main thread, the click
        // would have blocked until the 5 s cap and set the flag.
        assertFalse(SlowProvider.answered);
        SlowProvider.gate.countDown();
        waitFor(() -> shows(activity.getWindow().getDecorView(), "89031112233\r\nБилайн\r\nМосква и Московская область"));
    }

    /** The app's provider, whose queries wait (at most 5 s) until the test opens the gate. */
    public static class SlowProvider extends com.lorbetix.mobilecarriers.CarriersProvider {
        /**
         * Static because Robolectric creates the provider instance. answered is volatile because
         * it is written on the query's thread and read by the test thread.
         */
        static final CountDownLatch gate = new CountDownLatch(1);
        static volatile boolean answered;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            try {
                // The 5 s cap keeps a gate that is never opened from hanging the query; the query
                // goes ahead either way.
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
            answered = true;
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Test
    public void localDatabaseListsThePortedNumbersCallsOneAndDeletesThem() {
        ContentValues values = new ContentValues();
        values.put("name", "Ivan");
        values.put("number", PORTED);
        values.put("carrier", "МТС");
        values.put("region", "г. Санкт-Петербург и Ленинградская область");
        resolver.insert(CarriersDescriptor.def.CONTENT_URI_MNP, values);
        Activity activity = Robolectric.buildActivity(LocalDBView.class).setup().get();
        ListView list = activity.findViewById(R.id.listview_local_db);
        // The inserted number is read from the last row of the list.
        int last = list.getAdapter().getCount() - 1;
        assertEquals(PORTED, text(row(list, last), R.id.telephone_number));

        list.getOnItemLongClickListener().onItemLongClick(list, row(list, last), last, last);
        confirm();
        // The stored number has no plus, and the call adds "tel:+".
        assertEquals("tel:+" + PORTED, shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.delete_button).performClick();
        confirm();
        // Delete plus confirmation empties both the list and mnp_table.
        assertEquals(0, list.getAdapter().getCount());
        try (Cursor cursor = resolver.query(CarriersDescriptor.def.CONTENT_URI_MNP, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    /** Points the lookup at the stub server with the stub's credentials (the secret lives in the encrypted prefs). */
    private void lookupAt(int port) throws Exception {
        // Mode 0 is Context.MODE_PRIVATE. The host is the loopback URL with the port passed in.
        app.getSharedPreferences("PREFERENCE", 0).edit()
                .putString("LOOKUP_HOST", "http://127.0.0.1:" + port)
                .putString(app.getString(R.string.SLA), "stubsla01").putString(app.getString(R.string.UID), "stubuid01").commit();
        // getEncryptedPrefs is private and static, so it is reached by reflection and invoked with
        // a null target.
        Method encrypted = CarrierUtils.class.getDeclaredMethod("getEncryptedPrefs", Context.class);
        encrypted.setAccessible(true);
        ((SharedPreferences) encrypted.invoke(null, app)).edit().putString(app.getString(R.string.SECRET2), "StubSecretK3y").commit();
    }

    private void call(String number, long date, String name) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        // 2 is CallLog.Calls.OUTGOING_TYPE. Every call lasts 60 s; the date only orders the rows.
        values.put(CallLog.Calls.TYPE, 2);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, 60);
        values.put(CallLog.Calls.CACHED_NAME, name);
        resolver.insert(CallLog.Calls.CONTENT_URI, values);
    }

    private void phone(String contactId, String number, String name) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, contactId);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        values.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
    }

    /** "name carrier" of the number's row in mnp_table, "" if none. */
    private String mnpRow(String number) {
        try (Cursor cursor = resolver.query(CarriersDescriptor.def.CONTENT_URI_MNP, new String[]{"name", "carrier"},
                "number = ?", new String[]{number}, null)) {
            // Returns the empty string when no row has the number; the name and carrier are joined
            // by one space.
            return cursor.moveToFirst() ? cursor.getString(0) + " " + cursor.getString(1) : "";
        }
    }

    /** Presses "Да" on the confirmation the screen shows. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle so the work posted by the button's click runs before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a new row, which works without laying out
        // the ListView.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static boolean shows(View view, String text) {
        // Depth-first search of the view tree for a TextView whose whole text equals the given
        // string.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static void layout(View view) {
        // Fixed 480 x 2000 px bounds so the ListView creates children for its visible rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 2000);
    }

}

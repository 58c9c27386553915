/*
 * Tests the SMS inbox screen and the carrier-check screen on a Robolectric device. Each test first
 * seeds the content providers with messages, contacts, call-log entries or stored carrier rows. It
 * then builds the activity and answers any permission request started through Dexter with
 * runDexter. Next it polls with waitFor until the background work has filled the list or shown its
 * final toast. Lists are laid out so their rows exist as child views, and the test checks row
 * text, started intents, toasts and CarrierUtils lookups. Tests that call the lookup service point
 * the LOOKUP_HOST preference at a LookupServer and stop it in a finally block.
 */
package com.lorbetix.mobilecarriers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.karumi.dexter.DexterActivity;
import com.lorbetix.mobilecarrierspro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.LookupServer;

@RunWith(RobolectricTestRunner.class)
public class SmsAndBulkCheckTest {
    /**
     * The resolver belongs to the test application, so rows inserted through it are the ones the
     * launched activities read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Before
    public void setUp() {
        // Both installs happen before each test builds an activity, so the screens find them from
        // their first onCreate.
        FakeKeyStore.install();
        DeviceProvider.install();
        // Every permission the two screens ask for is granted here, so runDexter answers each
        // request as granted; a test that wants a refusal denies one afterwards, as
        // refusedReadSmsClosesTheScreen does with READ_SMS.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS,
                Manifest.permission.CALL_PHONE);
    }

    @Test
    public void inboxRowsShowTheirSendersCarriers() throws Exception {
        // Four messages dated 3000, 2000, 1000 and 500; the assertions below expect three rows,
        // newest first: 3000 at index 0, 1000 at index 1 and 500 at index 2, while the short
        // sender 900 gets no row.
        sms("+79031112233", "Hello", 3000);
        sms("900", "Balance", 2000);
        sms("+79161234567", "Hi", 1000);
        // A 22-digit address is expected to keep its row at index 2 and to be shown unchanged in
        // sms_number_new.
        sms("+7916123456712345678901", "Long", 500);
        // Only this sender gets a contact, so row 1 shows Ann while row 0 falls back to the
        // neizvestno string.
        contactName("+79161234567", "Ann");
        ActivitySms activity = Robolectric.buildActivity(ActivitySms.class).setup().get();
        // Answers the request that ActivitySms starts through Dexter, before the test waits for
        // the list.
        runDexter(activity);
        RecyclerView list = activity.findViewById(R.id.quickreturn_list_sms);
        // The adapter is set from background work, so the test polls instead of asserting right
        // after setup.
        waitFor(() -> list.getAdapter() != null);
        // A RecyclerView has no child views until it is measured and laid out; the 4000-pixel
        // height leaves room for every row.
        layout(list);
        assertEquals(3, list.getChildCount());
        assertRow(list.getChildAt(2), R.id.sms_number_new, "+7916123456712345678901");
        assertRow(list.getChildAt(0), R.id.sms_number_new, "+79031112233");
        assertRow(list.getChildAt(0), R.id.sms_name, app.getString(R.string.neizvestno));
        assertRow(list.getChildAt(0), R.id.sms_text_new, "Hello");
        // Carrier and region share one TextView, joined by a CR LF pair: the carrier on the first
        // line, the region on the second.
        assertRow(list.getChildAt(0), R.id.tv_info_sms_log, "Билайн\r\nМосква и Московская область");
        assertRow(list.getChildAt(1), R.id.sms_name, "Ann");
        assertRow(list.getChildAt(1), R.id.tv_info_sms_log, "МТС\r\nМосква и Московская область");

        // The call button goes through a second Dexter request, so runDexter runs again before the
        // ACTION_CALL intent is read; the number is dialled as stored, with its plus sign.
        list.getChildAt(1).findViewById(R.id.callButton).performClick();
        runDexter(activity);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:+79161234567", call.getAction() + " " + call.getDataString());
    }

    @Test
    public void bulkCheckOfTheAddressBookStoresThePortedNumber() throws Exception {
        // The port actually used is read back through getPort and written into LOOKUP_HOST, so the
        // app's lookups reach this stub.
        LookupServer server = LookupServer.start(0);
        try {
            app.getSharedPreferences("PREFERENCE", 0).edit()
                    .putString("LOOKUP_HOST", "http://127.0.0.1:" + server.getPort()).commit();
            // Three formats of number, the last inserted twice; findNumber below expects the first
            // two reduced to digits only, e.g. 8 (903) 111-22-33 becomes 79031112233.
            for (String number : new String[]{"+7 916 123-45-67", "8 (903) 111-22-33", "+79219876543", "+79219876543"}) {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
                resolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
            }
            contactName("+79219876543", "Ivan");
            ActivityCheckMnp activity = Robolectric.buildActivity(ActivityCheckMnp.class).setup().get();
            RecyclerView list = activity.findViewById(R.id.quickreturn_list_check_mnp);
            // The bulk check is triggered only once both the list adapter and the SECRET2 entry in
            // the encrypted preferences exist, which marks the activity's start-up work as done.
            waitFor(() -> list.getAdapter() != null && CarrierUtils.getEncryptedPrefs(app).contains(app.getString(R.string.SECRET2)));

            // The menu action requests READ_CONTACTS through Dexter, answered by runDexter, and
            // then runs the check in the background until the completion toast appears and the
            // list holds rows.
            shadowOf(activity).clickMenuItem(R.id.check_address_book);
            runDexter(activity);
            waitFor(() -> app.getString(R.string.checking_contacts_completed).equals(ShadowToast.getTextOfLatestToast())
                    && list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            layout(list);
            View row = list.getChildAt(list.getChildCount() - 1); // after the shipped database's row
            assertRow(row, R.id.fio_new, "Ivan");
            // The number is shown without its plus sign.
            assertRow(row, R.id.telephone_number_new, "79219876543");
            assertRow(row, R.id.carrier_localDB_new, "МТС");
            assertRow(row, R.id.region_localDB_new, "г. Санкт-Петербург и Ленинградская область");
            // findNumber is expected to return the two numbers outside Ivan's row unchanged, and
            // the empty string for 79219876543.
            assertEquals("79161234567", CarrierUtils.findNumber("79161234567"));
            assertEquals("79031112233", CarrierUtils.findNumber("79031112233"));
            assertEquals("", CarrierUtils.findNumber("79219876543"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void refusedReadSmsClosesTheScreen() {
        // Denying after setUp's grant makes runDexter answer the READ_SMS request as denied; the
        // screen then shows no_access and finishes itself.
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS);
        ActivitySms activity = Robolectric.buildActivity(ActivitySms.class).setup().get();
        runDexter(activity);
        assertEquals(app.getString(R.string.no_access), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callLogCheckAsksMedia24ForUnmappedCodesAndStopsWhenMedia24IsOffOrTheServerFails() throws Exception {
        LookupServer server = LookupServer.start(0);
        try {
            SharedPreferences preferences = app.getSharedPreferences("PREFERENCE", 0);
            preferences.edit().putString("LOOKUP_HOST", "http://127.0.0.1:" + server.getPort()).commit();
            // A single call-log entry, the number whose carrier the check has to resolve.
            ContentValues call = new ContentValues();
            call.put(CallLog.Calls.NUMBER, "+79219876543");
            resolver.insert(CallLog.Calls.CONTENT_URI, call);
            ActivityCheckMnp activity = Robolectric.buildActivity(ActivityCheckMnp.class).setup().get();
            RecyclerView list = activity.findViewById(R.id.quickreturn_list_check_mnp);
            waitFor(() -> list.getAdapter() != null && CarrierUtils.getEncryptedPrefs(app).contains(app.getString(R.string.SECRET2)));
            // The mapping is emptied only after the start-up wait, so the check starts with no
            // code mapping and has to ask the lookup server.
            preferences.edit().putString(app.getString(R.string.CARRIER_MAPPING), "").commit();

            shadowOf(activity).clickMenuItem(R.id.check_call_log);
            runDexter(activity);
            waitFor(() -> app.getString(R.string.checking_call_log_completed).equals(ShadowToast.getTextOfLatestToast()));
            // The carrier found by the check is afterwards readable through getCarrierByNumber.
            assertEquals("МТС", CarrierUtils.getCarrierByNumber("79219876543"));

            // With ENABLED_MEDIA24 false the check ends at once with operation_aborted, so this
            // assertion runs without a waitFor.
            preferences.edit().putBoolean(app.getString(R.string.ENABLED_MEDIA24), false).commit();
            shadowOf(activity).clickMenuItem(R.id.check_call_log);
            runDexter(activity);
            assertEquals(app.getString(R.string.operation_aborted), ShadowToast.getTextOfLatestToast());

            // Lookups now go to port 1 on the loopback, where no server listens, so the check ends
            // with operation_can_not_be_completed.
            preferences.edit().putBoolean(app.getString(R.string.ENABLED_MEDIA24), true).putString("LOOKUP_HOST", "http://127.0.0.1:1").commit();
            shadowOf(activity).clickMenuItem(R.id.check_call_log);
            runDexter(activity);
            waitFor(() -> app.getString(R.string.operation_can_not_be_completed).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void storedNumbersAreListedByCarrierCalledAndDeletedAfterTheConfirm() throws Exception {
        // A stored row in the app's own MNP provider; the screen lists it before the row from the
        // shipped database.
        ContentValues values = new ContentValues();
        values.put("name", "Ivan");
        values.put("number", "79161234567");
        values.put("carrier", "Билайн");
        values.put("region", "Москва и Московская область");
        resolver.insert(CarriersContract.PathUris.MNP_URI, values);
        ActivityCheckMnp activity = Robolectric.buildActivity(ActivityCheckMnp.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.quickreturn_list_check_mnp);
        waitFor(() -> list.getAdapter() != null);
        layout(list);
        assertEquals(2, list.getChildCount()); // with the shipped database's МТС row, read first
        assertRow(list.getChildAt(0), R.id.carrier_localDB_new, "Билайн");
        assertRow(list.getChildAt(1), R.id.carrier_localDB_new, "МТС");
        // The stored 79161234567 is dialled as tel:+79161234567, with a plus sign added in front.
        list.getChildAt(0).findViewById(R.id.callButton).performClick();
        runDexter(activity);
        assertEquals("tel:+79161234567", shadowOf(activity).getNextStartedActivity().getDataString());

        // Deleting needs the confirm dialog's positive button; afterwards the list is empty, the
        // shipped row included, and getCarrierByNumber returns the empty string for the deleted
        // number.
        shadowOf(activity).clickMenuItem(R.id.action_delete_mnp);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The adapter is set again after the delete, so the test polls before counting items.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("", CarrierUtils.getCarrierByNumber("79161234567"));
    }

    /**
     * The date value is what orders the rows in inboxRowsShowTheirSendersCarriers.
     */
    private void sms(String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        resolver.insert(Uri.parse("content://sms/inbox"), values);
    }

    /**
     * The name goes under the phone-lookup filter URI for this exact number; Uri.encode keeps a
     * leading plus sign as part of the path segment.
     */
    private void contactName(String number, String name) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.PhoneLookup.DISPLAY_NAME, name);
        values.put(ContactsContract.PhoneLookup.NUMBER, number);
        resolver.insert(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), values);
    }

    /**
     * Fails with ClassCastException if the id is not a TextView, or with NullPointerException if
     * the row lacks that id.
     */
    private static void assertRow(View row, int id, String text) {
        assertEquals(text, ((TextView) row.findViewById(id)).getText().toString());
    }

    /**
     * A fixed 480 by 4000 pixel size, tall enough for every row these tests create.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
    }

    /** Runs the permission request Dexter started, if any, answering it as the device's permissions stand. */
    static void runDexter(Activity activity) {
        // Advancing the looper by 100 ms lets the activity's posted permission check run and start
        // DexterActivity if it needs one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Only peeked, so an intent of another kind stays queued for the caller, as the
        // ACTION_CALL intent does after the call button.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(DexterActivity.class.getName())) {
            // Building DexterActivity from its start intent also takes that intent off the queue.
            Activity dexter = Robolectric.buildActivity(DexterActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
            if (request != null) {
                int[] results = new int[request.requestedPermissions.length];
                // Each result comes from checkSelfPermission, so the answer mirrors what setUp and
                // the test granted or denied; e.g. a denied READ_SMS gives PERMISSION_DENIED.
                for (int i = 0; i < results.length; i++) results[i] = dexter.checkSelfPermission(request.requestedPermissions[i]);
                dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            // Idling afterwards delivers Dexter's callbacks to the screen, such as the call start
            // or the no_access toast.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Idles the main looper until the background work has made the condition true. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds, each advancing the looper 50 ms and then sleeping 50 ms of real time
        // for worker threads, about 10 seconds in all; an exception from the condition ends the
        // wait at once.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}

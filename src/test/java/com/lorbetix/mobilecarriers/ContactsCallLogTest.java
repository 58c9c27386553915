/*
 * Robolectric tests that drive ActivityAddressBook and ActivityCallLog against contacts and
 * call-log rows inserted into DeviceProvider tables. Before each test, setUp installs FakeKeyStore
 * and fresh providers. Each test then inserts its rows through the helpers and grants or denies
 * permissions. It opens the screen with open, which also answers the Dexter permission screen and
 * waits for the list to fill or the activity to finish. Assertions read the TextViews of the
 * visible list children, so any wait on a background load must come before reading.
 */
package com.lorbetix.mobilecarriers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.karumi.dexter.DexterActivity;
import com.lorbetix.mobilecarrierspro.R;
import com.mikepenz.iconics.IconicsDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContactsCallLogTest {
    /**
     * Expected carrier text: carrier and region joined by CRLF, the two fields DataLayerTest reads
     * separately from the numbers provider.
     */
    private static final String MOSCOW_MTS = "МТС\r\nМосква и Московская область";
    /**
     * Inserts through this application's resolver land in the providers that setUp registers, so
     * they must happen after setUp and before open.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in a field so tests can reach menu clicks, the support action bar and preferences of
     * the opened address book.
     */
    private ActivityAddressBook book;

    @Before
    public void setUp() {
        // Runs before any activity is built, because the screens query the providers during setup;
        // each install registers new provider instances with empty in-memory tables.
        FakeKeyStore.install();
        DeviceProvider.install();
    }

    /** Starts the screen and answers the permission request Dexter makes for it. */
    private <T extends Activity> T open(Class<T> type, boolean granted) throws Exception {
        // setup() runs create, start and resume; the screen's permission request shows up as the
        // next started activity, which is built here so Dexter actually issues the request.
        T activity = Robolectric.buildActivity(type).setup().get();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // When granted is true nothing is answered here, and the test relies on permissions
        // granted beforehand through the application shadow.
        if (!granted) {
            ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
            // The result array must be as long as the requested permissions; every entry is set to
            // DENIED.
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        // The call log uses a RecyclerView and the address book an ExpandableListView; both are
        // ViewGroups, so one child-count check serves both.
        ViewGroup list = activity.findViewById(type == ActivityCallLog.class ? R.id.recyclerViewCallLog : R.id.animatedListview_new);
        // Ends when the denial path has finished the activity or the first rows are laid out; a
        // test that expects an empty list would wait here without end.
        SearchTest.waitFor(() -> activity.isFinishing() || list.getChildCount() > 0);
        return activity;
    }

    /**
     * Inserts one name row and then one phone row per number, all under the same contact id; with
     * no numbers only the name row is written.
     */
    private void contact(long id, String first, String last, String... numbers) {
        ContentValues name = row(id, StructuredName.CONTENT_ITEM_TYPE, first + " " + last);
        name.put(StructuredName.DISPLAY_NAME, first + " " + last);
        name.put(StructuredName.GIVEN_NAME, first);
        name.put(StructuredName.FAMILY_NAME, last);
        app.getContentResolver().insert(Data.CONTENT_URI, name);
        for (String number : numbers) {
            ContentValues phone = row(id, Phone.CONTENT_ITEM_TYPE, first + " " + last);
            phone.put(Phone.NUMBER, number);
            phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
            app.getContentResolver().insert(Data.CONTENT_URI, phone);
        }
    }

    /** A data row as the contacts provider gives it: data1 is the name of a name row, the number of a phone row. */
    private static ContentValues row(long id, String mimetype, String displayName) {
        ContentValues values = new ContentValues();
        values.put(Data.CONTACT_ID, String.valueOf(id));
        values.put(Data.MIMETYPE, mimetype);
        values.put(Data.DISPLAY_NAME, displayName);
        return values;
    }

    /**
     * Every call gets a 30-second duration and country "ru"; account is compared in the call-log
     * test with the ICC ids given to the subscriptions.
     */
    private void call(String number, int type, long date, String account) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, 30);
        values.put(CallLog.Calls.COUNTRY_ISO, "ru");
        values.put(CallLog.Calls.PHONE_ACCOUNT_ID, account);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    /**
     * Throws ClassCastException if the view is not a TextView and NullPointerException if the id
     * is absent from root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Joins the contactName of each visible child with a trailing '|', for example
     * "Abramov|Petrov|Sidorova|"; an empty list gives "".
     */
    private static String names(ExpandableListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.append(text(list.getChildAt(i), R.id.contactName)).append('|');
        }
        return names.toString();
    }

    /**
     * Ivan has two numbers, which the tap test expands. All four permissions are granted first, so
     * open is called with granted true.
     */
    private ExpandableListView openBookOfThree() throws Exception {
        contact(1, "Ivan", "Petrov", "+7 903 123-45-67", "8 916 123-45-67");
        contact(2, "Anna", "Sidorova", "+79219876543");
        contact(3, "Boris", "Abramov", "+79991234455");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.CALL_PHONE);
        book = open(ActivityAddressBook.class, true);
        return book.findViewById(R.id.animatedListview_new);
    }

    @Test
    public void contactsAreListedInTheOrderTheSettingsDialogSets() throws Exception {
        // The default order follows the family name, and the second row's extra line shows the
        // full name.
        ExpandableListView list = openBookOfThree();
        assertEquals("Abramov|Petrov|Sidorova|", names(list));
        assertEquals("Ivan Petrov", text(list.getChildAt(1), R.id.textViewAdditionalInfo));

        shadowOf(book).clickMenuItem(R.id.action_settings);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Choosing the second option of the settings dialog switches to given-name order and
        // stores 1 under ab_sort_order.
        dialog.setSelectedIndex(1);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The list reloads in the background, so the assertion waits for the first name to change.
        SearchTest.waitFor(() -> names(list).startsWith("Anna"));
        assertEquals("Anna|Boris|Ivan|", names(list));
        assertEquals(1, book.preferences.getInt("ab_sort_order", 0));
    }

    @Test
    public void searchListsTheContactsWhoseNameMatches() throws Exception {
        ExpandableListView list = openBookOfThree();
        shadowOf(book).clickMenuItem(R.id.action_search);
        ((TextView) book.getSupportActionBar().getCustomView().findViewById(R.id.edtSearch)).setText("ann");
        SearchTest.waitFor(() -> list.getChildCount() != 3);
        assertEquals("Sidorova|", names(list));
        // A second click on the search item ends the search, and the three contacts return.
        shadowOf(book).clickMenuItem(R.id.action_search);
        SearchTest.waitFor(() -> list.getChildCount() == 3);
        assertEquals("Abramov|Petrov|Sidorova|", names(list));
    }

    @Test
    public void tapShowsTheNumbersWithCarriersAndTheirButtonsWork() throws Exception {
        ExpandableListView list = openBookOfThree();
        // Position 1 is Petrov, the only contact with two numbers.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertFalse(list.isGroupExpanded(1)); // the tap returns before the numbers are looked up
        // Three groups plus Petrov's two number rows make five children.
        SearchTest.waitFor(() -> list.getChildCount() == 5);
        // Children 2 and 3 are the two numbers in the order they were inserted for contact 1.
        View ported = list.getChildAt(2);
        View kept = list.getChildAt(3);
        assertEquals("+7 903 123-45-67", text(ported, R.id.ab_number));
        assertEquals("Mobile", text(ported, R.id.ab_number_type));
        assertEquals(MOSCOW_MTS, text(ported, R.id.ab_carrier));
        // Only the first number gets the Iconics spy icon, although both numbers show the same
        // carrier text.
        assertTrue(((ImageView) ported.findViewById(R.id.ab_spy)).getDrawable() instanceof IconicsDrawable);
        assertEquals("8 916 123-45-67", text(kept, R.id.ab_number));
        assertEquals(MOSCOW_MTS, text(kept, R.id.ab_carrier));
        assertFalse(((ImageView) kept.findViewById(R.id.ab_spy)).getDrawable() instanceof IconicsDrawable);

        // The call button starts ACTION_CALL with the number exactly as stored, spaces included.
        kept.findViewById(R.id.ab_call).performClick();
        SearchTest.waitFor(() -> shadowOf(book).peekNextStartedActivity() != null);
        Intent dial = shadowOf(book).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:8 916 123-45-67", dial.getData().toString());
        kept.findViewById(R.id.ab_menu).performClick();
        assertEquals(app.getString(R.string.add_to_black_list),
                ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getTitle().toString());

        // A second tap on the same group collapses it, and the count returns to three.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        SearchTest.waitFor(() -> list.getChildCount() == 3);
        assertFalse(list.isGroupExpanded(1));
    }

    /** The contacts provider, whose cursor its loader releases while the second row is being read. */
    public static class ReleasedMidRowProvider extends DeviceProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return new CursorWrapper(super.query(uri, projection, selection, selectionArgs, sortOrder)) {
                @Override
                public long getLong(int column) {
                    // At the second row the cursor is closed before the column is read, so
                    // everything after the first row is read from a closed cursor.
                    if (getPosition() == 1) close();
                    return super.getLong(column);
                }
            };
        }
    }

    @Test
    public void aCursorReleasedInTheMiddleOfARowListsTheContactsReadBefore() throws Exception {
        // Replaces the contacts provider that setUp installed with a new, empty instance; the
        // contacts below are inserted into it.
        Robolectric.setupContentProvider(ReleasedMidRowProvider.class, ContactsContract.AUTHORITY);
        contact(1, "Ivan", "Petrov", "+79031234567");
        contact(2, "Anna", "Sidorova", "+79219876543");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        book = open(ActivityAddressBook.class, true);
        // Only the single contact read before the cursor was closed is listed.
        assertEquals(1, ((ExpandableListView) book.findViewById(R.id.animatedListview_new)).getChildCount());
    }

    @Test
    public void refusedContactsPermissionClosesTheAddressBook() throws Exception {
        // The screen is opened with granted false, so open answers Dexter with DENIED; the screen
        // then shows the no_access toast and finishes.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        book = open(ActivityAddressBook.class, false);
        assertEquals(app.getString(R.string.no_access), ShadowToast.getTextOfLatestToast());
        assertTrue(book.isFinishing());
    }

    @Test
    public void callsAreGroupedByNumberAndSimWithTheirCarrier() throws Exception {
        // Two SIMs in slots 0 and 1; their ICC ids are the account ids passed to call below.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(Arrays.asList(
                SubscriptionInfoBuilder.newBuilder().setId(1).setIccId("8970199").setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setIccId("8970288").setSimSlotIndex(1).buildSubscriptionInfo()));
        contact(1, "Ivan", "Petrov", "+7 916 123-45-67");
        // Dates are taken from Robolectric's clock so that they lie just before the time the
        // screen sees.
        long now = ShadowSystem.currentTimeMillis();
        // Four calls, alternating incoming and outgoing, at now down to now-3 on the first SIM;
        // together they form one row with count 4.
        for (int i = 0; i < 4; i++) {
            call("+79161234567", i % 2 == 0 ? CallLog.Calls.INCOMING_TYPE : CallLog.Calls.OUTGOING_TYPE, now - i, "8970199");
        }
        // The same number on the second SIM forms its own row, with one call and an empty count.
        call("+79161234567", CallLog.Calls.INCOMING_TYPE, now - 4, "8970288");
        // A missed call from a number with no contact is the third row and shows the raw number.
        call("+79031112233", CallLog.Calls.MISSED_TYPE, now - 5, "8970199");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        ActivityCallLog log = open(ActivityCallLog.class, true);
        RecyclerView list = log.findViewById(R.id.recyclerViewCallLog);
        // The carriers are looked up in the background and filled in when each lookup returns.
        SearchTest.waitFor(() -> text(list.getChildAt(0), R.id.contactName).equals("Ivan Petrov") && list.getChildCount() == 3
                && !text(list.getChildAt(0), R.id.carrier).isEmpty() && !text(list.getChildAt(2), R.id.carrier).isEmpty());
        assertEquals(3, list.getAdapter().getItemCount());

        View row = list.getChildAt(0);
        assertEquals("Ivan Petrov", text(row, R.id.contactName));
        assertEquals("Mobile", text(row, R.id.numberType));
        // Requires a two-digit hour and minute followed by ", " and nothing after it; the message
        // shows the actual text.
        assertTrue(text(row, R.id.dateTime), text(row, R.id.dateTime).matches("\\d\\d:\\d\\d, "));
        assertEquals(" (4)", text(row, R.id.calls_count));
        assertEquals(MOSCOW_MTS, text(row, R.id.carrier));
        assertTrue(((ImageView) row.findViewById(R.id.type_call_new3)).getDrawable() instanceof IconicsDrawable);
        // The SIM indicator is visible on the first row.
        assertEquals(View.VISIBLE, row.findViewById(R.id.call_log_sim).getVisibility());
        assertEquals("", text(list.getChildAt(1), R.id.calls_count));

        View missed = list.getChildAt(2);
        assertEquals("+79031112233", text(missed, R.id.contactName));
        // The missed call's name is drawn in holo red.
        assertEquals(ContextCompat.getColor(app, android.R.color.holo_red_light),
                ((TextView) missed.findViewById(R.id.contactName)).getCurrentTextColor());
        assertEquals("Билайн\r\nМосква и Московская область", text(missed, R.id.carrier));

        row.findViewById(R.id.callButton).performClick();
        SearchTest.waitFor(() -> shadowOf(log).peekNextStartedActivity() != null);
        // The dialled number is the one in the log, not the contact's formatted number.
        assertEquals("tel:+79161234567", shadowOf(log).getNextStartedActivity().getData().toString());
    }

    @Test
    public void refusedCallLogPermissionsCloseTheScreen() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        ActivityCallLog log = open(ActivityCallLog.class, false);
        assertEquals(app.getString(R.string.no_access), ShadowToast.getTextOfLatestToast());
        assertTrue(log.isFinishing());
    }
}

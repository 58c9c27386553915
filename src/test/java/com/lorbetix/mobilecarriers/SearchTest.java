/*
 * Robolectric tests of the number search screen and of the call log's per-number menu. Before each
 * test the in-memory key store is installed, a LookupServer stub starts on a free port, and
 * LOOKUP_HOST in "PREFERENCE" points to it; after each test the stub stops. search builds the
 * screen and waits for its initialized flag. type puts a number in the field and waits for the
 * toast that ends the online check. waitFor pumps the main looper while background threads work,
 * and rows counts provider rows matching a where clause.
 */
package com.lorbetix.mobilecarriers;

import static com.lorbetix.mobilecarriers.CarriersContract.PathUris.CHECK_URI;
import static com.lorbetix.mobilecarriers.CarriersContract.PathUris.MNP_URI;
import static com.lorbetix.mobilecarriers.CarriersContract.PathUris.UNMIGRATED_NUMBERS_URI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.karumi.dexter.DexterActivity;
import com.lorbetix.mobilecarrierspro.R;
import com.mikepenz.iconics.IconicsDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.LookupServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LookupServer server;

    @Before
    public void setUp() throws Exception {
        FakeKeyStore.install();
        // Port 0 lets the stub pick a free port, so the host below must use getPort.
        server = LookupServer.start(0);
        app.getSharedPreferences("PREFERENCE", 0).edit()
                .putString("LOOKUP_HOST", "http://127.0.0.1:" + server.getPort()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper until the work of the background threads has come back (at most 10 s). */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // The condition is checked before the first wait, so a condition that is already true
        // costs nothing. Otherwise each round sleeps 50 ms of real time for background threads and
        // advances the looper's clock 50 ms so posted and delayed main-thread tasks run. After 200
        // rounds (10 s) it gives up without failing, leaving the caller's asserts to fail.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private ActivitySearch search(Intent intent) throws Exception {
        ActivitySearch activity = Robolectric.buildActivity(ActivitySearch.class, intent).setup().get();
        // The screen finishes setting up on other threads, so tests must not touch its fields
        // until initialized is true.
        waitFor(() -> activity.initialized);
        return activity;
    }

    /** Types the number in place of the field's text (null: none) and waits for the toast ending the online check. */
    private void type(ActivitySearch activity, String number) throws Exception {
        // With a number, only a toast shown after this point counts. With null the baseline is 0,
        // so a toast the check started by the NUMBER extra has already shown also counts.
        int toasts = number == null ? 0 : ShadowToast.shownToastCount();
        if (number != null) {
            // Clearing and appending makes the field see the change even when the same number is
            // typed again, so a new check starts.
            activity.numberInput.getText().clear();
            activity.numberInput.append(number);
        }
        List<String> ends = Arrays.asList(app.getString(R.string.mnp_validation_failed),
                app.getString(R.string.mnp_validation_succesfull, "^_^"));
        waitFor(() -> ShadowToast.shownToastCount() > toasts && ends.contains(ShadowToast.getTextOfLatestToast()));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int rows(Uri uri, String where, String... args) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, where, args, null)) {
            // Each rows call counts the matching rows of one provider URI, e.g. rows(MNP_URI,
            // "number = ?", "79219876543") is 1 once that number is stored.
            return cursor.getCount();
        }
    }

    @Test
    public void networkCountryIsTheDefaultAndATypedPrefixListsItsRanges() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Network country "ru" must make +7 the selected country, with a flag, and prefill the
        // field with "+7".
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("ru");
        ActivitySearch activity = search(new Intent(app, ActivitySearch.class));
        CarrierUtils.CountryInfo country = (CarrierUtils.CountryInfo) activity.countrySpinner.getSelectedItem();
        assertEquals("+7", country.getDialCode());
        assertNotEquals(0, country.getFlagResId());
        assertEquals("+7", activity.numberInput.getText().toString());

        // Appending 903 reformats the field as "+7 903" and lists the one matching range with its
        // carrier and region.
        activity.numberInput.append("903");
        waitFor(() -> activity.resultList.getChildCount() > 0);
        assertEquals("+7 903", activity.numberInput.getText().toString());
        assertEquals(1, activity.resultList.getAdapter().getItemCount());
        View row = activity.resultList.getChildAt(0);
        assertEquals("79030000000 - 79039999999", text(row, R.id.range));
        assertEquals("Билайн", text(row, R.id.carrier));
        assertEquals("Москва и Московская область", text(row, R.id.region));
    }

    @Test
    public void validNumberWithoutRangeShowsItsInfoAndTheContact() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        DeviceProvider.install();
        ContentValues contact = new ContentValues();
        // A contact with id 5 is found by phone lookup for the number, and a note row and a 4x4
        // PNG photo are attached to that id.
        contact.put(PhoneLookup._ID, 5);
        contact.put(PhoneLookup.DISPLAY_NAME, "John Smith");
        app.getContentResolver().insert(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode("+447400123456")), contact);
        ContentValues data = new ContentValues();
        data.put(ContactsContract.Data.CONTACT_ID, 5);
        data.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, data);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues photo = new ContentValues();
        photo.put(ContactsContract.Contacts.Photo.PHOTO, png.toByteArray());
        app.getContentResolver().insert(Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 5),
                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY), photo);

        // The extra has no plus sign. The number is valid but has no Russian range, so the range
        // list is hidden and the info shows country and carrier.
        ActivitySearch activity = search(new Intent(app, ActivitySearch.class).putExtra("NUMBER", "447400123456"));
        assertEquals(View.GONE, activity.resultList.getVisibility());
        assertEquals("United Kingdom\r\nThree", shown(activity, R.id.message_info));
        assertEquals("John Smith", shown(activity, R.id.cardview_name));
        assertTrue(((ImageView) activity.findViewById(R.id.image_photo)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void portedNumberFoundOnlineIsStoredAndAKeptOneIsNoted() throws Exception {
        ActivitySearch activity = search(new Intent(app, ActivitySearch.class).putExtra("NUMBER", "79219876543"));
        // The check started by the NUMBER extra is awaited without typing anything.
        type(activity, null);
        // The search screen joins carrier and region with "\n", unlike the "\r\n" the call cards
        // use.
        assertEquals("МТС\nг. Санкт-Петербург и Ленинградская область", shown(activity, R.id.message_info));
        assertTrue(((ImageView) activity.findViewById(R.id.mnp_bdpn)).getDrawable() instanceof IconicsDrawable);
        assertEquals(1, rows(MNP_URI, "number = ?", "79219876543"));
        // The ported answer is stored once in the carrier table, sets the icon drawable and shows
        // the data_in_bdpn toast.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.data_in_bdpn)));

        // A number the stub reports as not ported keeps its carrier. It is noted in the unmigrated
        // table and not in the carrier table.
        type(activity, "79161234567");
        assertEquals("МТС\nМосква и Московская область", shown(activity, R.id.message_info));
        assertEquals(1, rows(UNMIGRATED_NUMBERS_URI, "number = ?", "79161234567"));
        assertEquals(0, rows(MNP_URI, "number = ?", "79161234567"));
    }

    @Test
    public void refusedOrDisabledCheckChangesNothing() throws Exception {
        ActivitySearch activity = search(new Intent(app, ActivitySearch.class));
        SharedPreferences prefs = app.getSharedPreferences("PREFERENCE", 0);
        // A wrong UID makes the stub refuse the check.
        prefs.edit().putString(app.getString(R.string.UID), "wrong").commit();
        for (int i = 0; i < 2; i++) {
            type(activity, "79219876543");
            assertEquals(app.getString(R.string.mnp_validation_failed), ShadowToast.getTextOfLatestToast());
            // On failure the range-based answer (МегаФон) stays and neither table gets a row.
            assertEquals("МегаФон\nг. Санкт-Петербург и Ленинградская область", shown(activity, R.id.message_info));
            assertEquals(0, rows(MNP_URI, "number = ?", "79219876543"));
            assertEquals(0, rows(UNMIGRATED_NUMBERS_URI, "number = ?", "79219876543"));
            // the right uid, but the online check switched off
            prefs.edit().putString(app.getString(R.string.UID), "stubuid01")
                    .putBoolean(app.getString(R.string.ENABLED_MEDIA24), false).commit();
        }
    }

    @Test
    public void pasteDialAndDeleteWorkOnTheField() throws Exception {
        ActivitySearch activity = search(new Intent(app, ActivitySearch.class));
        activity.numberInput.getText().clear();
        // The field is left holding just "7" before pasting.
        activity.numberInput.append("7");
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("n", "(903) 12"));
        activity.numberInput.onTextContextMenuItem(android.R.id.paste);
        shadowOf(Looper.getMainLooper()).idle();
        // The pasted "(903) 12" loses its brackets and is reformatted after the +7 already in the
        // field.
        assertEquals("+7 903 12", activity.numberInput.getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_call);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the field text as shown, spaces included.
        assertEquals("tel:+7 903 12", dial.getData().toString());
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        // Delete resets the field to the country code.
        assertEquals("+7", activity.numberInput.getText().toString());
    }

    @Test
    public void numberMenuAddsAndRemovesANumberFromTheLists() throws Exception {
        DeviceProvider.install();
        ContentValues call = new ContentValues();
        // One incoming call from the number the menu acts on, plus a contact phone number, so the
        // call log has data to list.
        call.put(CallLog.Calls.NUMBER, "+79161234567");
        call.put(CallLog.Calls.DATE, System.currentTimeMillis());
        call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+79031112233");
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE);
        ActivityCallLog log = Robolectric.buildActivity(ActivityCallLog.class).setup().get();
        // The call log starts the Dexter permission activity. Building it lets the request finish,
        // since the permissions were granted above.
        Robolectric.buildActivity(DexterActivity.class, shadowOf(log).getNextStartedActivity()).setup();
        RecyclerView list = log.findViewById(R.id.recyclerViewCallLog);
        waitFor(() -> list.getChildCount() > 0);
        View menuButton = list.getChildAt(0).findViewById(R.id.menuButton);

        // Entries in CHECK_URI hold "number\nname" in the date column and the list's name in
        // description. Menu item 0 acts on the black list and item 1 on the white list.
        String[] lists = {app.getString(R.string.BLACKLISTNUMBERS), app.getString(R.string.WHITELISTNUMBERS)};
        String[] add = {app.getString(R.string.add_to_black_list), app.getString(R.string.add_to_white_list)};
        String[] delete = {app.getString(R.string.delete_from_blacklist), app.getString(R.string.delete_from_whitelist)};
        for (int i = 0; i < 2; i++) {
            // A listed number that starts with this one is neither taken for it nor removed with it.
            ContentValues longer = new ContentValues();
            longer.put("date", "+791612345678\nOther");
            longer.put("description", lists[i]);
            app.getContentResolver().insert(CHECK_URI, longer);
            // Adding opens a name dialog. The entry is saved with the name typed there.
            choose(menuButton, i, add[i]);
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            dialog.getInputEditText().setText("Boss");
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            assertEquals(1, rows(CHECK_URI, "description = ? and date = ?", lists[i], "+79161234567\nBoss"));
            choose(menuButton, i, delete[i]);
            assertEquals(0, rows(CHECK_URI, "description = ? and date = ?", lists[i], "+79161234567\nBoss"));
            // Removal matches the whole number, so the longer "+791612345678" entry survives.
            assertEquals(1, rows(CHECK_URI, "description = ? and date = ?", lists[i], "+791612345678\nOther"));
        }
        // Copy (item 2) puts the number on the clipboard with its plus. Checking (item 3) opens
        // the search screen with the number without its plus.
        choose(menuButton, 2, app.getString(R.string.copy));
        assertEquals("+79161234567", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        choose(menuButton, 3, app.getString(R.string.mnp_checking));
        Intent check = shadowOf(log).getNextStartedActivity();
        assertEquals(ActivitySearch.class.getName(), check.getComponent().getClassName());
        assertEquals("79161234567", check.getStringExtra("NUMBER"));
    }

    private static void choose(View menuButton, int index, String title) {
        menuButton.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Checking the title first makes the test fail on a reordered menu instead of clicking the
        // wrong item. The listener is then called directly with that item.
        assertEquals(title, menu.getMenu().getItem(index).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(index));
    }

}

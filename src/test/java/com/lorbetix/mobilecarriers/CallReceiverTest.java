/*
 * Sends phone-state broadcasts and ordered outgoing-call broadcasts through the app under
 * Robolectric, so ReceiverHandleCall and CallBlockUtils react to them as on a device. The tests
 * then read the overlay cards from the shadow window manager, the block log behind BLOCK_URI and
 * the posted notifications. setUp turns blocking on in the "PREFERENCE" file before each test, and
 * tearDown sends IDLE, which always dismisses a card, so no card carries over into the next test.
 * List and contact rows are seeded through the content resolver with the same shapes the app
 * reads.
 */
package com.lorbetix.mobilecarriers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorbetix.mobilecarrierspro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubserver.LookupServer;

@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences the receiver reads, so the settings written here reach it.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        DeviceProvider.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.CALL_PHONE, Manifest.permission.PROCESS_OUTGOING_CALLS);
        // Blocking is on for every test; theBlockModesDecideWhichCallsAreBlocked turns it off at
        // the end to show that it then blocks nothing.
        app.getSharedPreferences("PREFERENCE", 0).edit().putBoolean("black_list_enabled", true).commit();
    }

    @After
    public void tearDown() {
        // IDLE dismisses whatever card is still shown, whichever direction the call had.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    private void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        // The number extra is left out when null, which is how a hidden caller arrives.
        if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so draining it runs the receiver before the
        // test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Places an outgoing call; returns the number the call goes on with (null: held back). */
    private String call(String number) {
        // A one-element array, so the anonymous final receiver can hand its reading back.
        final String[] result = new String[1];
        // An ordered broadcast that starts with the number as result data; the final receiver runs
        // last and sees any change the app made, such as setResultData(null) holding the call
        // back.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        result[0] = getResultData();
                    }
                }, null, Activity.RESULT_OK, number, null);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    private List<View> cards() {
        // Every view the app added to the window manager counts as a card.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private String cardText() {
        // Fails unless exactly one card is shown, then returns the text of its message field.
        List<View> cards = cards();
        assertEquals(1, cards.size());
        return ((TextView) cards.get(0).findViewById(R.id.message_info)).getText().toString();
    }

    private Cursor blockLog() {
        // Reads the number and contact name of each row in the block log.
        return app.getContentResolver().query(CarriersContract.PathUris.BLOCK_URI, new String[]{"number", "contact_name"},
                null, null, null);
    }

    private Notification notification() {
        // Fails unless exactly one notification was posted.
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void aBlackListedNumberIsEndedLoggedAndNotifiedAndGetsNoCard() {
        // Listed as black, so shouldBlockCall returns true and the receiver skips the card
        // entirely.
        list("+79031234567\nBob", R.string.BLACKLISTNUMBERS);

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+79031234567");

        try (Cursor log = blockLog()) {
            assertTrue(log.moveToFirst());
            assertEquals("+79031234567", log.getString(0));
        }
        Notification n = notification();
        assertEquals(app.getString(R.string.blocked, "+79031234567"), n.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification opens ActivityBlocker.
        assertEquals(ActivityBlocker.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(cards().isEmpty());
    }

    @Test
    public void aHiddenNumberIsBlockedWithBlockPrivateCalls() {
        prefs.edit().putBoolean("block_private_calls", true).commit();
        // A null number means the intent has no number extra; with block_private_calls on, the
        // call is still blocked.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
        try (Cursor log = blockLog()) {
            assertTrue(log.moveToFirst());
            // The log stores the private-number text in place of a number, and the unknown-name
            // text as the name.
            assertEquals(app.getString(R.string.private_number), log.getString(0));
            assertEquals(app.getString(R.string.neizvestno), log.getString(1));
        }
        notification();
    }

    @Test
    public void aNumberNotListedShowsTheCardWithItsCarrierUntilTheCallIsAnswered() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+79161234567");
        // The card text is the carrier and the region joined by \r\n.
        assertEquals("МТС\r\nМосква и Московская область", cardText());
        // OFFHOOK after RINGING dismisses the card, because the saved state is not the outgoing
        // action.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertTrue(cards().isEmpty());
    }

    @Test
    public void aCardWhoseWindowWasRefusedDoesNotHoldBackTheNextCard() {
        final WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // A context whose WindowManager proxy throws BadTokenException from addView and forwards
        // every other call to the real window manager.
        Context refusing = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                if (!Context.WINDOW_SERVICE.equals(name)) return super.getSystemService(name);
                return Proxy.newProxyInstance(WindowManager.class.getClassLoader(), new Class<?>[]{WindowManager.class},
                        (proxy, method, args) -> {
                            if (method.getName().equals("addView")) throw new WindowManager.BadTokenException("no overlay permission");
                            return method.invoke(windows, args);
                        });
            }
        };
        StickyCardOverlay.getInstance().show(refusing, prefs, "МТС\r\nМосква и Московская область", true, "+79161234567", false, false);
        // The refused window leaves no card behind.
        assertTrue(cards().isEmpty());
        // The next ringing call must still show a card, so the failed show must not leave the
        // overlay thinking a card is up.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+79161234567");
        assertEquals("МТС\r\nМосква и Московская область", cardText());
    }

    @Test
    public void anOutgoingCallWithAskWaitsForYesAndNoClosesTheCard() {
        prefs.edit().putBoolean("ask", true).commit();
        // With ask on and data found for the number, the receiver sets the result data to null, so
        // the call is held back and the card shows its Yes/No buttons.
        assertNull(call("+79161234567"));
        View card = cards().get(0);
        assertEquals(View.VISIBLE, card.findViewById(R.id.layout_buttons).getVisibility());
        card.findViewById(R.id.button_yes).performClick();
        // Yes starts ACTION_CALL for the same number.
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, again.getAction());
        assertEquals("tel:+79161234567", again.getDataString());
        // The number comes back unchanged, so the receiver took the branch for an active call with
        // proof_call set, and that branch clears proof_call again.
        assertEquals("+79161234567", call("+79161234567"));
        assertFalse(prefs.getBoolean("proof_call", true));

        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // After IDLE, the same number is held again and gets a new card; No then closes it and
        // leaves proof_call false.
        assertNull(call("+79161234567"));
        cards().get(0).findViewById(R.id.button_no).performClick();
        assertTrue(cards().isEmpty());
        assertFalse(prefs.getBoolean("proof_call", true));
    }

    @Test
    public void withCheckMnpAutoTheCardShowsThePortedNumbersNewCarrier() throws Exception {
        FakeKeyStore.install();
        // Port 0 lets the system pick any free port for the stub server.
        LookupServer server = LookupServer.start(0);
        try {
            OtherVersionsTest.lookupAt(server);
            prefs.edit().putBoolean("check_mnp_auto", true).commit();
            phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+79219876543");
            assertTrue(cardText().startsWith("МегаФон"));
            // The card first shows the carrier of the number's range, then polls up to 200 times
            // 50 ms, about 10 seconds, draining the looper until the text changes.
            for (int i = 0; i < 200 && cardText().startsWith("МегаФон"); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("МТС\r\nСанкт-Петербург и Ленинградская область", cardText());
            // The new carrier is stored under the number without its plus sign.
            try (Cursor mnp = app.getContentResolver().query(CarriersContract.PathUris.MNP_URI, new String[]{"carrier"},
                    "[number] = (?)", new String[]{"79219876543"}, null)) {
                assertTrue(mnp.moveToFirst());
                assertEquals("МТС", mnp.getString(0));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void theBlockModesDecideWhichCallsAreBlocked() {
        list("+79031234567\nB", R.string.BLACKLISTNUMBERS);
        list("+79261234567\nW", R.string.WHITELISTNUMBERS);
        // The black-listed number is also a contact, written in another format (8 903 ...), which
        // shows how black list and contacts weigh against each other.
        contact("8 903 123-45-67", "B", 1);
        contact("+79991234455", "C", 2);
        // The five numbers per mode are, in order: the black-listed contact, the white-listed
        // number, an unlisted non-contact, a plain contact and a hidden caller.
        String[] blackContact_white_other_contact_hidden = {"8 903 123-45-67", "+79261234567", "+79161234567", "+79991234455", null};
        // Six modes, so the result holds six groups of five marks, each group followed by a space.
        int[] modes = {R.string.block_black_list, R.string.allow_only_white_list, R.string.allow_white_list_and_contacts,
                R.string.allow_only_contacts, R.string.block_all_calls, R.string.block_black_list_but_allow_white_list_and_contacts};
        StringBuilder blocked = new StringBuilder();
        for (int mode : modes) {
            prefs.edit().putString("b_mode", app.getString(mode)).commit();
            for (String number : blackContact_white_other_contact_hidden) {
                // Each call adds B for a blocked number or - for one let through.
                blocked.append(CallBlockUtils.shouldBlockCall(number, app, prefs) ? 'B' : '-');
            }
            blocked.append(' ');
        }
        // The last two marks: a hidden caller with block_private_calls on is blocked, and with
        // blocking turned off even the black-listed number passes.
        prefs.edit().putString("b_mode", app.getString(R.string.block_black_list)).putBoolean("block_private_calls", true).commit();
        blocked.append(CallBlockUtils.shouldBlockCall(null, app, prefs) ? 'B' : '-');
        app.getSharedPreferences("PREFERENCE", 0).edit().putBoolean("black_list_enabled", false).commit();
        blocked.append(CallBlockUtils.shouldBlockCall("+79031234567", app, prefs) ? 'B' : '-');
        // E.g. "--B--" for allow_white_list_and_contacts blocks only the unlisted non-contact, so
        // a contact passes even when it is black-listed, while "BBBBB" blocks every number, hidden
        // callers included.
        assertEquals("B---- B-BB- --B-- -BB-- BBBBB B-B-- B-", blocked.toString());
    }

    @Test
    public void withAddInfoTheCardShowsTheContactsFields() {
        contact("+79161234567", "Ann", 7);
        ContentValues org = new ContentValues();
        // The CONTACT_ID of 7 ties this organization row to Ann's contact inserted above.
        org.put(ContactsContract.Data.CONTACT_ID, "7");
        org.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
        org.put(ContactsContract.CommonDataKinds.Organization.COMPANY, "Acme");
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, org);
        // Only name and organization are chosen, so fields left out, such as the note, stay hidden
        // on the card.
        prefs.edit().putBoolean("add_info", true).putStringSet("fields",
                new HashSet<>(Arrays.asList(app.getString(R.string.FIO), app.getString(R.string.organization)))).commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+79161234567");
        View card = cards().get(0);
        assertEquals("Ann", ((TextView) card.findViewById(R.id.cardview_name)).getText().toString());
        assertEquals("Acme", ((TextView) card.findViewById(R.id.cardview_organization)).getText().toString());
        assertEquals(View.GONE, card.findViewById(R.id.cardview_note).getVisibility());
    }

    /**
     * Stores the row under the PhoneLookup filter URI of that number, so looking up that number
     * finds this id, name and mobile type.
     */
    private void contact(String number, String name, long id) {
        ContentValues row = new ContentValues();
        row.put(ContactsContract.PhoneLookup._ID, id);
        row.put(ContactsContract.PhoneLookup.DISPLAY_NAME, name);
        row.put(ContactsContract.PhoneLookup.NUMBER, number);
        row.put(ContactsContract.PhoneLookup.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        app.getContentResolver().insert(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), row);
    }

    /**
     * Writes the same row shape as the blocker tests, number and name in "date" and the list's
     * text in "description".
     */
    private void list(String numberAndName, int list) {
        ContentValues row = new ContentValues();
        row.put("date", numberAndName);
        row.put("description", app.getString(list));
        app.getContentResolver().insert(CarriersContract.PathUris.CHECK_URI, row);
    }
}

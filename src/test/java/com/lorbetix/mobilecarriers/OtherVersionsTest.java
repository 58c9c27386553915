/*
 * Robolectric tests that start the app's screens, services and overlay card the way the system
 * would, then check their views, the intents they start, preferences and provider rows. setUp
 * installs the in-memory key store and a device provider and grants SMS and phone-state
 * permissions before each test. Tests that need online lookups start a LookupServer stub and stop
 * it in finally. lookupAt points the app at the stub with its credentials. cards picks caller
 * cards out of the window manager's views. layout forces a list to build its rows so getChildAt
 * returns them.
 */
package com.lorbetix.mobilecarriers;

import static com.lorbetix.mobilecarriers.SmsAndBulkCheckTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.hivex.client.Hivex;
import com.hivex.client.HivexClient;
import com.lorbetix.mobilecarrierspro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import stubserver.LookupServer;

/** Issue 13: the other versions' classes of the program package, each started as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Stored with its plus sign. The carrier table keys it without the plus, which is why
     * substring(1) appears below.
     */
    private static final String PORTED = "+79219876543";
    private static final String SPB = "г. Санкт-Петербург и Ленинградская область";

    @Before
    public void setUp() {
        FakeKeyStore.install();
        DeviceProvider.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void smsScreenListsTheCountChosenWithCarriersSpyAndCall() throws Exception {
        // Thirty-one messages, one more than the 30 rows the screen is asserted to show first.
        // Dates 1000 + i make later messages newer.
        for (int i = 0; i < 31; i++) {
            ContentValues sms = new ContentValues();
            // Even i comes from PORTED, odd i from a Moscow Beeline number, and i = 30 from a text
            // sender. The assertions expect the newest message first with the text sender left
            // out: row 0 is i = 29 (Beeline) and row 1 is i = 28 (PORTED).
            sms.put("address", i == 30 ? "INFO" : i % 2 == 0 ? PORTED : "+79031112233");
            sms.put("body", "text");
            sms.put("date", 1000 + i);
            resolver.insert(Uri.parse("content://sms/inbox"), sms);
        }
        // A stored carrier record says PORTED now belongs to МТС in SPB. Without it the list would
        // show the range carrier and no ported mark.
        ContentValues mnp = new ContentValues();
        mnp.put("number", PORTED.substring(1));
        mnp.put("carrier", "МТС");
        mnp.put("region", SPB);
        resolver.insert(CarriersDescriptor.def.CONTENT_URI_MNP, mnp);
        Activity activity = Robolectric.buildActivity(ActivitySmsNew.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.quickreturn_list_sms);
        // The adapter is set once the background SMS load finishes, so the count can only be read
        // after this.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(30, list.getAdapter().getItemCount());
        // Without a measured and laid-out RecyclerView no child views exist, and getChildAt(0)
        // would be null.
        layout(list);
        // Rows get no click listener while CALL_PHONE is not granted.
        assertFalse(list.getChildAt(0).hasOnClickListeners());

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Choosing 25 reloads the list and saves the choice as COUNT_SMS_LOG in the default
        // preferences. That is why the adapter is awaited again.
        shadowOf(activity).clickMenuItem(R.id.count_25);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(25, list.getAdapter().getItemCount());
        assertEquals(25, PreferenceManager.getDefaultSharedPreferences(app).getInt("COUNT_SMS_LOG", 0));
        layout(list);
        assertEquals("Билайн\r\nМосква и Московская область", text(list.getChildAt(0), R.id.tv_info_sms_log));
        // The fake-number mark stays hidden on an unported number and shows only on the ported row
        // below.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.ab_fake_view).getVisibility());
        View ported = list.getChildAt(1);
        assertEquals("МТС\r\n" + SPB, text(ported, R.id.tv_info_sms_log));
        assertEquals(View.VISIBLE, ported.findViewById(R.id.ab_fake_view).getVisibility());

        ported.performClick();
        // Idling lets the row's click post the snackbar before its action button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.snackbar_action).performClick();
        assertCall(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void smsScreenClosesWhenReadingSmsIsRefused() {
        // With READ_SMS denied the screen asks for it. The test then answers the request as
        // refused and confirms the dialog that follows, which must close the activity.
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS);
        Activity activity = Robolectric.buildActivity(ActivitySmsNew.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_SMS, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cardServiceShowsTheCardItsButtonsAndMarksAPortedNumber() throws Exception {
        // Port 0 lets the stub take any free port. lookupAt reads the real port back through
        // getPort.
        LookupServer server = LookupServer.start(0);
        try {
            lookupAt(server);
            // Turns on the automatic carrier check in the default preferences. The waitFor below
            // depends on the check running.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("check_mnp_auto", true).commit();
            // The card starts from the INFO text (МегаФон). The expected text later has no "г. "
            // prefix, which shows it came from the lookup and not from this extra.
            Intent intent = new Intent(app, MyServiceCardView.class).putExtra("INFO", "МегаФон\r\n" + SPB)
                    .putExtra("CALL", true).putExtra("NUMBER", PORTED).putExtra("SHOW_BUTTONS", true);
            // startCommand passes flags 0 and start id 1, as the system would after create.
            ServiceController<MyServiceCardView> controller = Robolectric.buildService(MyServiceCardView.class, intent).create().startCommand(0, 1);
            View card = cards().get(0);
            assertEquals(View.VISIBLE, card.findViewById(R.id.layout_buttons).getVisibility());

            waitFor(() -> text(card, R.id.message_info).equals("МТС\r\nСанкт-Петербург и Ленинградская область"));
            assertNotNull(((ImageView) card.findViewById(R.id.mnp_bdpn)).getDrawable());
            // The online answer is saved as exactly one carrier row, keyed by the number without
            // its plus.
            try (Cursor row = resolver.query(CarriersDescriptor.def.CONTENT_URI_MNP, null, "number = ? and carrier = ?",
                    new String[]{PORTED.substring(1), "МТС"}, null)) {
                assertEquals(1, row.getCount());
            }

            // Yes hides the buttons, saves proof_call = true in "PREFERENCE" and places the call.
            // No then saves false and makes the service stop itself.
            card.findViewById(R.id.button_yes).performClick();
            assertEquals(View.GONE, card.findViewById(R.id.layout_buttons).getVisibility());
            assertTrue(prefs().getBoolean("proof_call", false));
            assertCall(shadowOf(app).getNextStartedActivity());
            card.findViewById(R.id.button_no).performClick();
            assertFalse(prefs().getBoolean("proof_call", true));
            assertTrue(shadowOf(controller.get()).isStoppedBySelf());

            // Destroying the service must remove its card from the window manager, or later
            // cards() calls would still find it.
            controller.destroy();
            assertTrue(cards().isEmpty());

            // putExtra changes the same intent, so only NUMBER, SHOW_BUTTONS and IN_BDPN differ.
            // The ported mark here must come from IN_BDPN, since this Moscow number has no stored
            // record. Start id 2 marks a second start.
            controller = Robolectric.buildService(MyServiceCardView.class, intent.putExtra("NUMBER", "+79161234567")
                    .putExtra("SHOW_BUTTONS", false).putExtra("IN_BDPN", true))
                    .create().startCommand(0, 2);
            assertEquals(View.GONE, cards().get(0).findViewById(R.id.layout_buttons).getVisibility());
            assertNotNull(((ImageView) cards().get(0).findViewById(R.id.mnp_bdpn)).getDrawable());
            controller.destroy();
        } finally {
            server.stop();
        }
    }

    @Test
    public void whyNoMessageShowsTheServersAdviceOrItsErrorCard() throws Exception {
        // This screen is not pointed at the stub by the test, so the stub listens on its default
        // port.
        LookupServer server = LookupServer.start(LookupServer.DEFAULT_PORT);
        try {
            RecyclerView list = adviceList();
            // The stub's answer yields three advice items.
            assertEquals(3, list.getAdapter().getItemCount());
            layout(list);
            assertEquals("Allow drawing over other apps", text(list.getChildAt(0), R.id.listitem_name));
        } finally {
            server.stop();
        }
        // The stub is stopped here, so the request fails and the list holds one error card whose
        // subtitle is the server_no_answer text.
        RecyclerView list = adviceList();
        assertEquals(1, list.getAdapter().getItemCount());
        layout(list);
        assertEquals(app.getString(R.string.server_no_answer), text(list.getChildAt(0), R.id.listitem_subname));
    }

    @Test
    public void hivexMapLoadsTheMapPageAndStoresTheChosenMode() {
        Activity activity = Robolectric.buildActivity(ActivityMapHivex.class).setup().get();
        // The WebView's last loaded URL must be the map address built by Hivex.urlKPIMaps for this
        // activity.
        assertEquals(Hivex.urlKPIMaps(activity), shadowOf((WebView) activity.findViewById(R.id.webview_map)).getLastLoadedUrl());

        shadowOf(activity).clickMenuItem(R.id.settings_map);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The mode dialog opens with index 1 preselected. Picking index 2 and confirming stores
        // the mode_high text as MODE in "PREFERENCE".
        assertEquals(1, dialog.getSelectedIndex());
        dialog.setSelectedIndex(2);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(app.getString(R.string.mode_high), prefs().getString("MODE", ""));
    }

    @Test
    public void hivexServiceRunsPositioningWithItsAlarmWhoseReceiverRestartsIt() {
        Service service = Robolectric.buildService(ServiceClientHivex.class).create().get();
        // START_FOREGROUND makes the service sticky and puts it in the foreground with
        // notification id 101. Its channel must already be registered with NotificationManager.
        assertEquals(Service.START_STICKY, command(service, "START_FOREGROUND"));
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        String channel = shadowOf(service).getLastForegroundNotification().getChannelId();
        assertNotNull(channel);
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(channel));
        assertTrue(new HivexClient(app).isServiceRunning());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The wake alarm the service scheduled on start, fired by hand below.
        ShadowAlarmManager.ScheduledAlarm wake = shadowOf(alarms).peekNextScheduledAlarm();

        // The receiver restarts the service only while this location flag is true. The second half
        // of the test sets it false to check that nothing is started.
        prefs().edit().putBoolean(ActivityMainDrawer.HIVEX_LOCATION, true).commit();
        shadowOf(alarms).fireAlarm(wake);
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(ServiceClientHivex.class.getName(), restart.getComponent().getClassName());
        // The restart asks for the foreground mode again.
        assertEquals("START_FOREGROUND", restart.getStringExtra("CMD"));

        // STOP is not sticky, marks the service as not running and cancels the alarm.
        assertEquals(Service.START_NOT_STICKY, command(service, "STOP"));
        assertFalse(new HivexClient(app).isServiceRunning());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        prefs().edit().putBoolean(ActivityMainDrawer.HIVEX_LOCATION, false).commit();
        // An explicit broadcast stands in for the alarm, since the alarm is now cancelled. With
        // the flag false the receiver must start no service.
        app.sendBroadcast(new Intent(app, WakeUpReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void olderHivexServiceStartsInTheBackgroundOrTheForegroundAndStops() {
        Service service = Robolectric.buildService(ClientServiceHivex.class).create().get();
        // START runs the service in the background: it is sticky and running, but foreground id 0
        // shows no foreground notification was posted.
        assertEquals(Service.START_STICKY, command(service, "START"));
        assertTrue(new HivexClient(app).isServiceRunning());
        assertEquals(0, shadowOf(service).getLastForegroundNotificationId());
        // Switching to the foreground posts a notification on a registered channel and schedules
        // the alarm.
        command(service, "START_FOREGROUND");
        String channel = shadowOf(service).getLastForegroundNotification().getChannelId();
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(channel));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        assertEquals(Service.START_NOT_STICKY, command(service, "STOP"));
        assertFalse(new HivexClient(app).isServiceRunning());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void permissionPagesFollowTheExtrasAndTheLastNextCloses() {
        Activity all = Robolectric.buildActivity(ActivityPermission.class).setup().get();
        // With no extras the pager offers all three permission pages.
        assertEquals(3, ((ViewPager) all.findViewById(R.id.pager)).getAdapter().getCount());

        // Turning off the overlay and phone-state pages leaves just the outgoing-calls page.
        Intent onlyOutgoing = new Intent(app, ActivityPermission.class).putExtra("OVERLAY_ACCESS", false)
                .putExtra(Manifest.permission.READ_PHONE_STATE, false);
        Activity activity = Robolectric.buildActivity(ActivityPermission.class, onlyOutgoing).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(1, pager.getAdapter().getCount());
        // Idling lets the pager create its page views before findViewById looks for them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.process_outgoing_calls), text(pager, R.id.title));
        // Next on the last page finishes the activity.
        pager.findViewById(R.id.next).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void toastActivityAsksForTheOverlayElseShowsTheWelcomeCard() {
        ShadowSettings.setCanDrawOverlays(false);
        Activity asking = Robolectric.buildActivity(ToastActivity.class).setup().get();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent settings = shadowOf(asking).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(cards().isEmpty());

        ShadowSettings.setCanDrawOverlays(true);
        Activity showing = Robolectric.buildActivity(ToastActivity.class).setup().get();
        // With the overlay allowed the activity shows the welcome card and finishes at once.
        assertTrue(showing.isFinishing());
        assertEquals(1, cards().size());
        assertEquals(app.getString(R.string.welcome_message), text(cards().get(0), R.id.message_info));
        // The card lives in the StickyCardOverlay singleton, so it is dismissed here to leave no
        // card behind.
        StickyCardOverlay.getInstance().dismiss(app);
    }

    @Test
    public void toastActivityShowsTheCardWhenTheOverlayWasGrantedInTheSettings() {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<ToastActivity> asking = Robolectric.buildActivity(ToastActivity.class).setup();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The user leaves for the settings and grants the overlay there. On returning, the
        // restarted activity must show the card and finish without asking again.
        asking.pause().stop();
        ShadowSettings.setCanDrawOverlays(true);
        asking.restart().start().resume();
        assertTrue(asking.get().isFinishing());
        assertEquals(1, cards().size());
        StickyCardOverlay.getInstance().dismiss(app);
    }

    @Test
    public void hivexStopIsNoForegroundServiceStart() {
        final List<String> foreground = new ArrayList<>();
        // Records the CMD of each startForegroundService call while still passing it on to the
        // application.
        Context context = new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                foreground.add(service.getStringExtra("CMD"));
                return super.startForegroundService(service);
            }
        };
        ServiceClientHivex.sendCommand(context, "START_FOREGROUND");
        ServiceClientHivex.sendCommand(context, "STOP");
        // Only START_FOREGROUND may use startForegroundService. STOP must go through a plain
        // service start, as the second start the application records.
        assertEquals("[START_FOREGROUND]", foreground.toString());
        assertEquals("STOP", shadowOf(app).getAllStartedServices().get(1).getStringExtra("CMD"));
    }

    private RecyclerView adviceList() throws Exception {
        Activity activity = Robolectric.buildActivity(ActivityWhyHaveNoMessage.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.scrollableview_why_no_message);
        // The adapter is set after the advice request returns, whether it succeeded or failed.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static int command(Service service, String cmd) {
        // Sends a command straight to onStartCommand (flags 0, start id 1) and returns the start
        // mode it picks.
        return service.onStartCommand(new Intent().putExtra("CMD", cmd), 0, 1);
    }

    private SharedPreferences prefs() {
        // The app's own preference file, in private mode (0), as opposed to the default
        // preferences used above.
        return app.getSharedPreferences("PREFERENCE", 0);
    }

    private static void assertCall(Intent call) {
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call must go to PORTED with its plus sign.
        assertEquals("tel:" + PORTED, call.getDataString());
    }

    /** Points the lookup at the stub server with the stub's credentials (the secret lives in the encrypted prefs). */
    static void lookupAt(LookupServer server) {
        Application app = RuntimeEnvironment.getApplication();
        // The host includes the stub's port. SLA and UID are stored under keys read from string
        // resources, so the app finds them wherever those keys point.
        app.getSharedPreferences("PREFERENCE", 0).edit()
                .putString("LOOKUP_HOST", "http://127.0.0.1:" + server.getPort())
                .putString(app.getString(R.string.SLA), "stubsla01").putString(app.getString(R.string.UID), "stubuid01").commit();
        // Writing to the encrypted preferences goes through the key store, so FakeKeyStore must be
        // installed first.
        CarrierUtils.getEncryptedPrefs(app).edit().putString(app.getString(R.string.SECRET2), "StubSecretK3y").commit();
    }

    /** The caller cards shown over other windows. */
    private List<View> cards() {
        List<View> cards = new ArrayList<>();
        // Any view in the window manager holding a message_info view counts as a card. Dialogs and
        // other windows are skipped.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view.findViewById(R.id.message_info) != null) cards.add(view);
        }
        return cards;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void layout(View view) {
        // An exact 480 by 4000 size gives a tall viewport, so the list lays out its first rows and
        // getChildAt can reach them.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
    }

}

/*
 * Tests how ActivityMainDrawer starts and what its drawer does, all through the shared PREFERENCE
 * store. Covered are the first-run intro, the phone permission request and the overlay request
 * that follows it, and the start-up fetch that fills SLA, UID, DB_URL and the carrier mapping. The
 * later tests cover drawer rows that open screens or settings, switches for theme, black list and
 * the ServiceOfWorking foreground service, the WakeJobService job and a database download. Most
 * tests begin with launch, which sets FIRST_TIME_USING false, grants PHONE and waits for the
 * fetch. The helpers row and switchOf then lay out the drawer list to find rows by label, refuse
 * answers a Dexter request with denials, and await polls background work.
 */
package com.lorbetix.mobilecarriers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.karumi.dexter.DexterActivity;
import com.lorbetix.mobilecarrierspro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import stubserver.LookupServer;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    /**
     * Class name of ServiceOfWorking, compared with the component of each start or stop request.
     */
    private static final String W = ServiceOfWorking.class.getName();
    /**
     * With all four granted the drawer opens no Dexter screen and goes straight to the overlay
     * request.
     */
    private static final String[] PHONE = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.CALL_PHONE};
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("PREFERENCE", 0);

    private String s(int id) {
        return app.getString(id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 100 times, sleeping 50 ms and idling the looper each time, about 5 seconds; the
     * final assertTrue checks once more so a timeout fails the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Idles first so activities started from posted work are queued; returns null when nothing was
     * started, which the tests use to show that no screen opened.
     */
    private static Intent next(Activity activity) {
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A later start of the drawer, the phone permissions granted: it asks for the overlay and fetches the Remote Config. */
    private ActivityController<ActivityMainDrawer> launch(Intent intent) throws Exception {
        // FIRST_TIME_USING false skips the intro, so the first started activity has to be the
        // overlay settings screen.
        FakeKeyStore.install();
        shadowOf(app).grantPermissions(PHONE);
        prefs.edit().putBoolean("FIRST_TIME_USING", false).commit();
        ActivityController<ActivityMainDrawer> controller = Robolectric.buildActivity(ActivityMainDrawer.class, intent).setup();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next(controller.get()).getAction());
        // SLA is written by the start-up fetch, so its presence marks that fetch as done.
        await(() -> prefs.contains("SLA"));
        return controller;
    }

    /** The drawer's row showing this text (the slider's list laid out tall enough for all rows), or null. */
    private static View row(Activity activity, int text) {
        RecyclerView list = activity.findViewById(R.id.material_drawer_recycler_view);
        // Laid out 4000 pixels tall so every drawer row, the expanded settings rows included,
        // exists as a child view.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.material_drawer_name);
            // Matched by prefix because the version row appends version numbers to its label;
            // returning null lets tests assert that a row is absent.
            if (name != null && name.getText().toString().startsWith(activity.getString(text))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Whether the row's switch is on, after a tap on it if tap. */
    private static boolean switchOf(Activity activity, int text, boolean tap) {
        if (tap) {
            // The row is found again after the tap and idle, so the state read is what the drawer
            // made of the click.
            row(activity, text).findViewById(R.id.material_drawer_switch).performClick();
            idle();
        }
        return ((CompoundButton) row(activity, text).findViewById(R.id.material_drawer_switch)).isChecked();
    }

    /** The user refuses, on the system's permission screen, what Dexter's screen asks. */
    private static void refuse(Activity home) {
        // Dexter first opens its own activity, which then starts the system permission request;
        // every requested permission is answered as denied.
        Activity dexter = Robolectric.buildActivity(DexterActivity.class, next(home)).setup().get();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next(dexter).getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        int[] refused = new int[request.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        idle();
    }

    @Test
    public void firstRunShowsTheIntroThenAsksPermissionsAndStartsTheBackgroundWork() throws Exception {
        // Fresh preferences: with no FIRST_TIME_USING entry the drawer starts ActivityIntro first.
        FakeKeyStore.install();
        shadowOf(app).grantPermissions(PHONE);
        Activity home = Robolectric.buildActivity(ActivityMainDrawer.class).setup().get();
        ActivityIntro intro = Robolectric.buildActivity(ActivityIntro.class, next(home)).setup().get();
        // Skip finishes the intro without storing FIRST_TIME_USING, so the intro shows again on
        // the next start, as checked below.
        intro.findViewById(R.id.intro_btn_skip).performClick();
        assertTrue(intro.isFinishing());
        assertFalse(prefs.contains("FIRST_TIME_USING"));
        Intent overlay = next(home);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // Cancelling the overlay request leaves the drawer showing the access_phone_description
        // toast.
        shadowOf(home).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        assertEquals(s(R.string.access_phone_description), ShadowToast.getTextOfLatestToast());
        // The fetch runs in the background; VER_DB_FIREBASE reaching 76 marks it done, and the
        // other fetched values are then checked in one space-joined string.
        await(() -> prefs.getInt("VER_DB_FIREBASE", -1) == 76);
        assertEquals("stubsla01 stubuid01 true http://127.0.0.1:8642/carriers.db", prefs.getString("SLA", "") + " "
                + prefs.getString("UID", "") + " " + prefs.getBoolean("ENABLED_MEDIA24", false) + " " + prefs.getString("DB_URL", ""));
        // The fetched carrier mapping is expected to hold a known carrier name.
        assertTrue(prefs.getString("CARRIER_MAPPING", "").contains("Tele2"));
        // SECRET2 goes to the encrypted preferences, not to PREFERENCE.
        assertEquals("StubSecretK3y", CarrierUtils.getEncryptedPrefs(app).getString("SECRET2", ""));

        // skipped, the intro comes again; Next goes through its pages and Finish ends it for good
        home = Robolectric.buildActivity(ActivityMainDrawer.class).setup().get();
        intro = Robolectric.buildActivity(ActivityIntro.class, next(home)).setup().get();
        int[] titles = {R.string.where_are_u_calling, R.string.menu_statistic, R.string.blocker_of_calls};
        int[] texts = {R.string.where_are_u_calling_description, R.string.statictic_description, R.string.blocker_of_calls_description};
        for (int page = 0; page < 3; page++) {
            // Each page is found by the tag a FragmentPagerAdapter gives it, built from the
            // pager's view id and the page index.
            View view = intro.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + page).getView();
            assertEquals(s(titles[page]), text(view, R.id.section_label));
            assertEquals(s(texts[page]), text(view, R.id.section_description));
            assertNotNull(view.findViewById(R.id.section_img).getBackground());
            // The indicator of the page on show has the selected drawable; Finish is visible only
            // on the last page, and pages 0 and 1 are left by Next.
            assertEquals(R.drawable.indicator_selected_intro, shadowOf(intro.indicators[page].getBackground()).getCreatedFromResId());
            assertEquals(page == 2 ? View.VISIBLE : View.GONE, intro.findViewById(R.id.intro_btn_finish).getVisibility());
            intro.findViewById(page == 2 ? R.id.intro_btn_finish : R.id.intro_btn_next).performClick();
            idle();
        }
        assertTrue(intro.isFinishing());
        // Finish, unlike Skip, stores FIRST_TIME_USING as false.
        assertFalse(prefs.getBoolean("FIRST_TIME_USING", true));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next(home).getAction());

        // a later start goes straight to the drawer; the phone permissions refused, it only says so
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        home = Robolectric.buildActivity(ActivityMainDrawer.class).setup().get();
        refuse(home);
        assertEquals(s(R.string.no_access), ShadowToast.getTextOfLatestToast());
        // After the refusal the drawer starts nothing else, not even the overlay request.
        assertNull(next(home));
    }

    @Test
    @Config(qualifiers = "ru-rRU")
    public void drawerItemsOpenTheirScreens() throws Exception {
        // Runs under ru-RU, where the drawer has the BDPN entry and the porting settings.
        Activity home = launch(null).get();
        int[] items = {R.string.menu_main_search, R.string.menu_search_contacts, R.string.menu_search_calls, R.string.menu_search_sms,
                R.string.menu_bdpn, R.string.menu_statistic, R.string.menu_black_list, R.string.menu_working_notification};
        Class<?>[] screens = {ActivitySearch.class, ActivityAddressBook.class, ActivityCallLog.class, ActivitySms.class,
                ActivityCheckMnp.class, ActivityStatistic.class, ActivityBlocker.class, ActivityWorkingNotification.class};
        // Items and screens are paired by index; each tap has to start exactly that screen.
        for (int i = 0; i < items.length; i++) {
            row(home, items[i]).performClick();
            assertEquals(screens[i].getName(), next(home).getComponent().getClassName());
        }
        // Tapping settings expands its sub-rows in the drawer; each opens ActivityPreference with
        // its own label in the extra keyed by the R.string.XML text.
        row(home, R.string.menu_settings).performClick();
        int[] settings = {R.string.menu_settings_need_to_show, R.string.menu_settings_look, R.string.menu_settings_accept_call,
                R.string.menu_settings_short_numbers, R.string.menu_settings_add_info, R.string.menu_settings_mnp};
        for (int setting : settings) {
            row(home, setting).performClick();
            Intent intent = next(home);
            assertEquals(ActivityPreference.class.getName(), intent.getComponent().getClassName());
            assertEquals(s(setting), intent.getStringExtra(s(R.string.XML)));
        }
        // Expected label: version_app, the app version and a tab, then version_bd and the
        // installed database version 75.
        assertEquals(s(R.string.version_app) + " 2.22.546\t " + s(R.string.version_bd) + " 75",
                text(row(home, R.string.version_app), R.id.material_drawer_name));

        // outside ru_RU: no BDPN entry, no porting settings
        RuntimeEnvironment.setQualifiers("en-rUS");
        home = launch(null).get();
        assertNull(row(home, R.string.menu_bdpn));
        row(home, R.string.menu_settings).performClick();
        assertNotNull(row(home, R.string.menu_settings_add_info));
        assertNull(row(home, R.string.menu_settings_mnp));
    }

    private static int drawerColor(Activity activity) {
        // The casts fail if the first child of frame_container has no ColorDrawable background.
        return ((ColorDrawable) ((ViewGroup) activity.findViewById(R.id.frame_container)).getChildAt(0).getBackground()).getColor();
    }

    @Test
    public void themeSwitchShowsTheDrawerAgainInTheOtherTheme() throws Exception {
        Activity home = launch(null).get();
        // The light theme is used while the theme preference is unset.
        assertEquals(R.style.MyThemeLight, home.getThemeResId());
        // Turning the switch on stores theme true and finishes the drawer, which starts itself
        // again; that restart intent is handed to launch.
        assertTrue(switchOf(home, R.string.menu_theme, true));
        assertTrue(prefs.getBoolean("theme", false));
        assertTrue(home.isFinishing());
        Activity dark = launch(next(home)).get();
        assertEquals(R.style.MyThemeDark, dark.getThemeResId());
        // The dark drawer's colour has luminance below 0.5, the light one's above 0.5.
        assertTrue(Color.luminance(drawerColor(dark)) < 0.5f && Color.luminance(drawerColor(home)) > 0.5f);
        assertTrue(switchOf(dark, R.string.menu_theme, false));
        row(dark, R.string.menu_working_notification).performClick();
        // A screen opened from the dark drawer uses the dark theme too.
        assertEquals(R.style.MyThemeDark, Robolectric.buildActivity(ActivityWorkingNotification.class, next(dark)).setup().get().getThemeResId());
    }

    @Test
    public void blacklistSwitchAsksItsPermissions() throws Exception {
        Activity home = launch(null).get();
        // With both permissions granted the switch flips without any Dexter screen, and each flip
        // writes black_list_enabled.
        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_CONTACTS);
        assertTrue(switchOf(home, R.string.menu_black_list, true));
        assertTrue(prefs.getBoolean("black_list_enabled", false));
        assertFalse(switchOf(home, R.string.menu_black_list, true));
        assertFalse(prefs.getBoolean("black_list_enabled", true));

        // With READ_CONTACTS denied the tap goes through Dexter; refused, the switch stays off and
        // the preference false.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        switchOf(home, R.string.menu_black_list, true);
        refuse(home);
        assertEquals(s(R.string.no_access), ShadowToast.getTextOfLatestToast());
        assertFalse(switchOf(home, R.string.menu_black_list, false));
        assertFalse(prefs.getBoolean("black_list_enabled", true));
    }

    /** The system reports ServiceOfWorking running in the foreground (Robolectric keeps no such list). */
    private void serviceRuns(boolean running) {
        // Passing false sets an empty list, so the service then counts as not running.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, ServiceOfWorking.class);
        info.foreground = true;
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    /** The service that the last start (or stop) request named. */
    private String service(boolean started) {
        // Takes the next queued request off the queue, and throws NullPointerException if none was
        // made.
        return (started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService()).getComponent().getClassName();
    }

    @Test
    public void workingSwitchRunsTheForegroundServiceAndTheJobKeepsItInLine() throws Exception {
        Activity home = launch(null).get();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Start-up schedules job 995 in the background, so the test waits for it before checking
        // that it targets WakeJobService.
        await(() -> scheduler.getPendingJob(995) != null);
        assertEquals(WakeJobService.class.getName(), scheduler.getPendingJob(995).getService().getClassName());

        assertTrue(switchOf(home, R.string.menu_working_notification, true));
        assertTrue(prefs.getBoolean("WORKING", false));
        // Building the service runs its onCreate; its foreground notification's content intent is
        // expected to open the drawer.
        ServiceOfWorking service = Robolectric.buildService(ServiceOfWorking.class).create().get();
        assertEquals(W, service(true));
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        assertEquals(ActivityMainDrawer.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Reported running, the working-notification screen shows warning_ok; reported stopped,
        // further down, it shows warning.
        serviceRuns(true);
        row(home, R.string.menu_working_notification).performClick();
        Activity page = Robolectric.buildActivity(ActivityWorkingNotification.class, next(home)).setup().get();
        assertEquals(s(R.string.warning_ok), text(page, R.id.notification_colored_text));

        assertFalse(switchOf(home, R.string.menu_working_notification, true));
        assertFalse(prefs.getBoolean("WORKING", true));
        assertEquals(W, service(false));
        serviceRuns(false);
        page = Robolectric.buildActivity(ActivityWorkingNotification.class).setup().get();
        assertEquals(s(R.string.warning), text(page, R.id.notification_colored_text));

        // the job brings the service in line with WORKING and comes again
        scheduler.cancelAll();
        prefs.edit().putBoolean("WORKING", true).commit();
        WakeJobService job = Robolectric.buildService(WakeJobService.class).create().get();
        // Called with null parameters; with WORKING true it requests a start of ServiceOfWorking,
        // and with WORKING false while the service runs it requests a stop.
        job.onStartJob(null);
        assertEquals(W, service(true));
        assertNotNull(scheduler.getPendingJob(995));
        serviceRuns(true);
        prefs.edit().putBoolean("WORKING", false).commit();
        job.onStartJob(null);
        assertEquals(W, service(false));
    }

    private String carrierOf(String number) {
        // Looks for a range row with first at most and last at least the number, e.g. 79580123456
        // in the row starting at 79580000000, and returns its carrier, or null when no row
        // matches.
        try (Cursor cursor = app.getContentResolver().query(CarriersContract.PathUris.NUMBERS_9_URI, null,
                "[first] <= (?) and [last] >= (?)", new String[]{number, number}, null)) {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow("carrier")) : null;
        }
    }

    private static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar_elevated)).getMenu();
    }

    /** The user comes back to the drawer, taps the update action and Load; the download ends with this toast. */
    private void load(ActivityController<ActivityMainDrawer> controller, String toast) throws Exception {
        // The drawer is paused and resumed, as when the user comes back to it, before the update
        // action is checked.
        controller.pause().resume();
        idle();
        assertTrue(menu(controller.get()).findItem(R.id.action_update).isVisible());
        menu(controller.get()).performIdentifierAction(R.id.action_update, 0);
        // The positive button is the Load choice of the update dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View progress = controller.get().findViewById(R.id.LiLayoutLayoutWithProgressBar);
        // The download counts as ended once the expected toast shows and the progress layout is
        // gone.
        await(() -> toast.equals(ShadowToast.getTextOfLatestToast()) && progress.getVisibility() == View.GONE);
        // After a failed or a successful download, lookups are still expected to give this
        // carrier.
        assertEquals("МТС", carrierOf("79161234567"));
    }

    @Test
    public void databaseUpdateDownloadsTheNewerDatabase() throws Exception {
        LookupServer server = LookupServer.start(0);
        try {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ActivityController<ActivityMainDrawer> controller = launch(null);
            assertEquals("МТС", carrierOf("79161234567"));
            // the installed database differs from the served one, and the provider has it open
            ContentValues changed = new ContentValues();
            changed.put("carrier", "Билайн");
            // The installed file is edited directly, so a successful download shows as the edited
            // range taking the served carrier.
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(s(R.string.database_name)).getPath(),
                    null, SQLiteDatabase.OPEN_READWRITE)) {
                db.update("numbers_9", changed, "first = ?", new String[]{"79580000000"});
            }
            assertEquals("Билайн", carrierOf("79580123456"));
            String url = "http://127.0.0.1:" + server.getPort();
            // A missing file on the stub server: the download fails with the HTTP request failed
            // toast and VER_DB stays at 75.
            prefs.edit().putString(s(R.string.DB_URL), url + "/missing.db").commit();
            load(controller, "HTTP request failed");
            assertEquals(75, prefs.getInt(s(R.string.VER_DB), 0));

            prefs.edit().putString(s(R.string.DB_URL), url + "/carriers.db").commit();
            // The served database replaces the edited one: VER_DB becomes 76, the edited range
            // gets the served carrier, the version row ends in 76 and the update action is hidden.
            load(controller, s(R.string.updated_successfull));
            assertEquals(76, prefs.getInt(s(R.string.VER_DB), 0));
            assertEquals("МТТ", carrierOf("79580123456"));
            assertTrue(text(row(controller.get(), R.string.version_app), R.id.material_drawer_name).endsWith(" 76"));
            assertFalse(menu(controller.get()).findItem(R.id.action_update).isVisible());
        } finally {
            server.stop();
        }
    }
}

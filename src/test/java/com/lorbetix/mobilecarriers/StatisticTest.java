/*
 * Robolectric tests for ActivityStatistic that seed the call log and contacts through the content
 * resolver and then read the screen back. open() builds the activity, calls runDexter and waits
 * until the RecyclerView has an adapter. rows() then lays the list out and turns each visible row
 * into a "label value" string. The tests drive the category spinner, the settings menu, pie chart
 * taps, the SIM and month spinners and back presses, and compare the row lists that result. The
 * activity and list fields are set by open(), so rows() and category() must run after it.
 */
package com.lorbetix.mobilecarriers;

import static com.lorbetix.mobilecarriers.SmsAndBulkCheckTest.runDexter;
import static com.lorbetix.mobilecarriers.SmsAndBulkCheckTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.SubscriptionManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.PieChart;
import com.lorbetix.mobilecarrierspro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatisticTest {
    /**
     * One day in milliseconds (86,400,000); used to date calls one day and 40 days back.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open(), or directly by the test that builds the activity without open().
     */
    private ActivityStatistic activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        // Both installs happen before any activity is built, because every test builds
        // ActivityStatistic only after setUp.
        FakeKeyStore.install();
        DeviceProvider.install();
        // The permission-refused test later revokes READ_CALL_LOG, so the activity it builds sees
        // only that one missing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void outgoingDurationsAreSummedByCarrier() throws Exception {
        calls();
        open();
        // Worked sums from calls(): 300 + 45 = 345 s gives "5 min 45 sec", and 125 s gives "2 min
        // 5 sec". The 10 s call is 10 of 480 outgoing seconds (about 2 %), so it falls under
        // "Others". The incoming 600 s call is not counted here.
        assertEquals(List.of("МТС 5 min 45 sec", "Билайн 2 min 5 sec", "Others 10 sec"), rows());
        category().setSelection(1);
        // Category 1 shows only the incoming call: 600 s gives "10 min".
        assertEquals(List.of("МегаФон 10 min"), rows());
    }

    @Test
    public void fullMinutesRoundEachCallUp() throws Exception {
        calls();
        open();
        // With full minutes each call is rounded up on its own: 300 → 5 and 45 → 1 give 6, 125 →
        // 3, and 10 → 1. That 1 of 10 minutes is 10 %, so the smallest carrier now gets its own
        // row instead of "Others".
        menu(R.id.full_minute);
        assertEquals(List.of("МТС 6 min", "Билайн 3 min", "МегаФон 1 min"), rows());
    }

    @Test
    public void contactsAreCountedByCarrier() throws Exception {
        // Without a call the outgoing view would give open() nothing to show, so its wait would
        // not end.
        call("+79161234567", CallLog.Calls.OUTGOING_TYPE, 60, System.currentTimeMillis(), "1"); // for the first, outgoing view
        contact(1, "Ann", "+79161234567");
        // Written with the 8 prefix and separators, yet counted in the second carrier's row.
        contact(2, "Bob", "8 903 111-22-33");
        contact(3, "Cid", "+79150000001");
        open();
        category().setSelection(2);
        // The contacts category runs through runDexter again. The wait needs a SummaryAdapter that
        // has rows, because an adapter from the earlier view is already set.
        runDexter(activity);
        waitFor(() -> list.getAdapter() instanceof ActivityStatistic.SummaryAdapter && !rows().isEmpty());
        assertEquals(List.of("МТС Contacts: 2", "Билайн Contacts: 1"), rows());
        // Tapping the first summary row narrows the list to that carrier's contacts: Ann and Cid,
        // but not Bob.
        list.getChildAt(0).performClick();
        assertEquals(List.of("Ann +79161234567", "Cid +79150000001"), rows());
    }

    @Test
    public void aTappedSliceListsItsCarriersCallsLongestFirst() throws Exception {
        calls();
        open();
        PieChart chart = activity.findViewById(R.id.chart_statistic);
        // the half pie runs from 9 o'clock over the top; the largest slice (МТС) holds 12 o'clock, mid-ring
        tap(chart, chart.getWidth() / 2f, chart.getHeight() / 2f - Math.min(chart.getWidth(), chart.getHeight()) * 0.36f);
        assertTrue(list.getAdapter() instanceof ActivityStatistic.CallLogAdapter);
        // The first carrier's two outgoing calls, 300 s and 45 s, are listed longest first. "Ann"
        // comes from the cached name that call() sets for numbers ending in 4567.
        assertEquals(List.of("Ann 5 min", "Ann 45 sec"), rows());
        tap(chart, chart.getWidth() / 2f, chart.getHeight() / 2f);
        assertEquals(List.of("МТС 5 min 45 sec", "Билайн 2 min 5 sec", "Others 10 sec"), rows()); // the hole: back to the summary
    }

    @Test
    public void simAndMonthSpinnersFilterTheCalls() throws Exception {
        SubscriptionManager subscriptions = app.getSystemService(SubscriptionManager.class);
        // Two active subscriptions make the SIM spinner visible; their ids 1 and 2 match the
        // subscription_id values inserted below.
        shadowOf(subscriptions).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setIccId("8970101").setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setIccId("8970202").setSimSlotIndex(1).buildSubscriptionInfo());
        long now = System.currentTimeMillis();
        call("+79161234567", CallLog.Calls.OUTGOING_TYPE, 300, now, "1");
        call("+79031112233", CallLog.Calls.OUTGOING_TYPE, 125, now - DAY, "2");
        call("+79262223344", CallLog.Calls.OUTGOING_TYPE, 70, now - 40 * DAY, "2");
        open();
        Spinner sim = activity.findViewById(R.id.spinner_sim_statistic);
        Spinner month = activity.findViewById(R.id.spinner_monts_statistic);
        assertEquals(View.VISIBLE, sim.getVisibility());
        // The first SIM and the current month select only the 300 s call.
        assertEquals(List.of("МТС 5 min"), rows());
        sim.setSelection(1);
        // Idle the main looper so the spinner's selection listener runs before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Билайн 2 min 5 sec"), rows());
        month.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Month index 1 reaches the call from 40 days ago: 70 s gives "1 min 10 sec".
        assertEquals(List.of("МегаФон 1 min 10 sec"), rows());
        menu(R.id.separate_sims);
        // Turning off separate SIMs hides the SIM spinner and reloads the list. The two recent
        // calls from both SIMs appear together and the 40-day-old one does not.
        waitFor(() -> sim.getVisibility() == View.GONE && list.getAdapter() != null);
        assertEquals(List.of("МТС 5 min", "Билайн 2 min 5 sec"), rows());
    }

    @Test
    public void refusedCallLogShowsNoAccessAndBackLeavesOnlyWhenPressedTwiceWithinThreeSeconds() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        activity = Robolectric.buildActivity(ActivityStatistic.class).setup().get();
        runDexter(activity);
        // The refused call log shows the no_access toast.
        assertEquals(app.getString(R.string.no_access), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        // A single back press does not finish the activity.
        assertFalse(activity.isFinishing());
        // Waiting 4 s lets the 3 s window of the first press run out, so the next press counts as
        // a first press again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // The third press comes right after the second, inside the 3 s window, so the activity
        // finishes.
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the shared pending state ends
    }

    /** Outgoing calls of this month: МТС 300 s + 45 s, Билайн 125 s, МегаФон 10 s (under 5 %), and an incoming one. */
    private void calls() {
        // now is read once so that the 1–4 s offsets order the calls newest first.
        long now = System.currentTimeMillis();
        call("+79161234567", CallLog.Calls.OUTGOING_TYPE, 300, now, "1");
        call("+79031112233", CallLog.Calls.OUTGOING_TYPE, 125, now - 1000, "1");
        call("+79161234567", CallLog.Calls.OUTGOING_TYPE, 45, now - 2000, "1");
        call("+79260000001", CallLog.Calls.OUTGOING_TYPE, 10, now - 3000, "1");
        call("+79262223344", CallLog.Calls.INCOMING_TYPE, 600, now - 4000, "1");
    }

    private void call(String number, int type, int duration, long date, String subscription) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, String.valueOf(type)); // as text: the stand-in provider's columns have no type
        values.put(CallLog.Calls.DURATION, duration);
        values.put(CallLog.Calls.DATE, date);
        // Only numbers ending in 4567 get a cached name; the others have null, so their rows take
        // their names elsewhere.
        values.put(CallLog.Calls.CACHED_NAME, number.endsWith("4567") ? "Ann" : null);
        values.put(CallLog.Calls.COUNTRY_ISO, "RU");
        // Inserted as text under the raw column name "subscription_id"; the values must match the
        // subscription ids used in the SIM test.
        values.put("subscription_id", subscription);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    private void contact(long id, String name, String number) {
        ContentValues values = new ContentValues();
        // The phone item MIME type marks this Data row as a phone number, which the contacts
        // category reads.
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.Data.CONTACT_ID, id);
        values.put(ContactsContract.Data.DISPLAY_NAME, name);
        values.put(ContactsContract.Data.SORT_KEY_ALTERNATIVE, name);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        // 2 is Phone.TYPE_MOBILE; the label is null because only custom types use one.
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, 2);
        values.put(ContactsContract.CommonDataKinds.Phone.LABEL, (String) null);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /** Opens the screen on outgoing calls and waits for the call log's summary. */
    private void open() throws Exception {
        // setup() takes the activity through create, start and resume before runDexter is called.
        activity = Robolectric.buildActivity(ActivityStatistic.class).setup().get();
        list = activity.findViewById(R.id.recyclerView_statistic);
        runDexter(activity);
        // The adapter is set only once the call log summary has loaded, so a non-null adapter
        // means the first rows exist.
        waitFor(() -> list.getAdapter() != null);
    }

    /** Picks the item of the toolbar's settings menu, as shown (checked or not). */
    private void menu(int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar_elevated);
        // A flags value of 0 runs the item as if the user picked it, so a checkable item toggles
        // from its current state.
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    private Spinner category() {
        // The category spinner lives in the action bar's custom view, not in the activity layout.
        return activity.getSupportActionBar().getCustomView().findViewById(R.id.toolbar_spinner);
    }

    /** The list's rows as "carrier value" (summary), "name number" (contacts) or "name duration" (calls). */
    private List<String> rows() {
        // Idling first lets posted adapter changes land. The measure and layout at 480 x 4000 px
        // then make the RecyclerView create its children; rows that do not fit would not be
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The row type is chosen by which id the row contains: carrier first (summary), then
            // contact name (contacts), otherwise a call row.
            if (row.findViewById(R.id.statistic_carrier) != null) {
                rows.add(text(row, R.id.statistic_carrier) + " " + text(row, R.id.statistic_duration));
            } else if (row.findViewById(R.id.cached_name_stat_ab) != null) {
                rows.add(text(row, R.id.cached_name_stat_ab) + " " + text(row, R.id.number_stat_ab));
            } else {
                rows.add(text(row, R.id.cached_name_call_new) + " " + text(row, R.id.duration_call_new));
            }
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void tap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, so the chart reads the pair as a tap. The
        // final idle runs the click handling it posts.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Shows a per-carrier breakdown of the device's calls or address book as a half-circle pie chart
 * with a summary list under it. The toolbar category spinner picks outgoing calls, incoming calls
 * or contacts. The first pick of a kind asks for the matching permission, then CallLogLoadTask or
 * ContactLoadTask looks up each number's carrier off the UI thread. Calls are built into a tree of
 * call type, SIM slot, month period, carrier and calls; contacts are built into a list of carrier
 * groups. The SIM and period spinners pick one branch, which becomes chart slices; carriers under
 * smallPercent of the total are folded into an OTHERS slice and flagged with other = 1, and the
 * summary list reads those same flags. Tapping a slice or a summary row swaps the list for that
 * carrier's single calls or contacts, and the trees, the slice items and the selected key are kept
 * across recreation through Parcelable types.
 */
package com.lorbetix.mobilecarriers;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.collection.ArraySet;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.lorbetix.mobilecarrierspro.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ActivityStatistic extends AppCompatActivity {

    private PieChart pieChart;
    /**
     * Items behind the slices now drawn, in slice order. The chart's slice index and the summary
     * row click both resolve a carrier through this list, so it is reassigned on every chart
     * build.
     */
    ArrayList<CarrierUtils.CarrierItem> pieEntries;
    private ProgressDialog progressDialog;
    RecyclerView recyclerView;
    Spinner periodSpinner;
    Spinner simSpinner;
    Spinner categorySpinner;
    /**
     * Null until the call log has been loaded or restored. The category listener reads null as
     * "request permission and load". One load fills both the outgoing and incoming groups, so
     * switching between those two only redraws.
     */
    ArrayList<CallTypeGroup> callGroups;
    /**
     * Null until ContactLoadTask has run or the list is restored from saved state; the category
     * listener uses null to decide whether to request READ_CONTACTS and load.
     */
    ArrayList<ContactGroup> contactGroups;
    /**
     * Holds one of outgoingKey, incomingKey or contactsKey. It is the chart's center title and
     * decides which load or redraw a menu toggle or permission grant starts.
     */
    private String selectedKey;
    /**
     * Shared buffer for the summary list. refreshList clears it, and buildCallList or
     * buildContactList append to it and return this same object, which SummaryAdapter then holds.
     */
    private List<Object> listItems = new ArrayList<>();
    /**
     * These three keys are filled from string resources in onCreate and are compared with equals
     * against selectedKey throughout the class.
     */
    private static String outgoingKey;
    private static String incomingKey;
    private static String contactsKey;
    SharedPreferences prefs;
    /**
     * Set by CallLogLoadTask to the active subscription count (or 1). fillSimSpinner shows the SIM
     * spinner only when it is above 1.
     */
    private static int simCount;
    /**
     * True during the three seconds after a first back press; a second press in that window leaves
     * the screen.
     */
    private static Boolean exitPending = false;
    /**
     * Percent threshold for folding small carriers into OTHERS. With 5 and a total of 1000 seconds
     * the boundary is 50.0, so a carrier with 49 seconds is folded and one with 50 keeps its own
     * slice.
     */
    int smallPercent = 5;
    /**
     * Label prefix for SIM slots above 1. simLabel writes it and parseSimIndex strips it, so both
     * must use this same value.
     */
    String simPrefix = "unknown";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout is inflated with it.
        setTheme(CarrierUtils.getThemeResource(this));
        setContentView(R.layout.activity_statistic);
        outgoingKey = getString(R.string.OUTGOING_CALL);
        incomingKey = getString(R.string.INCOMING_CALL);
        contactsKey = getString(R.string.ADDRESS_BOOK);
        prefs = PreferenceManager.getDefaultSharedPreferences(asContext());
        Toolbar toolbar = findViewById(R.id.toolbar_elevated);
        // The "theme" flag in the private "PREFERENCE" file picks the dark or light look; with it
        // false the toolbar popup gets the light menu style.
        boolean theme_dark = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("theme",false);
        if(!theme_dark){
            toolbar.setPopupTheme(R.style.PopupMenuLight);
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The same flag picks the toolbar custom view layout, which holds the category spinner
            // looked up below.
            actionBar.setCustomView(getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("theme",false) ? R.layout.toolbar_spinner : R.layout.toolbar_spinner_light);
        }
        recyclerView = findViewById(R.id.recyclerView_statistic);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new ListDividerDecoration(this));
        simSpinner = findViewById(R.id.spinner_sim_statistic);
        periodSpinner = findViewById(R.id.spinner_monts_statistic);
        // Label order here fixes spinner positions: outgoing at 0, incoming at 1, contacts at 2.
        // The listener compares labels rather than positions.
        List<String> categorySpinnerValue = new ArrayList<>();
        categorySpinnerValue.add(getString(R.string.spinner_out_call_duration));
        categorySpinnerValue.add(getString(R.string.spinner_in_call_duration));
        categorySpinnerValue.add(getString(R.string.spinner_ab));
        // The category spinner lives in the action bar's custom view, not in the activity layout,
        // so it is looked up through that view.
        categorySpinner = actionBar.getCustomView().findViewById(R.id.toolbar_spinner);
        final SpinnerAdapter spinnerAdapter = new SpinnerAdapter();
        spinnerAdapter.addItems(categorySpinnerValue);
        categorySpinner.setAdapter(spinnerAdapter);
        // Spinner reports its first selection to the listener after layout, so the outgoing view
        // starts loading or redrawing without a tap.
        categorySpinner.setSelection(0);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Each branch sets selectedKey, then either starts a permission request (data not
                // yet loaded) or redraws from memory. Outgoing and incoming share callGroups, so
                // after one load the other type only needs refreshChart.
                if(categorySpinner.getSelectedItem() != null){
                    String operation = categorySpinner.getSelectedItem().toString();
                    if(operation.equals(getString(R.string.spinner_out_call_duration))){
                        selectedKey = outgoingKey;
                        if(callGroups == null){
                            requestPermission(Manifest.permission.READ_CALL_LOG);
                        }else {
                            refreshChart(CallLog.Calls.OUTGOING_TYPE);
                        }
                    }
                    if(operation.equals(getString(R.string.spinner_in_call_duration))){
                        selectedKey = incomingKey;
                        if(callGroups == null){
                            requestPermission(Manifest.permission.READ_CALL_LOG);
                        }else {
                            refreshChart(CallLog.Calls.INCOMING_TYPE);
                        }
                    }
                    // Contacts have no SIM or period split, so both spinners are hidden before the
                    // contact chart and summary list are drawn.
                    if(operation.equals(getString(R.string.spinner_ab))){
                        selectedKey = contactsKey;
                        if(contactGroups == null){
                            requestPermission(Manifest.permission.READ_CONTACTS);
                        }else {
                            hideSpinners();
                            updatePieChart(selectedKey,buildPieEntries());
                            refreshList(true);
                        }
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        pieChart = findViewById(R.id.chart_statistic);
        // Slice taps feed the detail list. h.getX() is the slice index, which buildDetailRows maps
        // to a carrier through pieEntries.
        pieChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // A slice was tapped: the summary list is replaced by the calls or contacts of
                // that slice, chosen by the category label.
                if(e!=null){
                    if(!categorySpinner.getSelectedItem().toString().equals(getString(R.string.spinner_ab))){
                        ArrayList<Map<String, Object>> call_log_details = buildDetailRows((int) h.getX(),false);
                        CallLogAdapter adapter = new CallLogAdapter(call_log_details);
                        recyclerView.setAdapter(adapter);
                    }else {
                        ArrayList<Map<String, Object>> call_log_details = buildDetailRows((int) h.getX(),true);
                        ContactAdapter adapter = new ContactAdapter(call_log_details);
                        recyclerView.setAdapter(adapter);
                    }
                }
            }
            // Called when the highlight is cleared, which puts the summary list for the current
            // category back.
            @Override
            public void onNothingSelected() {
                if(categorySpinner.getSelectedItem().toString().equals(getString(R.string.spinner_ab))){
                    refreshList(true);
                }else{
                    refreshList(false);
                }
            }
        });
    }

    /**
     * Adapter for the toolbar category spinner. The closed view and the dropdown rows use
     * different layouts and carry "NON_DROPDOWN" and "DROPDOWN" tags. A recycled view is reused
     * only when its tag names the layout needed; otherwise a new view is inflated.
     */
    private class SpinnerAdapter extends BaseAdapter {
        private List<String> items = new ArrayList<>();

        void addItems(List<String> _items) {
            items.addAll(_items);
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int i) {
            return items.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A null convertView or one tagged for the dropdown layout is replaced by a fresh
            // inflate of the closed layout.
            if (convertView == null || !convertView.getTag().toString().equals("NON_DROPDOWN")) {
                convertView = getLayoutInflater().inflate(R.layout.toolbar_spinner_item_actionbar, parent, false);
                convertView.setTag("NON_DROPDOWN");
            }
            TextView textView = convertView.findViewById(android.R.id.text1);
            // The closed view shows a white 12 dp drop-down arrow on the right of its text.
            Drawable icon = new IconicsDrawable(ActivityStatistic.this)
                    .icon(GoogleMaterial.Icon.gmd_arrow_drop_down)
                    .color(Color.WHITE)
                    .sizeDp(12);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, new IconicsDrawable(ActivityStatistic.this).icon(GoogleMaterial.Icon.gmd_arrow_drop_down).color(Color.WHITE).sizeDp(12), null);
            textView.setText(itemText(position));
            return convertView;

        }

        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null || !convertView.getTag().toString().equals("DROPDOWN")) {
                convertView = getLayoutInflater().inflate(R.layout.toolbar_spinner_item_dropdown, parent, false);
                convertView.setTag("DROPDOWN");
            }
            TextView textView = convertView.findViewById(android.R.id.text1);
            textView.setText(itemText(position));
            return convertView;
        }

        /**
         * Returns "" for a position outside the list instead of throwing.
         */
        private String itemText(int position) {
            String s = "";
            if (position >= 0 && position < items.size())
                s = items.get(position);
            return s;
        }
    }

    /**
     * One address-book number with its contact name and the full carrier text from the lookup. It
     * is Parcelable so contactGroups can be kept in saved state.
     */
    public static class ContactData implements Parcelable {
        String name;
        String number;
        String carrier;

        public static final Creator<ContactData> CREATOR = new Creator<ContactData>() {
            @Override
            public ContactData createFromParcel(Parcel in) {
                return new ContactData(in);
            }

            @Override
            public ContactData[] newArray(int size) {
                return new ContactData[size];
            }
        };

        ContactData(String name, String number, String carrier) {
            this.name = name;
            this.number = number;
            this.carrier = carrier;
        }

        /**
         * Fields are read in the order writeToParcel writes them: name, number, carrier; the two
         * must change together.
         */
        private ContactData(Parcel in) {
            name = in.readString();
            number = in.readString();
            carrier = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(number);
            dest.writeString(carrier);
        }

    }

    /**
     * Contacts whose numbers resolved to the same short carrier name. displayName is that name and
     * is the key findContactIndex matches on. other is 1 once groupSmallContacts has folded the
     * group into OTHERS.
     */
    public static class ContactGroup implements Parcelable {

        String displayName;
        int other;
        List<ContactData> contacts;

        public static final Creator<ContactGroup> CREATOR = new Creator<ContactGroup>() {
            @Override
            public ContactGroup createFromParcel(Parcel in) {
                return new ContactGroup(in);
            }

            @Override
            public ContactGroup[] newArray(int size) {
                return new ContactGroup[size];
            }
        };

        ContactGroup(String displayName, int isOther, List<ContactData> simpleContacts) {
            this.displayName = displayName;
            other = isOther;
            this.contacts = simpleContacts;
        }

        /**
         * readTypedList fills an existing list, so contacts is created before the read; the read
         * order mirrors writeToParcel.
         */
        private ContactGroup(Parcel in) {
            contacts = new ArrayList<>();
            displayName = in.readString();
            other = in.readInt();
            in.readTypedList(contacts, ContactData.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(displayName);
            dest.writeInt(other);
            dest.writeTypedList(contacts);
        }

    }

    /**
     * One call log row: the shown name, the raw number, the full carrier text, the length in
     * seconds, the same length rounded up to whole minutes, and the call time.
     */
    public static class CallData implements Parcelable {
        String cached_name;
        String number;
        String carrier;
        /**
         * Length in seconds as read from the log; fullMinutesDuration is that value rounded up to
         * a multiple of 60.
         */
        int cached_duration;
        int fullMinutesDuration;
        Date date;

        public static final Creator<CallData> CREATOR = new Creator<CallData>() {
            @Override
            public CallData createFromParcel(Parcel in) {
                return new CallData(in);
            }

            @Override
            public CallData[] newArray(int size) {
                return new CallData[size];
            }
        };

        CallData(String cached_name, String number, String carrier, int duration, int fullMinutesDuration, Date date) {
            this.cached_name = cached_name;
            this.number = number;
            this.carrier = carrier;
            this.cached_duration = duration;
            this.fullMinutesDuration = fullMinutesDuration;
            this.date = date;
        }

        private CallData(Parcel in) {
            cached_name = in.readString();
            number = in.readString();
            carrier = in.readString();
            cached_duration = in.readInt();
            fullMinutesDuration = in.readInt();
            // The call time travels as epoch milliseconds, matching writeLong in writeToParcel.
            long createdAt = in.readLong();
            date = new Date(createdAt);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(cached_name);
            dest.writeString(number);
            dest.writeString(carrier);
            dest.writeInt(cached_duration);
            dest.writeInt(fullMinutesDuration);
            dest.writeLong(date.getTime());
        }

    }

    /**
     * Totals for one carrier within one period of one SIM. The two durations are sums over
     * callData: raw seconds and rounded seconds. carrier is the short name used for matching.
     * other is set by groupSmallDurations and reset to 0 by buildDurationSummary.
     */
    public static class CarrierDuration implements Parcelable {
        String carrier;
        int other;
        int cached_duration;
        int fullMinutesDuration;
        List<CallData> callData;

        public static final Creator<CarrierDuration> CREATOR = new Creator<CarrierDuration>() {
            @Override
            public CarrierDuration createFromParcel(Parcel in) {
                return new CarrierDuration(in);
            }

            @Override
            public CarrierDuration[] newArray(int size) {
                return new CarrierDuration[size];
            }
        };

        CarrierDuration(String carrier, int isOther, int duration, int fullMinutesDuration, List<CallData> callData) {
            this.carrier = carrier;
            this.other = isOther;
            this.cached_duration = duration;
            this.fullMinutesDuration = fullMinutesDuration;
            this.callData = callData;
        }

        /**
         * callData is created before readTypedList fills it; the read order is carrier, other, the
         * two totals, then the calls.
         */
        private CarrierDuration(Parcel in) {
            callData = new ArrayList<>();
            carrier = in.readString();
            other = in.readInt();
            cached_duration = in.readInt();
            fullMinutesDuration = in.readInt();
            in.readTypedList(callData, CallData.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(carrier);
            dest.writeInt(other);
            dest.writeInt(cached_duration);
            dest.writeInt(fullMinutesDuration);
            dest.writeTypedList(callData);
        }
    }

    /**
     * All carriers for one month. period is the month-name-and-year label built while loading; it
     * is shown in the period spinner and matched with equals by findPeriodIndex.
     */
    public static class CallLogStatisticPeriod implements Parcelable {
        String period;
        List<CarrierDuration> carrierDurations;

        public static final Creator<CallLogStatisticPeriod> CREATOR = new Creator<CallLogStatisticPeriod>() {
            @Override
            public CallLogStatisticPeriod createFromParcel(Parcel in) {
                return new CallLogStatisticPeriod(in);
            }

            @Override
            public CallLogStatisticPeriod[] newArray(int size) {
                return new CallLogStatisticPeriod[size];
            }
        };

        CallLogStatisticPeriod(String period, List<CarrierDuration> carrierDurations) {
            this.period = period;
            this.carrierDurations = carrierDurations;
        }

        /**
         * The read order, period then the carrier list, must match writeToParcel.
         */
        private CallLogStatisticPeriod(Parcel in) {
            carrierDurations = new ArrayList<>();
            period = in.readString();
            in.readTypedList(carrierDurations, CarrierDuration.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(period);
            dest.writeTypedList(carrierDurations);
        }
    }

    /**
     * sim_slot is the value from findSimSlot, with 0 when it was -1. It is not a position in
     * any list.
     */
    public static class CallLogStatisticSim implements Parcelable {
        int sim_slot;
        List<CallLogStatisticPeriod> periods;

        public static final Creator<CallLogStatisticSim> CREATOR = new Creator<CallLogStatisticSim>() {
            @Override
            public CallLogStatisticSim createFromParcel(Parcel in) {
                return new CallLogStatisticSim(in);
            }

            @Override
            public CallLogStatisticSim[] newArray(int size) {
                return new CallLogStatisticSim[size];
            }
        };

        CallLogStatisticSim(int slot, List<CallLogStatisticPeriod> periods) {
            this.sim_slot = slot;
            this.periods = periods;
        }

        private CallLogStatisticSim(Parcel in) {
            periods = new ArrayList<>();
            sim_slot = in.readInt();
            in.readTypedList(periods, CallLogStatisticPeriod.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(sim_slot);
            dest.writeTypedList(periods);
        }
    }

    /**
     * Root of the call tree for one CallLog type value, with one child per SIM slot seen among
     * calls of that type.
     */
    public static class CallTypeGroup implements Parcelable {
        int call_type;
        List<CallLogStatisticSim> sims;

        public static final Creator<CallTypeGroup> CREATOR = new Creator<CallTypeGroup>() {
            @Override
            public CallTypeGroup createFromParcel(Parcel in) {
                return new CallTypeGroup(in);
            }

            @Override
            public CallTypeGroup[] newArray(int size) {
                return new CallTypeGroup[size];
            }
        };

        CallTypeGroup(int callType, List<CallLogStatisticSim> sims) {
            this.call_type = callType;
            this.sims = sims;
        }

        /**
         * call_type is read before the SIM list, in the same order writeToParcel writes them.
         */
        private CallTypeGroup(Parcel in) {
            sims = new ArrayList<>();
            call_type = in.readInt();
            in.readTypedList(sims, CallLogStatisticSim.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(call_type);
            dest.writeTypedList(sims);
        }
    }

    /**
     * Reads outgoing and incoming calls in one query and builds callGroups off the UI thread.
     * callType is only the type drawn when it finishes. The two maps cache per raw number the
     * resolved name and the full carrier response, so each number is looked up once per run.
     */
    private class CallLogLoadTask extends AsyncTask<Void, Integer, Void> {

        private int callType;
        Map<String,Object> numberNames = new HashMap<>();
        Map<String,Object> numberCarriers = new HashMap<>();

        CallLogLoadTask(int callType) {
            this.callType = callType;
        }

        @Override
        protected void onPreExecute() {
            // The current orientation is locked while the task runs so a rotation does not
            // recreate the activity mid-load. onPostExecute, onCancelled and the cancel button
            // unlock it.
            if (!CarrierUtils.isActivityGone(ActivityStatistic.this)) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                showProgress(getString(R.string.wait), getString(R.string.analyze_statictic));
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A fresh tree replaces any earlier one, so a reload after the SEPARATE_SIM toggle
            // rebuilds every branch.
            callGroups = new ArrayList<>();
            List<CarrierUtils.PrefixRule> cards = new ArrayList<>();
            List<String> subscriptionIds = new ArrayList<>();
            // Reset to 1 on each run; it is raised only when SIM separation is on and the
            // subscription list can be read.
            simCount = 1;
            Boolean showSimInfo = prefs.getBoolean("SEPARATE_SIM", true);
            // SubscriptionManager is available from API 22, hence the check above Lollipop. With
            // SEPARATE_SIM off or on older releases every call counts as one SIM.
            if (showSimInfo && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                try {
                    SubscriptionManager subManager = SubscriptionManager.from(ActivityStatistic.this.asContext());
                    List<SubscriptionInfo> infoList = subManager.getActiveSubscriptionInfoList();
                    // Each active subscription becomes a PrefixRule pairing its list position with
                    // its ICC id; findSimSlot later matches calls against these.
                    simCount = infoList.size();
                    for (int i = 0; i < simCount; i++) {
                        String iccid = infoList.get(i).getIccId();
                        cards.add(new CarrierUtils.PrefixRule(i, iccid));
                    }
                    // Distinct subscription ids found in the log are collected only for multi-SIM
                    // devices. Ids are skipped when they repeat or are one non-digit character,
                    // and they come in ascending order.
                    if (simCount > 1) {
                        Cursor cursor = null;
                        try {
                            String[] queryColumns = {"subscription_id"};
                            String query = "subscription_id IS NOT NULL";
                            cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, queryColumns, query, null, "subscription_id ASC");
                            if (cursor != null) {
                                while (cursor.moveToNext() && !isCancelled()) {
                                    String sub = cursor.getString(cursor.getColumnIndex("subscription_id"));
                                    if (!TextUtils.isEmpty(sub)) {
                                        if ((sub.length() == 1 && !sub.matches("[0-9]+")) || subscriptionIds.contains(sub)) {
                                        } else {
                                            subscriptionIds.add(sub);
                                        }
                                    }
                                }
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    // Without subscription ids in the call log the calls can't be split by SIM
                    if (simCount > 1 && subscriptionIds.size() == 0) {
                        simCount = 1;
                    }
                }
            }

            Cursor managedCursor = null;
            try {
                // placeholderQuery(2) gives "?,?", so the filter is TYPE IN (?,?) with outgoing
                // and incoming as arguments. Newest rows come first, so periods join the tree
                // newest first and the period spinner lists the latest month at the top.
                String sSelection = CallLog.Calls.TYPE + " IN (" + placeholderQuery(2) + ")";
                String sSelectionArgs[] = new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE), String.valueOf(CallLog.Calls.INCOMING_TYPE)};
                managedCursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, sSelection, sSelectionArgs, CallLog.Calls.DATE + " DESC");
                if (managedCursor != null) {
                    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    // The bar's maximum is the row count. row only advances for calls that reach
                    // the end of the loop, so rows skipped by continue leave it short of the
                    // maximum.
                    progressDialog.setMax(managedCursor.getCount());
                    int row = 0;
                    // isCancelled() is checked before every row, so the cancel button stops the
                    // loop at the next row.
                    while (managedCursor.moveToNext() && !isCancelled()) {
                        String phnum = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.NUMBER));
                        if (TextUtils.isEmpty(phnum))
                            continue;
                        int type = Integer.parseInt(managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.TYPE)));
                        String callDate = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.DATE));
                        final Date callDayTime = new Date(Long.valueOf(callDate));
                        // The period label takes the two-digit month, parses it back to a Date and
                        // formats it as a standalone month name in the default locale. Adding a
                        // space and the four-digit year gives the label the period spinner shows.
                        final CharSequence years = DateFormat.format("yyyy", callDayTime);
                        final CharSequence months = DateFormat.format("MM", callDayTime);
                        final SimpleDateFormat month_date = new SimpleDateFormat("MM", Locale.getDefault());
                        final SimpleDateFormat month_name = new SimpleDateFormat("LLLL", Locale.getDefault());
                        String month_name_text = null;
                        try {
                            Date month_text = month_date.parse(String.valueOf(months));
                            month_name_text = month_name.format(month_text);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        String period = month_name_text + " " + years;
                        String callName = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                        // When the log has no cached name, the name is resolved once per number:
                        // the R.string.neizvestno text unless CarrierUtils.getContactName returns
                        // something other than "NO_CONTACT_INFORMATION". It is then served from
                        // numberNames.
                        if (callName == null || callName.trim().equals("")) {
                            if (numberNames.get(phnum) == null) {
                                callName = getString(R.string.neizvestno);
                                String contactName = CarrierUtils.getContactName(phnum, ActivityStatistic.this);
                                if (!contactName.equals("NO_CONTACT_INFORMATION"))
                                    callName = contactName;
                                numberNames.put(phnum, callName);
                            } else {
                                callName = numberNames.get(phnum).toString();
                            }
                        }
                        int duration = Integer.parseInt(managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.DURATION)));
                        // Duration rounded up to whole minutes
                        int duration_full_min = duration;
                        if (duration > 0) {
                            if (duration < 60) {
                                duration_full_min = 60;
                            } else {
                                if (duration % 60 != 0) {
                                    duration_full_min = duration + (60 - duration % 60);
                                }
                            }
                        }
                        String country_iso;
                        String subscription_id = "";
                        int phone_card_index;
                        String phone_number;
                        // The subscription_id column is read only from Lollipop on. On older
                        // releases the id stays empty when passed to findSimSlot.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            subscription_id = managedCursor.getString(managedCursor.getColumnIndex("subscription_id"));
                        }
                        // A result of -2 leaves the call out of the statistics entirely.
                        phone_card_index = CarrierUtils.findSimSlot(cards, subscription_id, subscriptionIds);
                        if (phone_card_index < 0) {
                            if (phone_card_index == -2)
                                continue;
                            else if (phone_card_index == -1)
                                phone_card_index = 0;
                        }
                        String carrierName;
                        final String carrier_response;
                        // A new number is normalized, converted to international form and given a
                        // plus prefix per prefs. Before Lollipop the country comes from the
                        // network; later it comes from the row's COUNTRY_ISO. The lookup thread is
                        // joined at once, so it runs in step with this loop.
                        if(numberCarriers.get(phnum) == null){
                            phone_number = CarrierUtils.normalizePhone(phnum);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                country_iso = tm.getNetworkCountryIso();
                                phone_number = CarrierUtils.toInternationalFormat(phone_number, country_iso);
                            } else {
                                country_iso = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.COUNTRY_ISO));
                                phone_number = CarrierUtils.toInternationalFormat(phone_number, country_iso);
                            }
                            phone_number = CarrierUtils.addPlusPrefix(phone_number, prefs.getBoolean("show_short_numbers", false), prefs.getString("region_code", ""));
                            Map<String, Object> param = new HashMap<>();
                            param.put("NUMBER", phone_number);
                            param.put("CONTEXT",ActivityStatistic.this);
                            NumberLookupThread numberLookupThread = new NumberLookupThread(param);
                            numberLookupThread.start();
                            try {
                                numberLookupThread.join();
                            } catch (InterruptedException ignored) {
                            }
                            Map<String, Object> response = numberLookupThread.getResult();
                            // A response equal to the R.string.no_data text skips the call. It is
                            // not cached, so that number is looked up again on its next row.
                            carrier_response = response.get("NumberInfo").toString();
                            if (carrier_response.equals(getString(R.string.no_data)))
                                continue;
                            carrierName = carrier_response;
                            // For a multi-line response the short name is the normalized first
                            // line. The full response is cached and stored on each CallData as the
                            // text shown in detail rows.
                            if(carrier_response.contains("\r\n")){
                                carrierName = normalizeCarrier(carrier_response.split("\r\n")[0]);
                            }
                            numberCarriers.put(phnum,carrier_response);
                        }else{
                            // The cache holds the full response, so the short name is derived
                            // again in the same way as for a first lookup.
                            carrier_response = numberCarriers.get(phnum).toString();
                            if(carrier_response.contains("\r\n")){
                                carrierName = normalizeCarrier(carrier_response.split("\r\n")[0]);
                            }else{
                                carrierName = carrier_response;
                            }
                        }
                        // The call is filed by walking type, SIM position, period and carrier. At
                        // the first level with no match, an add method builds the rest of the path
                        // holding just this call. For example, a first call of a new month on a
                        // known type and SIM goes to addCallToExistingSim.
                        int categoryIndex = findCallTypeIndex(type);
                        if (categoryIndex == -1) {
                            addCallToNewType(type, callName, phnum, duration, duration_full_min, callDayTime, carrierName, period, phone_card_index, carrier_response);
                        } else {
                            // findSimIndex searches sims by sim_slot. The simIndex it returns
                            // is a position in that list, not a slot number.
                            int simIndex = findSimIndex(categoryIndex, phone_card_index);
                            if (simIndex == -1) {
                                addCallToExistingType(categoryIndex, callName, phnum, duration, duration_full_min, callDayTime, carrierName, period, phone_card_index, carrier_response);
                            } else {
                                int monthIndex = findPeriodIndex(categoryIndex, simIndex, period);
                                if (monthIndex == -1) {
                                    addCallToExistingSim(categoryIndex, simIndex, callName, phnum, duration, duration_full_min, callDayTime, carrierName, period, carrier_response);
                                } else {
                                    // findCarrierIndex matches on the short carrierName, so calls
                                    // whose full responses differ only after the first line share
                                    // one CarrierDuration.
                                    int carrierIndex = findCarrierIndex(categoryIndex, simIndex, monthIndex, carrierName);
                                    if (carrierIndex == -1) {
                                        addCallToExistingPeriod(categoryIndex, simIndex, monthIndex, callName, phnum, duration, duration_full_min, callDayTime, carrierName, carrier_response);
                                    } else {
                                        // Only an existing carrier needs its totals raised here;
                                        // the add methods seed the totals from their first call
                                        // through the CarrierDuration constructor.
                                        callGroups.get(categoryIndex).sims.get(simIndex).periods.get(monthIndex).carrierDurations.get(carrierIndex).cached_duration += duration;
                                        callGroups.get(categoryIndex).sims.get(simIndex).periods.get(monthIndex).carrierDurations.get(carrierIndex).fullMinutesDuration += duration_full_min;
                                        addCallToExistingCarrier(categoryIndex, simIndex, monthIndex, carrierIndex, callName, phnum, duration, duration_full_min, callDayTime, carrier_response);
                                    }
                                }
                            }
                        }
                        row++;
                        publishProgress(row);
                    }
                }
            } finally {
                if (managedCursor != null)
                    managedCursor.close();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }

        /**
         * The chart shown is the type that started the load, though both types are now in
         * callGroups.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (callGroups != null) {
                refreshChart(callType);
            }
        }

        @Override
        protected void onCancelled() {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        /**
         * Maps a few carrier spellings to one fixed form: one name by case-insensitive exact
         * match, two others by substring. Any other text comes back unchanged.
         */
        String normalizeCarrier(String carrier){
            String result = carrier;
            if(carrier.toLowerCase(Locale.getDefault()).equals("мегафон")){
                result = "МегаФон";
            }else if(carrier.contains("Tele2")){
                result = "Tele2";
            }else if(carrier.contains("СМАРТС")){
                result = "СМАРТС";
            }
            return result;
        }

        /**
         * Builds n comma-separated "?" marks, for example 3 gives "?,?,?". The builder's capacity
         * is exactly 2n - 1 characters, so n must be at least 1; 0 would ask for a negative
         * capacity.
         */
        String placeholderQuery(int length) {
            final StringBuilder query = new StringBuilder(length * 2 - 1);
            query.append("?");
            for (int i = 1; i < length; i++) {
                query.append(",?");
            }
            return query.toString();
        }

        /**
         * Replaces any visible dialog with a horizontal progress dialog that keeps the screen on
         * and ignores back and outside taps. Its neutral button is the only way to stop the task,
         * calling cancel(true), which the row loop notices through isCancelled().
         */
        public void showProgress(String title, String message) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            progressDialog = new ProgressDialog(ActivityStatistic.this);
            if(progressDialog.getWindow() != null) {
                progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.setProgress(0);
            progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(ActivityStatistic.this, getString(R.string.operation_aborted), Toast.LENGTH_SHORT).show();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    CallLogLoadTask.this.cancel(true);
                }
            });
            progressDialog.show();
        }

        /**
         * Starts a whole new type branch: one SIM, one period, one carrier and one call. The short
         * name is stored on CarrierDuration and the full response on CallData.
         */
        void addCallToNewType(int type, String callName, String phnum, int duration, int duration_full, Date datetime, String carrier_name, String period, int sim_card_index, String completeCarrierName) {
            CallData callData = new CallData(callName, phnum, completeCarrierName, duration, duration_full, datetime);
            List<CallData> callsData = new ArrayList<>();
            callsData.add(callData);
            CarrierDuration carrierDuration = new CarrierDuration(carrier_name, 0, duration, duration_full, callsData);
            List<CarrierDuration> carrierDurations = new ArrayList<>();
            carrierDurations.add(carrierDuration);
            CallLogStatisticPeriod call_log_statistic_period = new CallLogStatisticPeriod(period, carrierDurations);
            List<CallLogStatisticPeriod> periodList = new ArrayList<>();
            periodList.add(call_log_statistic_period);
            CallLogStatisticSim statisticSim = new CallLogStatisticSim(sim_card_index, periodList);
            List<CallLogStatisticSim> statisticSims = new ArrayList<>();
            statisticSims.add(statisticSim);
            CallTypeGroup callTypeGroup = new CallTypeGroup(type, statisticSims);
            callGroups.add(callTypeGroup);
        }

        /**
         * Appends a new SIM branch under an existing type, seeded with this call as its only
         * period, carrier and call.
         */
        void addCallToExistingType(int categoryIndex, String callName, String phnum, int duration, int duration_full, Date datetime, String carrier_name, String period, int sim_card_index, String completeCarrierName) {
            CallData callData = new CallData(callName, phnum, completeCarrierName, duration, duration_full, datetime);
            List<CallData> callsData = new ArrayList<>();
            callsData.add(callData);
            CarrierDuration carrierDuration = new CarrierDuration(carrier_name, 0, duration, duration_full, callsData);
            List<CarrierDuration> carrierDurations = new ArrayList<>();
            carrierDurations.add(carrierDuration);
            CallLogStatisticPeriod call_log_statistic_period = new CallLogStatisticPeriod(period, carrierDurations);
            List<CallLogStatisticPeriod> periodList = new ArrayList<>();
            periodList.add(call_log_statistic_period);
            CallLogStatisticSim statisticSim = new CallLogStatisticSim(sim_card_index, periodList);
            callGroups.get(categoryIndex).sims.add(statisticSim);
        }

        /**
         * Appends a new period under an existing SIM, seeded with one carrier that holds only this
         * call.
         */
        void addCallToExistingSim(int categoryIndex, int simIndex, String callName, String phnum, int duration, int duration_full, Date datetime, String carrier_name, String month, String completeCarrier) {
            CallData callData = new CallData(callName, phnum, completeCarrier, duration, duration_full, datetime);
            List<CallData> callsData = new ArrayList<>();
            callsData.add(callData);
            CarrierDuration carrierDuration = new CarrierDuration(carrier_name, 0, duration, duration_full, callsData);
            List<CarrierDuration> carrierDurations = new ArrayList<>();
            carrierDurations.add(carrierDuration);
            CallLogStatisticPeriod call_log_statistic_period = new CallLogStatisticPeriod(month, carrierDurations);
            callGroups.get(categoryIndex).sims.get(simIndex).periods.add(call_log_statistic_period);
        }

        /**
         * Adds a new carrier to an existing period with this call as its first entry and its
         * totals.
         */
        void addCallToExistingPeriod(int categoryIndex, int simIndex, int periodIndex, String callName, String phnum, int duration, int duration_full, Date datetime, String carrier_name, String completeCarrier) {
            CallData callData = new CallData(callName, phnum, completeCarrier, duration, duration_full, datetime);
            List<CallData> callsData = new ArrayList<>();
            callsData.add(callData);
            CarrierDuration carrierDuration = new CarrierDuration(carrier_name, 0, duration, duration_full, callsData);
            callGroups.get(categoryIndex).sims.get(simIndex).periods.get(periodIndex).carrierDurations.add(carrierDuration);
        }

        /**
         * Only appends the call. The caller has already added its durations to the carrier's
         * totals.
         */
        void addCallToExistingCarrier(int categoryIndex, int simIndex, int periodIndex, int carrierIndex, String callName, String phnum, int duration, int duration_full, Date datetime, String completeCarrier) {
            CallData callData = new CallData(callName, phnum, completeCarrier, duration, duration_full, datetime);
            callGroups.get(categoryIndex).sims.get(simIndex).periods.get(periodIndex).carrierDurations.get(carrierIndex).callData.add(callData);
        }
    }

    /**
     * Resolves the carrier of every usable number in the address book and groups contacts by short
     * carrier name into contactGroups.
     */
    private class ContactLoadTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {
            if (!CarrierUtils.isActivityGone(ActivityStatistic.this)) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                showProgress(getString(R.string.wait), getString(R.string.analyze_statictic));
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ActivityStatistic.this.asContext());
            contactGroups = new ArrayList<>();
            Set<String> filters = new ArraySet<>();
            // The all-account tag and an empty search text are passed to CarrierUtils.loadContacts
            // as its filter set and search text.
            filters.add(getString(R.string.all_account_tag));
            String searchText = "";
            LongSparseArray<CarrierData> contacts = CarrierUtils.loadContacts(ActivityStatistic.this, searchText, filters);
            // Progress counts contacts, not numbers; it advances once per contact after all its
            // numbers are handled.
            progressDialog.setMax(contacts.size());
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            List<String> numbers = new ArrayList<>();
            int index = 0;
            for (int i = 0; i < contacts.size(); i++) {
                for (int j = 0; j < contacts.valueAt(i).entries.size(); j++) {
                    String phone_number = contacts.valueAt(i).entries.get(j).getNumber();
                    String displayName = contacts.valueAt(i).name;
                    // Skipped numbers: null, starting with "*", normalized to fewer than 5
                    // characters, or exactly 5 starting with "0". For example "01234" is skipped
                    // and "12345" is kept.
                    if (phone_number == null)
                        continue;
                    if (phone_number.startsWith("*"))
                        continue;
                    String normalized = CarrierUtils.normalizePhone(phone_number);
                    if (normalized.length() < 5 || (normalized.length() == 5 && normalized.startsWith("0")))
                        continue;
                    // Unlike the call log, the country here always comes from the current network.
                    String formatted = CarrierUtils.addPlusPrefix(CarrierUtils.toInternationalFormat(normalized, tm.getNetworkCountryIso()), prefs.getBoolean("show_short_numbers", false), prefs.getString("region_code", ""));
                    // Numbers are deduplicated by their formatted form, so a number shared by two
                    // contacts is counted only for the first.
                    if (numbers.contains(formatted))
                        continue;
                    numbers.add(formatted);
                    Map<String, Object> param = new HashMap<>();
                    param.put("NUMBER", formatted);
                    param.put("CONTEXT",ActivityStatistic.this);
                    NumberLookupThread numberLookupThread = new NumberLookupThread(param);
                    numberLookupThread.start();
                    try {
                        numberLookupThread.join();
                    } catch (InterruptedException ignored) {
                    }
                    Map<String, Object> response = numberLookupThread.getResult();
                    String carrier = response.get("NumberInfo").toString();
                    String completeCarrierName;
                    // A response ending in "\r\n " is used whole once that trailing sequence is
                    // removed. A multi-line response is grouped by its normalized first line but
                    // shown in full. A single line is used as is.
                    if (carrier.endsWith("\r\n ")) {
                        carrier = carrier.substring(0, carrier.length() - "\r\n ".length());
                        completeCarrierName = carrier;
                    } else if (carrier.contains("\r\n")) {
                        completeCarrierName = carrier;
                        carrier = normalizeCarrier(carrier.split("\r\n")[0]);
                    } else {
                        completeCarrierName = carrier;
                    }
                    // Groups are keyed by the short carrier name, so numbers whose full responses
                    // differ after the first line still share one group.
                    int groupIndex = findContactIndex(carrier);
                    if (groupIndex == -1) {
                        addContactGroup(displayName, phone_number, completeCarrierName, carrier);
                    } else {
                        addContactToGroup(groupIndex, displayName, phone_number, completeCarrierName);
                    }
                }
                index++;
                publishProgress(index);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The contact chart needs no SIM or period choice, so it is drawn directly from
            // contactGroups.
            if (contactGroups != null) {
                hideSpinners();
                updatePieChart(contactsKey,buildPieEntries());
                refreshList(true);
            }
        }

        @Override
        protected void onCancelled() {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            Toast.makeText(ActivityStatistic.this, getString(R.string.operation_aborted), Toast.LENGTH_SHORT).show();
        }

        String normalizeCarrier(String carrier){
            String result = carrier;
            if(carrier.toLowerCase(Locale.getDefault()).equals("мегафон")){
                result = "МегаФон";
            }else if(carrier.contains("Tele2")){
                result = "Tele2";
            }else if(carrier.contains("СМАРТС")){
                result = "СМАРТС";
            }
            return result;
        }

        void addContactGroup(String displayName, String phoneNumber, String completeCarrierName, String carrierName) {
            ContactData contactData = new ContactData(displayName, phoneNumber, completeCarrierName);
            List<ContactData> contactsData = new ArrayList<>();
            contactsData.add(contactData);
            ContactGroup contactGroup = new ContactGroup(carrierName, 0, contactsData);
            contactGroups.add(contactGroup);
        }

        /**
         * Appends a contact to an existing group; its size is the group's slice value.
         */
        void addContactToGroup(int groupIndex, String displayName, String phoneNumber, String completeCarrierName) {
            ContactData contactData = new ContactData(displayName, phoneNumber, completeCarrierName);
            contactGroups.get(groupIndex).contacts.add(contactData);
        }

        public void showProgress(String title, String message) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            progressDialog = new ProgressDialog(ActivityStatistic.this);
            if(progressDialog.getWindow() != null) {
                progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.setProgress(0);
            progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(ActivityStatistic.this, getString(R.string.operation_aborted), Toast.LENGTH_SHORT).show();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    ContactLoadTask.this.cancel(true);
                }
            });
            progressDialog.show();
        }
    }

    private void dismissProgress()
    {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses any progress dialog before the activity is destroyed, so no dialog window is
        // left open.
        dismissProgress();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_stat,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // Home goes back with a shared-element finish.
                supportFinishAfterTransition();
                return true;
            case R.id.full_minute:
                // Whole-minute rounding only applies to calls, so on the contact view the toggle
                // just shows a toast.
                if (selectedKey != null && selectedKey.equals(contactsKey)) {
                    Toast.makeText(asContext(), getString(R.string.canceled), Toast.LENGTH_SHORT).show();
                    return true;
                }
                // The pref is set to match the item's new checked state. Both raw and rounded
                // totals are already stored, so the chart is redrawn without a reload.
                boolean use_full_minutes = prefs.getBoolean("FULL_MINUTES", false);
                if(item.isChecked()){
                    if(use_full_minutes){
                        prefs.edit().putBoolean("FULL_MINUTES", false).apply();
                    }
                    item.setChecked(false);
                }else{
                    if(!use_full_minutes){
                        prefs.edit().putBoolean("FULL_MINUTES", true).apply();
                    }
                    item.setChecked(true);
                }
                if (selectedKey.equals(outgoingKey)){
                    refreshChart(CallLog.Calls.OUTGOING_TYPE);
                }
                if (selectedKey.equals(incomingKey)){
                    refreshChart(CallLog.Calls.INCOMING_TYPE);
                }
                return true;
            case R.id.separate_sims:
                if (selectedKey != null && selectedKey.equals(contactsKey)) {
                    Toast.makeText(asContext(), getString(R.string.canceled), Toast.LENGTH_SHORT).show();
                    return true;
                }
                // Splitting by SIM happens while loading, so after the pref changes the call log
                // is loaded again for the current call type.
                boolean use_separate_sim = prefs.getBoolean("SEPARATE_SIM", true);
                if (item.isChecked()) {
                    if (use_separate_sim) {
                        prefs.edit().putBoolean("SEPARATE_SIM", false).apply();
                    }
                    item.setChecked(false);
                } else {
                    if (!use_separate_sim) {
                        prefs.edit().putBoolean("SEPARATE_SIM", true).apply();
                    }
                    item.setChecked(true);
                }
                if (selectedKey != null){
                    if (selectedKey.equals(outgoingKey)){
                        new CallLogLoadTask(CallLog.Calls.OUTGOING_TYPE).execute();
                    }
                    if(selectedKey.equals(incomingKey)){
                        new CallLogLoadTask(CallLog.Calls.INCOMING_TYPE).execute();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The SIM toggle is shown only with READ_PHONE_STATE granted, on API 22 or later, and with
        // more than one active subscription; otherwise it is hidden.
        boolean multiSim = false;
        if (ContextCompat.checkSelfPermission(asContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
                SubscriptionManager subManager = SubscriptionManager.from(asContext());
                List<SubscriptionInfo> infoList = subManager.getActiveSubscriptionInfoList();
                if (infoList != null && infoList.size() > 1) {
                    multiSim = true;
                }
            }
        }
        MenuItem mSettings = menu.findItem(R.id.stat_settings);
        IconicsDrawable settingsIcon = new IconicsDrawable(asContext())
                .icon(GoogleMaterial.Icon.gmd_settings)
                .color(Color.WHITE)
                .sizeDp(CarrierUtils.TITLE_SIZE);
        mSettings.setIcon(settingsIcon);
        MenuItem mItem = menu.findItem(R.id.separate_sims);
        if (multiSim) {
            mItem.setChecked(prefs.getBoolean("SEPARATE_SIM", true));
        } else {
            mItem.setVisible(false);
        }
        MenuItem mFull = menu.findItem(R.id.full_minute);
        mFull.setChecked(prefs.getBoolean("FULL_MINUTES", false));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The two trees, the slice items and the selected key are saved; all are Parcelable, so a
        // recreated activity can redraw without a new query.
        outState.putParcelableArrayList("list_call_log", callGroups);
        outState.putParcelableArrayList("list_ab", contactGroups);
        outState.putParcelableArrayList("_list_for_pie", pieEntries);
        outState.putString("KEY_WORD", selectedKey);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs before the first layout, so the category spinner's first selection callback
        // sees the restored trees and redraws from them instead of starting a new load.
        callGroups = savedInstanceState.getParcelableArrayList("list_call_log");
        contactGroups = savedInstanceState.getParcelableArrayList("list_ab");
        pieEntries = savedInstanceState.getParcelableArrayList("_list_for_pie");
        selectedKey = savedInstanceState.getString("KEY_WORD");
    }

    /**
     * Asks for one permission through Dexter. A grant starts the matching load, a denial shows a
     * toast, and a rationale dialog must be confirmed before the system prompt continues.
     */
    public void requestPermission(final String permission) {
        Dexter.withActivity(ActivityStatistic.this)
                .withPermission(permission)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response)
                    {
                        loadForPermission(permission);
                    }
                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response){
                        Toast.makeText(ActivityStatistic.this, getString(R.string.no_access) ,Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest request, final PermissionToken token){
                        String dial_title = "";
                        String dial_message = "";
                        // Both permissions use the same title and message strings.
                        if(permission.equals(Manifest.permission.READ_CALL_LOG)){
                            dial_title = getString(R.string.access_phone);
                            dial_message = getString(R.string.access_phone_for_continue);
                        }
                        if(permission.equals(Manifest.permission.READ_CONTACTS)){
                            dial_title = getString(R.string.access_phone);
                            dial_message = getString(R.string.access_phone_for_continue);
                        }
                        new MaterialDialog.Builder(asContext()).title(dial_title).content(dial_message).positiveText(R.string.OK).cancelable(false).onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                token.continuePermissionRequest();
                            }
                        }).show();
                    }
                }).check();
    }

    public void loadForPermission(String permission) {
        switch (permission){
            // Only the call type named by selectedKey is drawn after loading; a null key starts no
            // load.
            case Manifest.permission.READ_CALL_LOG:
                if(selectedKey != null) {
                    if (selectedKey.equals(outgoingKey)) {
                        new CallLogLoadTask(CallLog.Calls.OUTGOING_TYPE).execute();
                    }
                    if (selectedKey.equals(incomingKey)) {
                        new CallLogLoadTask(CallLog.Calls.INCOMING_TYPE).execute();
                    }
                }
                break;
            case Manifest.permission.READ_CONTACTS:
                new ContactLoadTask().execute();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The first press only shows a toast and opens a three-second window. A second press
        // inside that window leaves, and the timer's finish closes the window again.
        if(!exitPending) {
            Toast.makeText(ActivityStatistic.this, getString(R.string.leaveStatisticsScreen), Toast.LENGTH_SHORT).show();
            exitPending = true;
            new CountDownTimer(3000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    exitPending = false;
                }
            }.start();
        }else {
            super.onBackPressed();
        }
    }

    /**
     * With no branch for the type, both spinners lose their adapters, so their selections become
     * null and refreshChart takes its empty-chart path.
     */
    public void refreshSpinners(int type) {
        int typeIndex = findCallTypeIndex(type);
        if (typeIndex != -1) {
            fillSimSpinner(typeIndex);
            fillPeriodSpinner(typeIndex);
        } else {
            periodSpinner.setAdapter(null);
            simSpinner.setAdapter(null);
        }
    }

    /**
     * Slot 0 is "SIM 1", slot 1 is "SIM 2", and any other slot n is simPrefix, a space and n; for
     * example 2 gives "unknown 2".
     */
    String simLabel(int simIndex) {
        String sim;
        switch(simIndex){
            case 0:
                sim = "SIM 1";
                break;
            case 1:
                sim = "SIM 2";
                break;
            default:
                sim = String.format("%s %s", simPrefix, String.valueOf(simIndex));
                break;
        }
        return sim;
    }

    /**
     * Inverse of simLabel. "SIM 1" gives 0 and "SIM 2" gives 1. Any other label is read as the
     * number after simPrefix and one space: "unknown 2" skips 8 characters and parses "2". A label
     * of neither form throws NumberFormatException.
     */
    int parseSimIndex(String simData) {
        int simIndex;
        switch(simData){
            case "SIM 1":
                simIndex = 0;
                break;
            case "SIM 2":
                simIndex = 1;
                break;
            default:
                simIndex = -1;
                break;
        }
        switch(simIndex){
            case 0:
                simIndex = 0;
                break;
            case 1:
                simIndex = 1;
                break;
            default:
                simIndex = Integer.valueOf(simData.substring(simPrefix.length() + 1,simData.length()));
                break;
        }
        return simIndex;
    }

    /**
     * Linear first-match search returning a position in callGroups, or -1. It also returns -1
     * while callGroups is null.
     */
    public int findCallTypeIndex(int callType) {
        int index = -1;
        if (callGroups == null) {
            return index;
        }
        for (int i = 0; i < callGroups.size(); i++) {
            if (callGroups.get(i).call_type == callType) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Matches by sim_slot and returns the position inside sims; callers must pass this position,
     * not the slot, to the deeper find methods.
     */
    public int findSimIndex(int categoryIndex, int simIndex) {
        int index = -1;
        for (int i = 0; i < callGroups.get(categoryIndex).sims.size(); i++) {
            if (callGroups.get(categoryIndex).sims.get(i).sim_slot == simIndex) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * simIndex here is a position in sims, as returned by findSimIndex.
     */
    public int findPeriodIndex(int categoryIndex, int simIndex, String period) {
        int index = -1;
        for (int i = 0; i < callGroups.get(categoryIndex).sims.get(simIndex).periods.size(); i++) {
            if (callGroups.get(categoryIndex).sims.get(simIndex).periods.get(i).period.equals(period)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Matches the short carrier name exactly and returns the first hit, or -1.
     */
    public int findCarrierIndex(int categoryIndex, int simIndex, int monthIndex, String carrier) {
        int index = -1;
        for (int i = 0; i < callGroups.get(categoryIndex).sims.get(simIndex).periods.get(monthIndex).carrierDurations.size(); i++) {
            if (callGroups.get(categoryIndex).sims.get(simIndex).periods.get(monthIndex).carrierDurations.get(i).carrier.equals(carrier)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * One item per carrier group, valued by its contact count.
     */
    ArrayList<CarrierUtils.CarrierItem> buildContactSummaries() {
        ArrayList<CarrierUtils.CarrierItem> summary = new ArrayList<>();
        for (int i = 0; i < contactGroups.size(); i++) {
            summary.add(new CarrierUtils.CarrierItem(contactGroups.get(i).displayName, contactGroups.get(i).contacts.size()));
        }
        return summary;
    }

    /**
     * Returns -1 while contactGroups is null or no group has this name.
     */
    public int findContactIndex(String displayName) {
        int index = -1;
        if (contactGroups == null) return index;
        for (int i = 0; i < contactGroups.size(); i++) {
            if (contactGroups.get(i).displayName.equals(displayName)){
                index = i;
                break;
            }
        }
        return index;
    }

    // Carriers below smallPercent of the total are merged into one OTHERS slice
    private ArrayList<CarrierUtils.CarrierItem> groupSmallContacts(ArrayList<CarrierUtils.CarrierItem> summary) {
        // Example: groups of 60, 35 and 3 contacts total 98, so the boundary is 4.9. The 3 is
        // folded, its group flagged other = 1, the rest sorted largest first, and OTHERS with 3
        // appended last.
        int sum = 0;
        for (int i = 0; i < summary.size(); i++) {
            sum += summary.get(i).getValue();
        }
        double boundary = (double) (sum * smallPercent) / 100;
        int other_sum = 0;
        final ArrayList<CarrierUtils.CarrierItem> toRemove = new ArrayList<>();
        for (int i = 0; i < summary.size(); i++) {
            if (summary.get(i).getValue() < boundary) {
                other_sum += summary.get(i).getValue();
                toRemove.add(summary.get(i));
                for (int j = 0; j < contactGroups.size(); j++) {
                    if (contactGroups.get(j).displayName.equals(summary.get(i).getCarrierName())) {
                        contactGroups.get(j).other = 1;
                    }
                }
            }
        }
        if (toRemove.size() != 0) {
            summary.removeAll(toRemove);
        }
        // Sorted largest first; OTHERS is appended after sorting, so it is always the last slice
        // whatever its size.
        Collections.sort(summary, new Comparator<CarrierUtils.CarrierItem>() {
            @Override
            public int compare(CarrierUtils.CarrierItem first, CarrierUtils.CarrierItem second) {
                return Integer.valueOf(second.getValue()).compareTo(first.getValue());
            }
        });
        if (other_sum != 0) {
            summary.add(new CarrierUtils.CarrierItem(getString(R.string.OTHERS), other_sum));
        }
        return summary;
    }

    /**
     * Values are raw seconds or rounded seconds per FULL_MINUTES. Every carrier's other flag is
     * reset to 0 first, so groupSmallDurations can set the flags again for the current setting.
     */
    ArrayList<CarrierUtils.CarrierItem> buildDurationSummary(int callType, int simIndex, String period) {
        ArrayList<CarrierUtils.CarrierItem> durationSummary = new ArrayList<>();
        int categoryIndex = findCallTypeIndex(callType);
        if (categoryIndex != -1) {
            int simIdx = findSimIndex(categoryIndex, simIndex);
            if (simIdx != -1) {
                int monthIndex = findPeriodIndex(categoryIndex, simIdx, period);
                if (monthIndex != -1) {
                    for (int i = 0; i < callGroups.get(categoryIndex).sims.get(simIdx).periods.get(monthIndex).carrierDurations.size(); i++) {
                        int duration = callGroups.get(categoryIndex).sims.get(simIdx).periods.get(monthIndex).carrierDurations.get(i).cached_duration;
                        if (prefs.getBoolean("FULL_MINUTES", false)) {
                            duration = callGroups.get(categoryIndex).sims.get(simIdx).periods.get(monthIndex).carrierDurations.get(i).fullMinutesDuration;
                        }
                        callGroups.get(categoryIndex).sims.get(simIdx).periods.get(monthIndex).carrierDurations.get(i).other = 0;
                        durationSummary.add(new CarrierUtils.CarrierItem(callGroups.get(categoryIndex).sims.get(simIdx).periods.get(monthIndex).carrierDurations.get(i).carrier, duration));
                    }
                }
            }
        }
        return durationSummary;
    }

    // Drops empty carriers and merges those below smallPercent of the total into OTHERS
    private ArrayList<CarrierUtils.CarrierItem> groupSmallDurations(ArrayList<CarrierUtils.CarrierItem> summary, int callType, int simIndex, String period) {
        // Zero totals are dropped before the sum, so they neither count toward the boundary nor
        // get an OTHERS flag. Example: 600, 300, 20 and 0 give a sum of 920 and a boundary of
        // 46.0, so 20 goes into OTHERS.
        final ArrayList<CarrierUtils.CarrierItem> zeroRemove = new ArrayList<>();
        for (CarrierUtils.CarrierItem carrierItem : summary) {
            if(carrierItem.getValue() == 0){
                zeroRemove.add(carrierItem);
            }
        }
        if (zeroRemove.size() != 0) {
            summary.removeAll(zeroRemove);
        }
        int sum = 0;
        for (int i = 0; i < summary.size(); i++) {
            sum += summary.get(i).getValue();
        }
        double boundary = (double) (sum * smallPercent) / 100;
        int other_sum = 0;
        final ArrayList<CarrierUtils.CarrierItem> toRemove = new ArrayList<>();
        for (int i = 0; i < summary.size(); i++) {
            if (summary.get(i).getValue() < boundary) {
                other_sum += summary.get(i).getValue();
                toRemove.add(summary.get(i));
                // The folded item's CarrierDuration is found again by short name, and the first
                // match is flagged other = 1; buildCallList and the OTHERS detail rows rely on
                // this flag.
                int categoryIndex = findCallTypeIndex(callType);
                if (categoryIndex != -1) {
                    int simIdx = findSimIndex(categoryIndex, simIndex);
                    if (simIdx != -1) {
                        int monthIndex = findPeriodIndex(categoryIndex, simIdx, period);
                        if (monthIndex != -1) {
                            for (int k = 0; k < callGroups.get(categoryIndex).sims.get(simIdx).periods.get(monthIndex).carrierDurations.size(); k++) {
                                if (callGroups.get(categoryIndex).sims.get(simIdx).periods.get(monthIndex).carrierDurations.get(k).carrier.equals(summary.get(i).getCarrierName())) {
                                    callGroups.get(categoryIndex).sims.get(simIdx).periods.get(monthIndex).carrierDurations.get(k).other = 1;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (toRemove.size() != 0) {
            summary.removeAll(toRemove);
        }
        // Same ordering as for contacts: largest first, OTHERS appended at the end.
        Collections.sort(summary, new Comparator<CarrierUtils.CarrierItem>() {
            @Override
            public int compare(CarrierUtils.CarrierItem first, CarrierUtils.CarrierItem second) {
                return Integer.valueOf(second.getValue()).compareTo(first.getValue());
            }
        });
        if (other_sum != 0) {
            summary.add(new CarrierUtils.CarrierItem(getString(R.string.OTHERS), other_sum));
        }
        return summary;
    }

    /**
     * Enlarges the whole text 1.5 times and colors it with the menu text color from CarrierUtils.
     */
    private SpannableString buildCenterText(String text) {
        SpannableString s = new SpannableString(text);
        s.setSpan(new RelativeSizeSpan(1.5f), 0, s.length(), 0);
        int menuTextColor = CarrierUtils.getMenuTextColor(asContext(),false);
        s.setSpan(new ForegroundColorSpan(menuTextColor), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /**
     * Builds the contact slice items, stores them in the pieEntries field and returns chart
     * entries in the same order, so slice index i is field item i. It returns an empty list while
     * contactGroups is null.
     */
    private ArrayList<PieEntry> buildPieEntries() {
        ArrayList<PieEntry> pieEntries = new ArrayList<>();
        if (contactGroups != null) {
            this.pieEntries = buildContactSummaries();
            this.pieEntries = groupSmallContacts(this.pieEntries);
            for (int i = 0; i < this.pieEntries.size(); i++) {
                pieEntries.add(new PieEntry(this.pieEntries.get(i).getValue(), this.pieEntries.get(i).getCarrierName()));
            }
        }
        return pieEntries;
    }

    /**
     * Same as buildPieEntries for one type, SIM slot and period. Running it resets and resets
     * again the other flags in callGroups as a side effect.
     */
    private ArrayList<PieEntry> buildDurationPieEntries(int callType, int simIndex, String period) {
        ArrayList<PieEntry> pieEntries = new ArrayList<>();
        if (callGroups != null) {
            this.pieEntries = buildDurationSummary(callType, simIndex, period);
            this.pieEntries = groupSmallDurations(this.pieEntries, callType, simIndex, period);
            for (int i = 0; i < this.pieEntries.size(); i++) {
                pieEntries.add(new PieEntry(this.pieEntries.get(i).getValue(), this.pieEntries.get(i).getCarrierName()));
            }
        }
        return pieEntries;
    }

    /**
     * Slices get 3 px gaps, the material color template and percent labels; the chart is redrawn
     * at once.
     */
    private void setPieData(ArrayList<PieEntry> entries) {
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);
        dataSet.setColors(ColorTemplate.MATERIAL_COLORS);
        PieData data = new PieData(dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        int menuTextColor = CarrierUtils.getMenuTextColor(asContext(),false);
        data.setValueTextColor(menuTextColor);
        pieChart.setData(data);
        pieChart.invalidate();
    }

    private void updatePieChart(String keyWord, ArrayList<PieEntry> pieEntries) {
        String count = "";
        if (selectedKey != null){
            // Slice values are summed into an int; they come from int counts or seconds. Call
            // totals read as minutes and seconds: 125 gives "2 min 5 sec", 120 gives "2 min", 45
            // gives "45 sec". Contacts show the total count.
            int sum = 0;
            int minutes = 60;
            for (int i = 0; i < pieEntries.size(); i++) {
                sum += pieEntries.get(i).getY();
            }
            if(selectedKey.equals(contactsKey)){
                count = "\n" + getString(R.string.total) + " " + String.valueOf(sum) + "\n";
            }else{
                if (sum < minutes) {
                    count = "\n" + String.valueOf(sum) + " " + getString(R.string.sec) + "\n";
                } else {
                    int m = (sum / minutes);
                    int s = (sum % minutes);
                    if (s == 0) {
                        count = "\n" + String.valueOf(m) + " " + getString(R.string.min);
                    } else {
                        count = "\n" + String.valueOf(m) + " " + getString(R.string.min) + " " + String.valueOf(s) + " " + getString(R.string.sec) + "\n";
                    }
                }
            }
        }
        adjustChartMargin();
        pieChart.setUsePercentValues(true);
        pieChart.getDescription().setEnabled(false);
        pieChart.setCenterText(buildCenterText(keyWord + count));
        pieChart.setDrawHoleEnabled(true);
        int backgroundColor = CarrierUtils.getWindowBackgroundColor(asContext());
        pieChart.setBackgroundColor(backgroundColor);
        pieChart.setHoleColor(backgroundColor);
        pieChart.setTransparentCircleColor(backgroundColor);
        ComponentBase chartLegend = pieChart.getLegend();
        chartLegend.setTextColor(CarrierUtils.getMenuTextColor(asContext(),false));
        pieChart.setTransparentCircleAlpha(110);
        pieChart.setHoleRadius(58f);
        pieChart.setTransparentCircleRadius(61f);
        pieChart.setDrawCenterText(true);
        pieChart.setRotationEnabled(false);
        pieChart.setHighlightPerTapEnabled(true);
        // A 180 degree sweep starting at 180 degrees draws only the upper half circle, and the
        // center text is moved up 20 px to sit inside it.
        pieChart.setMaxAngle(180f);
        pieChart.setRotationAngle(180f);
        pieChart.setCenterTextOffset(0f, -20f);
        setPieData(pieEntries);
        pieChart.animateY(500, Easing.EasingOption.EaseInOutQuad);
        Legend legend = pieChart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        legend.setXEntrySpace(7f);
        legend.setYEntrySpace(0f);
        legend.setYOffset(0f);
        pieChart.setEntryLabelColor(CarrierUtils.getMenuTextColor(asContext(),false));
        pieChart.setEntryLabelTextSize(12f);
        // Clearing the last highlight and any highlighted value means the next tap on a slice
        // counts as a new selection.
        pieChart.getOnTouchListener().setLastHighlighted((Highlight) null);
        pieChart.highlightValues(null);
    }

    // Pulls the half-circle chart down so only its upper half is visible
    private void adjustChartMargin() {
        // For example, a screen 2000 px tall gives a bottom margin of -600 px.
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        Double multiplier = 0.3;
        double bottomMargin = point.y * multiplier;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pieChart.getLayoutParams();
        params.setMargins(0, 0, 0, -(int) bottomMargin);
        pieChart.setLayoutParams(params);
    }

    void fillPeriodSpinner(int _index) {
        int simIndex = -1;
        // The SIM spinner's label is turned back into a slot and matched against sim_slot to find
        // the branch position; the SIM spinner must have a selection here.
        for (int i = 0; i < callGroups.get(_index).sims.size(); i++) {
            if (callGroups.get(_index).sims.get(i).sim_slot == parseSimIndex(simSpinner.getSelectedItem().toString())) {
                simIndex = i;
                break;
            }
        }
        if (simIndex != -1) {
            periodSpinner.setVisibility(View.VISIBLE);
            List<String> periodNames = new ArrayList<>();
            for (int i = 0; i < callGroups.get(_index).sims.get(simIndex).periods.size(); i++) {
                String period = callGroups.get(_index).sims.get(simIndex).periods.get(i).period;
                periodNames.add(period);
            }
            ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(ActivityStatistic.this, android.R.layout.simple_spinner_item, periodNames);
            monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // The listener is detached while the adapter and first selection are set, then
            // attached again, so filling the spinner does not itself trigger a redraw.
            periodSpinner.setOnItemSelectedListener(null);
            periodSpinner.setAdapter(monthAdapter);
            periodSpinner.setSelection(0, false);
            periodSpinner.setOnItemSelectedListener(itemSelectedListener);
        }
    }

    void hideSpinners() {
        periodSpinner.setVisibility(View.GONE);
        simSpinner.setVisibility(View.GONE);
    }

    void fillSimSpinner(final int _index) {
        // The adapter is filled even when the spinner is hidden for a single SIM, so the hidden
        // spinner still supplies the selected slot to the chart and list code.
        if (simCount > 1) {
            simSpinner.setVisibility(View.VISIBLE);
        } else {
            simSpinner.setVisibility(View.GONE);
        }
        List<String> simList = new ArrayList<>();
        for (int i = 0; i < callGroups.get(_index).sims.size(); i++) {
            String sim = simLabel(callGroups.get(_index).sims.get(i).sim_slot);
            simList.add(sim);
        }
        ArrayAdapter<String> simAdapter = new ArrayAdapter<>(ActivityStatistic.this, android.R.layout.simple_spinner_item, simList);
        simAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // As with the period spinner, the listener is detached while the new adapter and selection
        // are set.
        simSpinner.setOnItemSelectedListener(null);
        simSpinner.setAdapter(simAdapter);
        simSpinner.setSelection(0, false);
        simSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i,
                                       long id) {
                // A new SIM refills the period spinner for that SIM and redraws the chart and list
                // with its first period.
                if(simSpinner.getSelectedItem() != null){
                    fillPeriodSpinner(_index);
                    if (categorySpinner.getSelectedItem().toString().equals(getString(R.string.spinner_out_call_duration))) {
                        updatePieChart(outgoingKey, buildDurationPieEntries(CallLog.Calls.OUTGOING_TYPE, parseSimIndex(simSpinner.getSelectedItem().toString()), periodSpinner.getSelectedItem().toString()));
                        refreshList(false);
                    }
                    if (categorySpinner.getSelectedItem().toString().equals(getString(R.string.spinner_in_call_duration))) {
                        updatePieChart(incomingKey, buildDurationPieEntries(CallLog.Calls.INCOMING_TYPE, parseSimIndex(simSpinner.getSelectedItem().toString()), periodSpinner.getSelectedItem().toString()));
                        refreshList(false);
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * A period change redraws the chart and summary list for the current category, SIM and that
     * period.
     */
    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            if (periodSpinner.getSelectedItem() != null) {
                if (categorySpinner.getSelectedItem().toString().equals(getString(R.string.spinner_out_call_duration))) {
                    updatePieChart(outgoingKey, buildDurationPieEntries(CallLog.Calls.OUTGOING_TYPE, parseSimIndex(simSpinner.getSelectedItem().toString()), periodSpinner.getSelectedItem().toString()));
                    refreshList(false);
                }
                if (categorySpinner.getSelectedItem().toString().equals(getString(R.string.spinner_in_call_duration))) {
                    updatePieChart(incomingKey, buildDurationPieEntries(CallLog.Calls.INCOMING_TYPE, parseSimIndex(simSpinner.getSelectedItem().toString()), periodSpinner.getSelectedItem().toString()));
                    refreshList(false);
                }
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    /**
     * Must run after the chart is built for the same selection, because it reads the other flags
     * that groupSmallDurations set. Carriers with other == 0 become items, flagged ones add to one
     * OTHERS item, and zero totals are skipped.
     */
    public List<Object> buildCallList() {
        int type = 0;
        if (categorySpinner.getSelectedItem().toString().equals(getString(R.string.spinner_out_call_duration))) {
            type = CallLog.Calls.OUTGOING_TYPE;
        }
        if (categorySpinner.getSelectedItem().toString().equals(getString(R.string.spinner_in_call_duration))) {
            type = CallLog.Calls.INCOMING_TYPE;
        }
        int simIndex = parseSimIndex(simSpinner.getSelectedItem().toString());
        String carrierName = "";
        String period = periodSpinner.getSelectedItem().toString();
        int categoryIndex = findCallTypeIndex(type);
        if (categoryIndex != -1) {
            int simIdx = findSimIndex(categoryIndex, simIndex);
            if (simIdx != -1) {
                int monthIndex = findPeriodIndex(categoryIndex, simIdx, period);
                if (monthIndex != -1) {
                    int othersDuration = 0;
                    for (int i = 0; i < callGroups.get(categoryIndex).sims.get(simIdx).periods.get(monthIndex).carrierDurations.size(); i++) {
                        carrierName = callGroups.get(categoryIndex).sims.get(simIdx).periods.get(monthIndex).carrierDurations.get(i).carrier;
                        int duration = callGroups.get(categoryIndex).sims.get(simIdx).periods.get(monthIndex).carrierDurations.get(i).cached_duration;
                        if (prefs.getBoolean("FULL_MINUTES", false)) {
                            duration = callGroups.get(categoryIndex).sims.get(simIdx).periods.get(monthIndex).carrierDurations.get(i).fullMinutesDuration;
                        }
                        if (duration == 0) {
                            continue;
                        }
                        if (callGroups.get(categoryIndex).sims.get(simIdx).periods.get(monthIndex).carrierDurations.get(i).other == 0) {
                            SummaryItem call_data = new SummaryItem(carrierName, duration);
                            listItems.add(call_data);
                        } else {
                            othersDuration += duration;
                        }
                    }
                    // Sorted largest first with OTHERS added after, so list order matches slice
                    // order.
                    Collections.sort(listItems, new Comparator<Object>() {
                        @Override
                        public int compare(final Object object1, final Object object2) {
                            return ((SummaryItem) object2).getValue() - ((SummaryItem) object1).getValue();
                        }
                    });
                    if (othersDuration != 0) {
                        SummaryItem call_data = new SummaryItem(getString(R.string.OTHERS), othersDuration);
                        listItems.add(call_data);
                    }
                }
            }
        }
        return listItems;
    }

    /**
     * Same as buildCallList but with contact counts and the flags from groupSmallContacts;
     * listItems must be empty on entry.
     */
    public List<Object> buildContactList() {
        int value_other = 0;
        for (int i = 0; i < contactGroups.size(); i++) {
            if (contactGroups.get(i).other == 0) {
                SummaryItem call_data = new SummaryItem(contactGroups.get(i).displayName, contactGroups.get(i).contacts.size());
                listItems.add(call_data);
            } else {
                value_other += contactGroups.get(i).contacts.size();
            }
        }
        Collections.sort(listItems, new Comparator<Object>() {
            @Override
            public int compare(final Object object1, final Object object2) {
                return ((SummaryItem)object2).getValue() - ((SummaryItem)object1).getValue();
            }
        });
        if (value_other != 0) {
            SummaryItem call_data = new SummaryItem(getString(R.string.OTHERS), value_other);
            listItems.add(call_data);
        }
        return listItems;
    }

    void refreshList(boolean fromContact) {
        // The buffer is cleared and the adapter detached first, so the build methods append to an
        // empty list.
        listItems.clear();
        recyclerView.setAdapter(null);
        if(fromContact){
            listItems = buildContactList();
            SummaryAdapter adapter = new SummaryAdapter(listItems,fromContact);
            recyclerView.setAdapter(adapter);
        }else if (simSpinner.getSelectedItem() != null && periodSpinner.getSelectedItem() != null) {
            listItems = buildCallList();
            SummaryAdapter adapter = new SummaryAdapter(listItems,fromContact);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Refills the spinners for the type, then draws the chart and list for their selection. With
     * no selection the chart is cleared, the center shows only the key, and the list and period
     * spinner are cleared or hidden.
     */
    void refreshChart(int type) {
        refreshSpinners(type);
        if (simSpinner.getSelectedItem() != null && periodSpinner.getSelectedItem() != null) {
            updatePieChart(selectedKey,buildDurationPieEntries(type, parseSimIndex(simSpinner.getSelectedItem().toString()), periodSpinner.getSelectedItem().toString()));
            refreshList(false);
        }else {
            pieChart.setCenterText(buildCenterText(selectedKey));
            pieChart.setData(null);
            pieChart.invalidate();
            recyclerView.setAdapter(null);
            periodSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * One summary row: a carrier name or the OTHERS label, and either seconds or a contact count.
     */
    class SummaryItem {

        private final String carrierName;
        private final int value;

        SummaryItem(String name, int value) {
            carrierName = name;
            this.value = value;
        }

        int getValue() {
            return value;
        }

        String getName() {
            return carrierName;
        }

    }

    public class SummaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final List<Object> summaryList;
        /**
         * showsContacts true means the values are contact counts; false means seconds.
         */
        boolean showsContacts;

        /**
         * The list is held by reference, so it is the shared listItems buffer when built by
         * refreshList.
         */
        SummaryAdapter(List<Object> summaryList, boolean showsContacts) {
            this.summaryList = summaryList;
            this.showsContacts = showsContacts;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 0 inflates a carrier summary row; any other type inflates an ad container.
            switch (viewType) {
                case 0:
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerlist_carrier_duration, parent, false);
                    return new SummaryHolder(v);
                default:
                    View adView = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_express_ad_container, parent, false);
                    return new AdHolder(adView);
            }
        }

        @Override
        public int getItemCount() {
            return summaryList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            switch (viewType) {
                case 0:
                    SummaryHolder summaryHolder = (SummaryHolder) holder;
                    SummaryItem item = (SummaryItem) summaryList.get(position);
                    if(showsContacts){
                        String users = ActivityStatistic.this.getString(R.string.count_users) + " " + item.getValue();
                        summaryHolder.valueItem.setText(users);
                    }else {
                        // Seconds read as minutes and seconds: 59 gives "59 sec", 125 gives "2 min
                        // 5 sec", 3600 gives "60 min".
                        String duration = "";
                        try {
                            int value = item.getValue();
                            int minute = 60;
                            if (value < minute) {
                                duration = String.valueOf(value) + " " + ActivityStatistic.this.getString(R.string.sec);
                            } else {
                                int m = (value / minute);
                                int s = (value % minute);
                                duration = String.valueOf(m) + " " + ActivityStatistic.this.getString(R.string.min) + " " + String.valueOf(s) + " " + ActivityStatistic.this.getString(R.string.sec);
                                if (s == 0) {
                                    duration = String.valueOf(m) + " " + ActivityStatistic.this.getString(R.string.min);
                                }
                            }
                        } catch (NumberFormatException e) {
                        }
                        summaryHolder.valueItem.setText(duration);
                    }
                    String carrier = item.getName();
                    summaryHolder.titleItem.setText(carrier);
                    // The icon comes from the carrier name through
                    // CarrierUtils.getCarrierIconResource.
                    summaryHolder.iconItem.setImageResource(CarrierUtils.getCarrierIconResource(carrier));
                    break;
                default:
                    AdHolder adHolder = (AdHolder)holder;
                    ViewGroup adCardView = (ViewGroup) adHolder.itemView;
                    if (adCardView.getChildCount() > 0) {
                        adCardView.removeAllViews();
                    }
                    // An ad row clears its container and adds the view ViewHelper builds from the
                    // list item.
                    adCardView.addView(ViewHelper.toView(summaryList.get(position)));
                    break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        class SummaryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView iconItem;
            TextView titleItem;
            TextView valueItem;

            SummaryHolder(View view) {
                super(view);
                view.setOnClickListener(this);
                CardView card_view = view.findViewById(R.id.cardlist_item_carrier_duration);
                iconItem = view.findViewById(R.id.icon_carrier_duration);
                titleItem = view.findViewById(R.id.statistic_carrier);
                valueItem = view.findViewById(R.id.statistic_duration);
            }

            @Override
            public void onClick(View view) {
               // Highlights the slice with this row's carrier name, calling the chart listener, so
               // a row click swaps in the same detail list as tapping that slice.
               SummaryItem item = ((SummaryItem) (summaryList.get(getAdapterPosition())));
               String carrier = item.getName();
                for(int i = 0; i < pieEntries.size(); i++){
                    if(pieEntries.get(i).getCarrierName().equals(carrier)){
                       pieChart.highlightValue(i,0,true);
                       break;
                    }
                }
            }
        }

        private class AdHolder extends RecyclerView.ViewHolder {
            AdHolder(View view) {
                super(view);
            }
        }
    }

    /**
     * Lists single calls for a tapped slice from buildDetailRows maps, reading the
     * "cached_duration", "cached_name", "number", "date" and "carrier" keys.
     */
    public class CallLogAdapter extends RecyclerView.Adapter<CallLogAdapter.CallLogHolder> {

        ArrayList<Map<String, Object>> call_data_list;

        CallLogAdapter(ArrayList<Map<String, Object>> call_data_list) {
            this.call_data_list = call_data_list;
        }

        @Override
        public void onBindViewHolder(CallLogHolder holder, int position) {
            Map<String, Object> data = call_data_list.get(position);
            String cached_duration = "";
            try {
                // Duration text uses the same minute and second form as the summary rows; a value
                // that fails to parse leaves the field empty.
                int duration = Integer.parseInt(data.get("cached_duration").toString());
                int minutes = 60;
                if (duration < 60) {
                    cached_duration = String.valueOf(duration) + " " + getString(R.string.sec);
                } else {
                    int m = (duration / minutes);
                    int s = (duration % minutes);
                    cached_duration = String.valueOf(m) + " " + getString(R.string.min) + " " + String.valueOf(s) + " " + getString(R.string.sec);
                    if (s == 0) {
                        cached_duration = String.valueOf(m) + " " + getString(R.string.min);
                    }
                }
            } catch (NumberFormatException e) {
            }
            // The type icon follows the category spinner: a green outgoing arrow or a blue
            // incoming arrow.
            if (categorySpinner.getSelectedItem().toString().equals(getString(R.string.spinner_out_call_duration))) {
                holder.typeIcon.setImageDrawable(new IconicsDrawable(ActivityStatistic.this).icon(GoogleMaterial.Icon.gmd_call_made).color(ContextCompat.getColor(ActivityStatistic.this, R.color.green)).sizeDp(CarrierUtils.SMALL_SPACING));
            }
            if (categorySpinner.getSelectedItem().toString().equals(getString(R.string.spinner_in_call_duration))) {
                holder.typeIcon.setImageDrawable(new IconicsDrawable(ActivityStatistic.this).icon(GoogleMaterial.Icon.gmd_call_received).color(ContextCompat.getColor(ActivityStatistic.this, R.color.blue)).sizeDp(CarrierUtils.SMALL_SPACING));
            }
            String name = data.get("cached_name").toString();
            holder.cachedName.setText(name);
            String number = data.get("number").toString();
            holder.phoneNumber.setText(number);
            holder.duration.setText(cached_duration);
            String date = data.get("date").toString();
            holder.date.setText(date);
            String carrier = data.get("carrier").toString();
            holder.info.setText(carrier);
            holder.carrierIcon.setImageResource(CarrierUtils.getCarrierIconResource(carrier));
            holder.fakeView.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return call_data_list == null ? 0 : call_data_list.size();
        }

        @Override
        public CallLogHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerlist_item_call_log_statistic, parent, false);
            return new CallLogHolder(v);
        }

        class CallLogHolder extends RecyclerView.ViewHolder {
            ImageView typeIcon;
            ImageView carrierIcon;
            TextView cachedName;
            TextView phoneNumber;
            TextView duration;
            TextView date;
            TextView info;
            View fakeView;

            CallLogHolder(View view) {
                super(view);
                CardView card_view = view.findViewById(R.id.cardlist_item_call_log);
                typeIcon = view.findViewById(R.id.type_call_new1);
                carrierIcon = view.findViewById(R.id.icon_carrier_call_log);
                cachedName = view.findViewById(R.id.cached_name_call_new);
                phoneNumber = view.findViewById(R.id.phone_calls_new);
                duration = view.findViewById(R.id.duration_call_new);
                date = view.findViewById(R.id.date_call_new);
                info = view.findViewById(R.id.tv_info_call_log);
                fakeView = view.findViewById(R.id.ab_fake_view);
            }
        }
    }

    /**
     * Builds detail rows for slice position. For calls it resolves the current type, SIM and
     * period, then lists the named carrier's calls or, for OTHERS, every call of carriers flagged
     * other == 1. Calls with a zero value are skipped and the rest sorted longest first. Contact
     * rows are sorted by name.
     */
    public ArrayList<Map<String, Object>> buildDetailRows(int position, boolean isAccount) {
        ArrayList<Map<String, Object>> summaryInfoData = new ArrayList<>();
        int type = 0;
        if (!isAccount) {
            if (categorySpinner.getSelectedItem().toString().equals(getString(R.string.spinner_out_call_duration))) {
                type = CallLog.Calls.OUTGOING_TYPE;
            } else {
                type = CallLog.Calls.INCOMING_TYPE;
            }
            // The slice index is turned into a carrier name through pieEntries, which must still
            // match the slices on screen.
            String carrierName = pieEntries.get(position).getCarrierName();
            int categoryIndex = findCallTypeIndex(type);
            if (categoryIndex != -1) {
                int simIndex = parseSimIndex(simSpinner.getSelectedItem().toString());
                int simIdx = findSimIndex(categoryIndex, simIndex);
                if (simIdx != -1) {
                    String period = periodSpinner.getSelectedItem().toString();
                    int monthIndex = findPeriodIndex(categoryIndex, simIdx, period);
                    if (monthIndex != -1) {
                        if (!carrierName.equals(getString(R.string.OTHERS))) {
                            int carrIndex = findCarrierIndex(categoryIndex, simIdx, monthIndex, carrierName);
                            if (carrIndex != -1) {
                                for (int k = 0; k < callGroups.get(categoryIndex).sims.get(simIdx).periods.get(monthIndex).carrierDurations.get(carrIndex).callData.size(); k++) {
                                    int duration = callGroups.get(categoryIndex).sims.get(simIdx).periods.get(monthIndex).carrierDurations.get(carrIndex).callData.get(k).cached_duration;
                                    if (prefs.getBoolean("FULL_MINUTES", false)) {
                                        duration = callGroups.get(categoryIndex).sims.get(simIdx).periods.get(monthIndex).carrierDurations.get(carrIndex).callData.get(k).fullMinutesDuration;
                                    }
                                    if (duration == 0) {
                                        continue;
                                    }
                                    Map<String, Object> summaryInfo = new HashMap<>();
                                    summaryInfo.put("carrier", callGroups.get(categoryIndex).sims.get(simIdx).periods.get(monthIndex).carrierDurations.get(carrIndex).callData.get(k).carrier);
                                    // The stored duration is raw or rounded per FULL_MINUTES, the
                                    // same value the slice was built from.
                                    summaryInfo.put("cached_duration", duration);
                                    // The call time is formatted with
                                    // CarrierUtils.DATE_TIME_FORMAT into the "date" text shown in
                                    // the row.
                                    String date = CarrierUtils.DATE_TIME_FORMAT.format(callGroups.get(categoryIndex).sims.get(simIdx).periods.get(monthIndex).carrierDurations.get(carrIndex).callData.get(k).date);
                                    summaryInfo.put("date", date);
                                    summaryInfo.put("cached_name", callGroups.get(categoryIndex).sims.get(simIdx).periods.get(monthIndex).carrierDurations.get(carrIndex).callData.get(k).cached_name);
                                    summaryInfo.put("number", callGroups.get(categoryIndex).sims.get(simIdx).periods.get(monthIndex).carrierDurations.get(carrIndex).callData.get(k).number);
                                    summaryInfoData.add(summaryInfo);
                                }
                            }
                        } else {
                            for (int j = 0; j < callGroups.get(categoryIndex).sims.get(simIdx).periods.get(monthIndex).carrierDurations.size(); j++) {
                                if (callGroups.get(categoryIndex).sims.get(simIdx).periods.get(monthIndex).carrierDurations.get(j).other == 1) {
                                    for (int k = 0; k < callGroups.get(categoryIndex).sims.get(simIdx).periods.get(monthIndex).carrierDurations.get(j).callData.size(); k++) {
                                        int duration = callGroups.get(categoryIndex).sims.get(simIdx).periods.get(monthIndex).carrierDurations.get(j).callData.get(k).cached_duration;
                                        if (prefs.getBoolean("FULL_MINUTES", false)) {
                                            duration = callGroups.get(categoryIndex).sims.get(simIdx).periods.get(monthIndex).carrierDurations.get(j).callData.get(k).fullMinutesDuration;
                                        }
                                        if (duration == 0) {
                                            continue;
                                        }
                                        Map<String, Object> summaryInfo = new HashMap<>();
                                        summaryInfo.put("carrier", callGroups.get(categoryIndex).sims.get(simIdx).periods.get(monthIndex).carrierDurations.get(j).callData.get(k).carrier);
                                        summaryInfo.put("cached_duration", duration);
                                        String date = CarrierUtils.DATE_TIME_FORMAT.format(callGroups.get(categoryIndex).sims.get(simIdx).periods.get(monthIndex).carrierDurations.get(j).callData.get(k).date);
                                        summaryInfo.put("date", date);
                                        summaryInfo.put("cached_name", callGroups.get(categoryIndex).sims.get(simIdx).periods.get(monthIndex).carrierDurations.get(j).callData.get(k).cached_name);
                                        summaryInfo.put("number", callGroups.get(categoryIndex).sims.get(simIdx).periods.get(monthIndex).carrierDurations.get(j).callData.get(k).number);
                                        summaryInfoData.add(summaryInfo);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Collections.sort(summaryInfoData, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(final Map<String, Object> entry1, final Map<String, Object> entry2) {
                    // Durations are compared in reverse order, so the longest call comes first.
                    final int entry_1 = Integer.valueOf(entry1.get("cached_duration").toString());
                    final int entry_2 = Integer.valueOf(entry2.get("cached_duration").toString());
                    return entry_2-entry_1;
                }
            });
        } else {
            // Contact rows carry only name, carrier and number, the keys ContactAdapter reads.
            String carrierName = pieEntries.get(position).getCarrierName();
            if (!carrierName.equals(getString(R.string.OTHERS))) {
                int groupIndex = findContactIndex(carrierName);
                if (groupIndex != -1) {
                    for (int i = 0; i < contactGroups.get(groupIndex).contacts.size(); i++) {
                        Map<String, Object> cacheData = new HashMap<>();
                        cacheData.put("cached_name", contactGroups.get(groupIndex).contacts.get(i).name);
                        cacheData.put("carrier", contactGroups.get(groupIndex).contacts.get(i).carrier);
                        cacheData.put("number", contactGroups.get(groupIndex).contacts.get(i).number);
                        summaryInfoData.add(cacheData);
                    }
                }
            } else {
                // OTHERS collects the contacts of every group flagged other = 1 by
                // groupSmallContacts.
                for(int i = 0; i < contactGroups.size(); i++){
                    if(contactGroups.get(i).other == 1){
                        for (int j = 0; j < contactGroups.get(i).contacts.size(); j++) {
                            Map<String, Object> cacheData = new HashMap<>();
                            cacheData.put("cached_name", contactGroups.get(i).contacts.get(j).name);
                            cacheData.put("carrier", contactGroups.get(i).contacts.get(j).carrier);
                            cacheData.put("number", contactGroups.get(i).contacts.get(j).number);
                            summaryInfoData.add(cacheData);
                        }
                    }
                }
            }
            Collections.sort(summaryInfoData, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(final Map<String, Object> entry1, final Map<String, Object> entry2) {
                    final Object entry_1 = entry1.get("cached_name");
                    final Object entry_2 = entry2.get("cached_name");
                    // A missing name compares equal to anything; otherwise names are compared as
                    // strings.
                    if (entry_1 == null || entry_2 == null) {
                        return 0;
                    }
                    return entry_1.toString().compareTo(entry_2.toString());
                }
            });
        }
        return summaryInfoData;
    }

    /**
     * Lists the contacts of a tapped contact slice from maps with "cached_name", "number" and
     * "carrier" keys.
     */
    public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactHolder> {

        ArrayList<Map<String, Object>> stat_ab_list;

        ContactAdapter(ArrayList<Map<String, Object>> stat_ab_list) {
            this.stat_ab_list = stat_ab_list;
        }

        @Override
        public void onBindViewHolder(ContactHolder holder, int position) {
            Map<String, Object> data = stat_ab_list.get(position);
            String name = data.get("cached_name").toString();
            holder.cachedName.setText(name);
            String number = data.get("number").toString();
            holder.phoneNumber.setText(number);
            String carrier = data.get("carrier").toString();
            holder.carrier.setText(carrier);
            // The carrier text picks the row icon through CarrierUtils.getCarrierIconResource.
            holder.carrierIcon.setImageResource(CarrierUtils.getCarrierIconResource(carrier));
        }

        @Override
        public int getItemCount() {
            return stat_ab_list == null ? 0 : stat_ab_list.size();
        }

        @Override
        public ContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerlist_item_ab_stat, parent, false);
            return new ContactHolder(v);
        }

        class ContactHolder extends RecyclerView.ViewHolder {
            ImageView carrierIcon;
            TextView cachedName;
            TextView phoneNumber;
            TextView carrier;

            ContactHolder(View view) {
                super(view);
                CardView card_view = view.findViewById(R.id.cardlist_item_ab_stat);
                carrierIcon = view.findViewById(R.id.icon_carrier_stat_ab);
                cachedName = view.findViewById(R.id.cached_name_stat_ab);
                phoneNumber = view.findViewById(R.id.number_stat_ab);
                carrier = view.findViewById(R.id.carrier_stat_ab);
            }
        }
    }

    /**
     * Returns the activity itself as the Context for preference, subscription, dialog and icon
     * calls.
     */
    private Context asContext() {
        return this;
    }
}

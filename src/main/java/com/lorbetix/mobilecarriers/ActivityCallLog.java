/*
 * Lists the device's recent calls, folding consecutive calls from one number on one SIM into a
 * single row that shows contact name, photo, type label, time, SIM and carrier details. onCreate
 * asks for call log, contacts and phone permissions; once all are granted it records the active
 * SIMs in simSlots and starts two CursorLoaders. onLoadFinished passes the contacts cursor to
 * ContactsLoadTask, which builds contactsByNumber, and the call log cursor to CallListTask, which
 * builds callGroups and hands them to CallLogAdapter. On each bind the adapter reads
 * contactsByNumber and numberInfoCache, and fills carrier text through a background lookup that
 * caches into numberInfoCache.
 */
package com.lorbetix.mobilecarriers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.LongSparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbetix.mobilecarrierspro.R;
import com.amulyakhare.textdrawable.TextDrawable;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the callbacks for both loaders, whose results can arrive in either order. Only
 * CallListTask creates the adapter, and a contacts result that arrives later just refreshes the
 * rows.
 */
public class ActivityCallLog extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader ids that onCreateLoader and onLoadFinished both match to tell the two queries apart.
     * The two values only need to differ.
     */
    private static final int CONTACTS_LOADER = 10;
    private static final int CALL_LOG_LOADER = 20;
    /**
     * This is the only type getItemViewType returns, so every row is bound as a call group.
     */
    private static final int TYPE_CALL_LIST = 0;

    /**
     * Stays null until the first CallListTask finishes. Both tasks check it before they refresh
     * the list.
     */
    private CallLogAdapter adapter;
    RecyclerView recyclerView;
    SharedPreferences preferences;

    /**
     * Holds one entry per active subscription, built from its index in the subscription list and
     * its ICCID. It stays empty below API 22 or when the system returns no list. CallListTask
     * reads it when it matches calls to SIMs.
     */
    private List<CarrierUtils.PrefixRule> simSlots = new ArrayList<>();

    /**
     * Maps a digits-only phone number to the contact's details. While it is still null, rows show
     * the logged number and a letter placeholder.
     */
    private LongSparseArray<ContactEntry> contactsByNumber;
    /**
     * Maps a digits-only number to the carrier text that NumberLookupThread returned. Writes and
     * reads both happen on the UI thread. It lives as long as the activity, so call log reloads
     * reuse earlier lookups.
     */
    LongSparseArray<String> numberInfoCache = new LongSparseArray<>();
    /**
     * The rows of the list, each a CarrierUtils.NumberGroup. CallListTask assigns a new list on
     * every reload rather than clearing the old one, which the adapter may still hold.
     */
    private List<Object> callGroups = new ArrayList<>();

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated views pick it up.
        setTheme(CarrierUtils.getThemeResource(this));
        setContentView(R.layout.activity_call_log_new2);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.quickreturn_toolbar_call_log);
        // The "theme" flag in the private PREFERENCE file defaults to false. When it is false, the
        // toolbar's overflow menu uses the light popup style.
        SharedPreferences sharedPreferences = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
        boolean saveThemeSharedPreferences = sharedPreferences.getBoolean("theme", false);
        if (!saveThemeSharedPreferences) {
            toolbar.setPopupTheme(R.style.PopupMenuLight);
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recyclerViewCallLog);
        // setHasFixedSize tells RecyclerView that its own size does not depend on the adapter
        // contents. The cache of 100 views keeps scrolled-off rows bound, so scrolling back does
        // not rebind them.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(100);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // asContext() returns this activity. Anonymous listeners use it because inside them `this`
        // is the listener, not the Context.
        recyclerView.setLayoutManager(new LinearLayoutManager(asContext()));
        boolean themeEnabled = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("theme", false);
        recyclerView.addItemDecoration(new LineDividerDecoration(asContext(), themeEnabled));

        // All four permissions must be granted before anything loads. If any is refused, the
        // screen shows a toast and closes.
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            // Subscriptions are read only on API 22 and above. On older releases
                            // simSlots stays empty, so every call is matched against an empty SIM
                            // list.
                            if (android.os.Build.VERSION.SDK_INT > 21) {
                                SubscriptionManager sm = SubscriptionManager.from(asContext());
                                @SuppressLint("MissingPermission") List<SubscriptionInfo> subscriptionInfoList = sm.getActiveSubscriptionInfoList();
                                if (subscriptionInfoList != null) {
                                    int simCount = subscriptionInfoList.size();
                                    // Slot numbers follow the order of the returned list: the
                                    // first subscription gets 0 and the second gets 1.
                                    for (int i = 0; i < simCount; i++) {
                                        SubscriptionInfo subscriptionInfo = subscriptionInfoList.get(i);
                                        String iccid = subscriptionInfo.getIccId();
                                        CarrierUtils.PrefixRule rule = new CarrierUtils.PrefixRule(i, iccid);
                                        simSlots.add(rule);
                                    }
                                }
                            }
                            // restartLoader discards any earlier loader with the same id and runs
                            // a fresh query. The two loaders run independently, so either may
                            // deliver first.
                            getLoaderManager().restartLoader(CONTACTS_LOADER, null, ActivityCallLog.this);
                            getLoaderManager().restartLoader(CALL_LOG_LOADER, null, ActivityCallLog.this);
                        } else {
                            Toast.makeText(asContext(), getString(R.string.no_access), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continuing without showing a rationale lets the system permission dialog
                        // appear again.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case CONTACTS_LOADER: {

                // Each Data row is one phone number of a contact, with its type, custom label,
                // thumbnail URI and display name.
                String[] projection = {
                        Phone.CONTACT_ID,
                        Phone.NUMBER,
                        Phone.TYPE,
                        Phone.LABEL,
                        Photo.PHOTO_THUMBNAIL_URI,
                        Phone.DISPLAY_NAME
                };

                // Restricting MIMETYPE to the phone item type skips email, address and other kinds
                // of data rows.
                String selection = String.format("%s=?", ContactsContract.Data.MIMETYPE);
                String[] selectionArgs;

                selectionArgs = new String[]{
                        Phone.CONTENT_ITEM_TYPE
                };
                return new CursorLoader(asContext(),
                        Data.CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        null);
            }
            case CALL_LOG_LOADER: {
                String[] callLogProjection;
                // COUNTRY_ISO and PHONE_ACCOUNT_ID are requested only above API 20. CallListTask
                // reads them under a LOLLIPOP check, and both tests select the same releases.
                if (android.os.Build.VERSION.SDK_INT > 20) {
                    callLogProjection = new String[]{
                            CallLog.Calls._ID,
                            CallLog.Calls.DATE,
                            CallLog.Calls.CACHED_NAME,
                            CallLog.Calls.NUMBER,
                            CallLog.Calls.COUNTRY_ISO,
                            CallLog.Calls.TYPE,
                            CallLog.Calls.DURATION,
                            CallLog.Calls.PHONE_ACCOUNT_ID
                    };
                } else {
                    callLogProjection = new String[]{
                            CallLog.Calls._ID,
                            CallLog.Calls.DATE,
                            CallLog.Calls.CACHED_NAME,
                            CallLog.Calls.NUMBER,
                            CallLog.Calls.TYPE,
                            CallLog.Calls.DURATION
                    };
                }
                // Appending " limit 250" to the default newest-first order makes the provider
                // return at most the 250 most recent calls, which bounds the grouping work in
                // CallListTask.
                return new CursorLoader(asContext(),
                        CallLog.Calls.CONTENT_URI,
                        callLogProjection,
                        null,
                        null,
                        CallLog.Calls.DEFAULT_SORT_ORDER + " limit 250");
            }
            default:
                // An unknown id gets no loader.
                return null;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private Context asContext() {
        return this;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation closes the screen and plays any shared element return transition.
                supportFinishAfterTransition();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // moveToFirst puts the cursor on the first row, which each task's do-while reads before it
        // moves. It also skips an empty result: with no rows no task starts, and the list keeps
        // what it already shows.
        switch (loader.getId()) {
            case CONTACTS_LOADER:
                if (cursor != null && cursor.moveToFirst()) {
                    // execute() queues the task on AsyncTask's serial executor, the same one the
                    // carrier lookups use. These tasks and the lookups therefore run one at a
                    // time, in the order they were submitted.
                    new ContactsLoadTask(cursor).execute();
                }
                break;
            case CALL_LOG_LOADER:
                if (cursor != null && cursor.moveToFirst()) {
                    new CallListTask(cursor).execute();
                }
        }
    }


    /**
     * Binds CarrierUtils.NumberGroup rows. It keeps a reference to the list it is given rather
     * than a copy, so setItems must be followed by a notify call.
     */
    public class CallLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Object> items;
        /**
         * Size in dp of the SIM badge that createIconDrawable draws. Unmissed badges use
         * grayColor.
         */
        int iconSize = 10;
        int grayColor = Color.GRAY;

        CallLogAdapter(List<Object> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case TYPE_CALL_LIST: {
                    View v = LayoutInflater.from(asContext()).inflate(R.layout.recycler_view_last_calls, parent, false);
                    return new CallViewHolder(v);
                }
                default: {
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_express_ad_container, parent, false);
                    return new AdViewHolder(v);
                }

            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private void setItems(List<Object> items) {
            this.items = items;
        }

        /**
         * Maps SIM slots 0, 1 and 2 to the numbered badges 1, 2 and 3, drawn red when the row has
         * a missed call and gray otherwise. Any other slot gets the empty drawable. For example,
         * slot 1 with a missed call gives a red 2.
         */
        Drawable createIconDrawable(int simSlot, boolean isMissedCall) {
            int color = grayColor;
            if (isMissedCall) {
                color = ContextCompat.getColor(asContext(), android.R.color.holo_red_light);
            }


            switch (simSlot) {
                case 0: {
                    IconicsDrawable d = new IconicsDrawable(asContext());
                    d.icon(CommunityMaterial.Icon.cmd_numeric_1_box);
                    d.color(color);
                    d.sizeDp(iconSize);
                    return d;
                }
                case 1: {
                    IconicsDrawable d = new IconicsDrawable(asContext());
                    d.icon(CommunityMaterial.Icon.cmd_numeric_2_box);
                    d.color(color);
                    d.sizeDp(iconSize);
                    return d;
                }
                case 2: {
                    IconicsDrawable d = new IconicsDrawable(asContext());
                    d.icon(CommunityMaterial.Icon.cmd_numeric_3_box);
                    d.color(color);
                    d.sizeDp(iconSize);
                    return d;
                }
                default:
                    return ContextCompat.getDrawable(asContext(), R.drawable.empty);

            }
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case TYPE_CALL_LIST: {
                    CallViewHolder callViewHolder = (CallViewHolder) holder;
                    final CarrierUtils.NumberGroup group = (CarrierUtils.NumberGroup) items.get(position);
                    // Holders are reused, so all three type icons are cleared before the group's
                    // first three entries set them. A group with one call leaves two icons empty.
                    callViewHolder.typeIcon1.setImageDrawable(ContextCompat.getDrawable(asContext(), R.drawable.empty));
                    callViewHolder.typeIcon2.setImageDrawable(ContextCompat.getDrawable(asContext(), R.drawable.empty));
                    callViewHolder.typeIcon3.setImageDrawable(ContextCompat.getDrawable(asContext(), R.drawable.empty));
                    // isMissedCall turns true when any of the first three entries is missed,
                    // rejected or blocked. It later turns the badge and the texts red.
                    boolean isMissedCall = false;
                    List<CarrierUtils.UsageStats> stats = group.getEntries();
                    if (stats.size() > 0) {
                        callViewHolder.typeIcon1.setImageDrawable(CarrierUtils.getCallTypeIcon(stats.get(0).callType));
                        if (stats.get(0).callType == CallLog.Calls.MISSED_TYPE || stats.get(0).callType == CallLog.Calls.REJECTED_TYPE || stats.get(0).callType == CallLog.Calls.BLOCKED_TYPE) {
                            isMissedCall = true;
                        }
                    }
                    if (stats.size() > 1) {
                        callViewHolder.typeIcon2.setImageDrawable(CarrierUtils.getCallTypeIcon(stats.get(1).callType));
                        if (stats.get(1).callType == CallLog.Calls.MISSED_TYPE || stats.get(1).callType == CallLog.Calls.REJECTED_TYPE || stats.get(1).callType == CallLog.Calls.BLOCKED_TYPE) {
                            isMissedCall = true;
                        }
                    }
                    if (stats.size() > 2) {
                        callViewHolder.typeIcon3.setImageDrawable(CarrierUtils.getCallTypeIcon(stats.get(2).callType));
                        if (stats.get(2).callType == CallLog.Calls.MISSED_TYPE || stats.get(2).callType == CallLog.Calls.REJECTED_TYPE || stats.get(2).callType == CallLog.Calls.BLOCKED_TYPE) {
                            isMissedCall = true;
                        }
                    }

                    // The badge is hidden first so that a reused holder does not keep an old badge
                    // when this group's slot falls outside 0 to 2.
                    callViewHolder.simIcon.setVisibility(View.GONE);

                    int simSlot = group.getSimSlot();
                    // Only slots 0 to 2 have a numbered badge, so only they make the SIM icon
                    // visible.
                    if (simSlot == 0 || simSlot == 1 || simSlot == 2) {
                        Drawable iconDrawable = createIconDrawable(simSlot, isMissedCall);
                        callViewHolder.simIcon.setVisibility(View.VISIBLE);
                        callViewHolder.simIcon.setImageDrawable(iconDrawable);

                    }
                    // The three type icons already cover up to three calls, so the count appears
                    // only past three. For example, a group of five calls shows " (5)".
                    if (group.getCallCount() > 3) {
                        callViewHolder.callsCount.setText(String.format(" (%s)", String.valueOf(group.getCallCount())));
                    } else {
                        callViewHolder.callsCount.setText("");
                    }

                    // The display number goes through the same normalizePhone and stripNonDigits
                    // steps that ContactsLoadTask applies to contact numbers. Both sides therefore
                    // produce the same key for one number.
                    String number = group.getDisplayNumber();
                    number = CarrierUtils.normalizePhone(number);
                    number = CarrierUtils.stripNonDigits(number);

                    String localPhotoUri = "";

                    String contactName = "";

                    // isLong is checked before Long.valueOf, which throws on text it cannot parse
                    // as a long.
                    if (contactsByNumber != null
                            && !TextUtils.isEmpty(number)
                            && CarrierUtils.isLong(number)
                            && contactsByNumber.get(Long.valueOf(number)) != null) {
                        ContactEntry contactEntry = contactsByNumber.get(Long.valueOf(number));
                        // The contact's type label becomes the group's label, which
                        // numberType then shows.
                        group.setTypeLabel(contactEntry.getTypeLabel());
                        localPhotoUri = contactEntry.getPhotoUri();
                        contactName = contactEntry.getName();
                    }

                    // When no contact matches, the row shows the display number as logged.
                    if (!TextUtils.isEmpty(contactName)) {
                        callViewHolder.contactName.setText(contactName);
                    } else {
                        callViewHolder.contactName.setText(group.getDisplayNumber());
                    }

                    // A stored thumbnail URI is shown directly. Otherwise the row gets a gray
                    // rounded square with the section letter of the contact name.
                    if (!TextUtils.isEmpty(localPhotoUri)) {
                        callViewHolder.contactPhoto.setImageURI(Uri.parse(localPhotoUri));
                    } else {
                        //builds a gray letter placeholder
                        TextDrawable letterDrawable = TextDrawable.builder().buildRoundRect(CarrierUtils.getContactSectionLetter(contactName), grayColor, 10);

                        callViewHolder.contactPhoto.setImageDrawable(letterDrawable);
                    }

                    callViewHolder.numberType.setText(group.getTypeLabel());

                    // Entry 0 is the group's newest call, because the log is read newest first and
                    // later calls are appended. Its time shows as a clock time if it is today, a
                    // weekday if it is in the same week, and a short date otherwise.
                    Long date = group.getEntries().get(0).date;
                    Date currentDate = new Date(date);
                    String dateTime = CarrierUtils.DATE_FORMAT_SHORT.format(currentDate);
                    if (DateUtils.isToday(date)) {
                        dateTime = CarrierUtils.TIME_FORMAT.format(currentDate);
                    } else if (CarrierUtils.isSameWeek(currentDate)) {
                        dateTime = CarrierUtils.DAY_OF_WEEK_FORMAT.format(currentDate);
                    }
                    // A ", " goes after the time only when a type label follows in numberType. For
                    // example, a call today with a label shows the clock time, then ", ", then the
                    // label.
                    callViewHolder.dateTime.setText(String.format("%s", (dateTime + (TextUtils.isEmpty(group.getTypeLabel()) ? "" : ", "))));

                    // The carrier icon is reset to the empty placeholder before the cached or
                    // looked-up carrier sets it. This keeps a reused holder from showing the
                    // previous number's carrier.
                    callViewHolder.carrierIcon.setVisibility(View.VISIBLE);
                    callViewHolder.carrierIcon.setImageResource(R.drawable.empty_icon);

                    // The carrier key comes from getPhone, not from the display number used for
                    // the contact match, and only has its non-digits removed.
                    String num = group.getPhone();
                    num = CarrierUtils.stripNonDigits(num);
                    // The tag tells a lookup that returns later which number the holder shows.
                    callViewHolder.carrier.setTag(num);
                    if (!TextUtils.isEmpty(num) && CarrierUtils.isLong(num)) {

                        String numberInfoCached = numberInfoCache.get(Long.valueOf(num));

                        // On a miss the lookup runs on AsyncTask's serial executor, one at a time,
                        // so the UI thread does not wait for it; the row is filled on the UI thread
                        // if its holder still shows the number. The result, even an empty string,
                        // is cached, so a number is looked up again only when its row is bound
                        // before the first lookup returns.
                        if (numberInfoCached == null) {
                        // num is reassigned above, so it is copied into a final local that the
                        // runnables can capture. The runnables cache under and compare against
                        // this bind's number.
                        final String numberKey = num;
                        // The text is cleared so the previous number's carrier does not show while
                        // this lookup waits in the queue.
                        callViewHolder.carrier.setText("");
                        final Map<String, Object> vars = new HashMap<>();
                        // addPlusPrefix receives the show_short_numbers and region_code settings,
                        // which default to false and an empty string.
                        vars.put("NUMBER", CarrierUtils.addPlusPrefix(group.getPhone(),
                                preferences.getBoolean("show_short_numbers",
                                        false),
                                preferences.getString("region_code",
                                        "")));
                        vars.put("CONTEXT", asContext());
                        // Each cache miss queues one runnable. Rows bound in quick succession
                        // therefore wait behind each other and behind any queued load task.
                        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                            @Override
                            public void run() {
                        NumberLookupThread numberLookupThread = new NumberLookupThread(vars);
                        numberLookupThread.start();
                        try {
                            // join holds this executor task until the lookup thread ends. An
                            // interruption is ignored, and whatever result the thread holds is
                            // read anyway.
                            numberLookupThread.join();
                        } catch (InterruptedException ignored) {

                        }
                        Map<String, Object> results = numberLookupThread.getResult();

                        String carrierString = "";
                        // A missing NumberInfo entry leaves the carrier text empty, and that empty
                        // text is still cached below.
                        if (results.get("NumberInfo") != null) {
                            carrierString = results.get("NumberInfo").toString();
                        }

                        // When the text ends with the separator, only that last separator is
                        // removed; the separators between the lines stay.
                        if (carrierString.endsWith("\r\n ")) {
                            carrierString = carrierString.substring(0, carrierString.length() - 3);
                        }

                        final String carrierText = carrierString;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                        String carrierString = carrierText;
                        // Caching on the UI thread keeps every access to numberInfoCache on one
                        // thread. The write comes before the tag check, so the result is kept even
                        // when no row shows it any more.
                        numberInfoCache.put(Long.valueOf(numberKey), carrierString);
                        // A holder rebound to another number meanwhile is left as it is.
                        if (!numberKey.equals(callViewHolder.carrier.getTag())) {
                            return;
                        }
                        callViewHolder.carrier.setText(carrierString);
                        // Only the first line of multi-line info chooses the icon. For example,
                        // text "X\r\n Y" looks up the icon for "X".
                        if (carrierString.contains("\r\n ")) {
                            String[] carrierSplited = carrierString.split("\r\n ");
                            carrierString = carrierSplited[0];
                        }
                        int resource = CarrierUtils.getCarrierIconResource(carrierString);
                        callViewHolder.carrierIcon.setImageResource(resource);
                            }
                        });
                            }
                        });
                        } else{
                        // A cache hit shows the text and icon at once, using the same first-line
                        // rule as a finished lookup.
                        callViewHolder.carrier.setText(numberInfoCached);
                        String carrierString = numberInfoCached;
                        if (carrierString.contains("\r\n ")) {
                            String[] carrierSplited = carrierString.split("\r\n ");
                            carrierString = carrierSplited[0];
                        }
                        int resource = CarrierUtils.getCarrierIconResource(carrierString);
                        callViewHolder.carrierIcon.setImageResource(resource);
                    }
                    }

                    // Both branches set color and size, because a reused holder may still carry
                    // the red styling of an earlier missed-call row.
                    if (isMissedCall) {
                        int color = ContextCompat.getColor(asContext(), android.R.color.holo_red_light);
                        callViewHolder.dateTime.setTextColor(color);
                        callViewHolder.numberType.setTextColor(color);
                        callViewHolder.contactName.setTextColor(color);
                        callViewHolder.callsCount.setTextColor(color);
                        callViewHolder.dateTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                        callViewHolder.numberType.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                        callViewHolder.callsCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                        callViewHolder.contactName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    } else {
                        callViewHolder.dateTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                        callViewHolder.numberType.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                        callViewHolder.callsCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                        callViewHolder.contactName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                        callViewHolder.dateTime.setTextColor(CarrierUtils.getMenuTextColor(asContext(), false));
                        callViewHolder.numberType.setTextColor(CarrierUtils.getMenuTextColor(asContext(), false));
                        callViewHolder.callsCount.setTextColor(CarrierUtils.getMenuTextColor(asContext(), false));
                        callViewHolder.contactName.setTextColor(CarrierUtils.getMenuTextColor(asContext(), false));
                    }

                    //DRAWING ICONS
                    IconicsDrawable callIcon = new IconicsDrawable(asContext());
                    callIcon.icon(GoogleMaterial.Icon.gmd_call);
                    callIcon.color(ContextCompat.getColor(asContext(), android.R.color.darker_gray));
                    callIcon.sizeDp(CarrierUtils.BODY_SIZE);
                    callViewHolder.callButton.setImageDrawable(callIcon);
                    // Permissions are checked on every tap. With all of them granted, ACTION_CALL
                    // dials the group's phone number at once; otherwise a toast reports the
                    // missing access.
                    callViewHolder.callButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            Dexter.withActivity(ActivityCallLog.this)
                                    .withPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.CALL_PHONE)
                                    .withListener(new MultiplePermissionsListener() {
                                        @Override
                                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                                            if (report.areAllPermissionsGranted()) {
                                                Intent intent = new Intent(Intent.ACTION_CALL);
                                                intent.setData(Uri.parse("tel:" + group.getPhone()));
                                                startActivity(intent);
                                            } else {
                                                Toast.makeText(asContext(), getString(R.string.no_access), Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                        @Override
                                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                            token.continuePermissionRequest();
                                        }
                                    }).check();
                        }
                    });

                    IconicsDrawable menuIcon = new IconicsDrawable(asContext());
                    menuIcon.icon(GoogleMaterial.Icon.gmd_perm_data_setting);
                    menuIcon.color(ContextCompat.getColor(asContext(), android.R.color.darker_gray));
                    menuIcon.sizeDp(CarrierUtils.ICON_SIZE);
                    callViewHolder.menuButton.setImageDrawable(menuIcon);
                    // Each bind sets a new listener that captures the group bound now, so a reused
                    // holder's buttons always act on its latest row.
                    callViewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String number = group.getPhone();
                            CarrierUtils.showNumberMenu(number, view, asContext());
                        }
                    });
                    break;

                }
                default: {
                    // The container is emptied before adding, so a reused holder holds exactly one
                    // child: the view that ViewHelper.toView builds from the item.
                    if (holder instanceof AdViewHolder) {
                        ViewGroup container = (ViewGroup) ((AdViewHolder) holder).itemView;
                        if (container.getChildCount() > 0) {
                            container.removeAllViews();
                        }
                        View content = ViewHelper.toView(items.get(position));
                        container.addView(content);
                    }
                    break;
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            return TYPE_CALL_LIST;
        }

        /**
         * Looks up every view of a call row once, when the holder is created, and flattens the
         * card's elevation so only the divider decoration separates rows.
         */
        private class CallViewHolder extends RecyclerView.ViewHolder {
            TextView contactName;
            TextView numberType;
            TextView dateTime;
            TextView carrier;
            TextView callsCount;
            CardView cardView;
            ImageView typeIcon1;
            ImageView typeIcon2;
            ImageView typeIcon3;
            ImageView simIcon;
            ImageView contactPhoto;
            ImageButton callButton;
            ImageView menuButton;
            ImageView carrierIcon;


            CallViewHolder(View view) {
                super(view);
                cardView = (CardView) view.findViewById(R.id.cardlist_item_call_log);
                cardView.setCardElevation(0);
                typeIcon1 = (ImageView) view.findViewById(R.id.type_call_new1);
                typeIcon2 = (ImageView) view.findViewById(R.id.type_call_new2);
                typeIcon3 = (ImageView) view.findViewById(R.id.type_call_new3);
                simIcon = (ImageView) view.findViewById(R.id.call_log_sim);
                contactName = (TextView) view.findViewById(R.id.contactName);
                numberType = (TextView) view.findViewById(R.id.numberType);
                dateTime = (TextView) view.findViewById(R.id.dateTime);
                carrier = (TextView) view.findViewById(R.id.carrier);
                callsCount = (TextView) view.findViewById(R.id.calls_count);
                carrierIcon = (ImageView) view.findViewById(R.id.imageViewCarrierIcon);
                callButton = (ImageButton) view.findViewById(R.id.callButton);
                menuButton = (ImageButton) view.findViewById(R.id.menuButton);
                contactPhoto = (ImageView) view.findViewById(R.id.image_view);
            }
        }

        private class AdViewHolder extends RecyclerView.ViewHolder {

            AdViewHolder(View view) {
                super(view);

            }
        }
    }

    /**
     * Builds the number-to-contact map off the UI thread, then swaps the finished map in on the UI
     * thread.
     */
    private class ContactsLoadTask extends AsyncTask<Void, Void, Void> {
        Cursor cursor;
        LongSparseArray<ContactEntry> contacts = new LongSparseArray<>();

        private ContactsLoadTask(Cursor cursor) {
            this.cursor = cursor;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // A new map replaces the old one on every contacts reload, in onPostExecute once it
            // is filled, so the rows never read a map that is still being filled.
            // The do-while reads the current row before moving, relying on the moveToFirst done in
            // onLoadFinished.
            do {
                if (cursor == null || cursor.isClosed())
                    continue;
                String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                int type = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
                String typeLabel = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
                String photoThumb = cursor.getString(cursor.getColumnIndex(Photo.PHOTO_THUMBNAIL_URI));
                String displayName = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));

                ContactEntry contactEntry = new ContactEntry(type, typeLabel, photoThumb, displayName);

                // These are the same normalizing steps the bind uses, so the keys line up. Rows
                // whose number ends up empty or not numeric are dropped.
                number = CarrierUtils.normalizePhone(number);
                number = CarrierUtils.stripNonDigits(number);
                // When several contacts share a number, the first row read keeps it, and later
                // rows with the same digits are skipped.
                if (!TextUtils.isEmpty(number)
                        && CarrierUtils.isLong(number)
                        && contacts.get(Long.valueOf(number)) == null) {

                    contacts.put(Long.valueOf(number), contactEntry);
                }
            }
            while (cursor != null && !cursor.isClosed() && cursor.moveToNext());
            return null;
        }

        @Override
        protected void onPostExecute(Void success) {
            // This runs on the UI thread, so the swap and the refresh happen together. With no
            // adapter yet, the first binds read the new map directly.
            contactsByNumber = contacts;
            //Refresh the rows now that contact data is loaded
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads the call log cursor into CallLogEntry objects, assigns each call a SIM slot, and folds
     * consecutive matching calls into NumberGroup rows, all off the UI thread. onPostExecute then
     * publishes the rows.
     */
    private class CallListTask extends AsyncTask<Void, Void, Void> {
        Cursor cursor;

        private CallListTask(Cursor cursor) {
            this.cursor = cursor;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            List<CarrierUtils.CallLogEntry> callLog = new ArrayList<>();
            try {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex(CallLog.Calls._ID));
                    Long ts = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                    String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                    int callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                    Long duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
                    String countryIso = "";
                    String subscription_id = "";
                    // This check matches the releases that got the wider projection in
                    // onCreateLoader. Older releases keep the empty strings.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        countryIso = cursor.getString(cursor.getColumnIndex(CallLog.Calls.COUNTRY_ISO));
                        subscription_id = cursor.getString(cursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID));
                    }
                    CarrierUtils.CallLogEntry entry =
                            new CarrierUtils.CallLogEntry(
                                    ts,
                                    number,
                                    countryIso,
                                    callType,
                                    duration,
                                    subscription_id,
                                    id,
                                    "",
                                    ""
                            );
                    callLog.add(entry);
                }
                while (cursor != null && cursor.moveToNext());
            } catch (RuntimeException e) {
                // The loader closes this cursor when the call log changes and it delivers a newer
                // one, whose own task fills the list, or when the screen is destroyed. This task
                // then ends without a result.
                if (!cursor.isClosed()) {
                    throw e;
                }
                // cancel(false) makes AsyncTask call onCancelled instead of onPostExecute, so the
                // partly read list is never published.
                cancel(false);
                return null;
            }

            // With more than one SIM, simIds collects each distinct account id in the order first
            // seen, newest call first. Single-character ids that are not digits are left out, and
            // with one or no SIM the list stays empty.
            List<String> simIds = new ArrayList<>();
            if (simSlots.size() > 1) {
                for (int i = 0; i < callLog.size(); i++) {
                    String currId = callLog.get(i).subscriptionId;
                    if (currId != null && !simIds.contains(currId)) {
                        if (currId.length() == 1 && !currId.matches("[0-9]+")) {
                            continue;
                        }
                        simIds.add(currId);
                    }

                }
            }

            callGroups = new ArrayList<>();

            CarrierUtils.NumberGroup lastGroup = null;

            for (int i = 0; i < callLog.size(); i++) {
                // findSimSlot gets the SIM list, this call's account id and the collected ids, and
                // picks the row's slot. Only slots 0 to 2 later get a badge.
                int slotIndex = CarrierUtils.findSimSlot(simSlots, callLog.get(i).subscriptionId, simIds);
                // A call with no number is listed under the private-number string. Such calls
                // group with each other like any other number.
                if (TextUtils.isEmpty(callLog.get(i).number)) {
                    callLog.get(i).number = getString(R.string.private_number);
                }
                String normalizedNumber = CarrierUtils.normalizePhone(callLog.get(i).number);
                normalizedNumber = CarrierUtils.normalizeNumber(normalizedNumber, callLog.get(i).countryIso);

                // Every call starts as its own one-entry group, which is then either merged into
                // the last row or added as a new row.
                ArrayList<CarrierUtils.UsageStats> currentGroup = new ArrayList<>();
                currentGroup.add(new CarrierUtils.UsageStats(callLog.get(i).date.longValue(),
                        callLog.get(i).callType,
                        callLog.get(i).duration.longValue(),
                        callLog.get(i).id));
                CarrierUtils.NumberGroup currentNumberGroup = new CarrierUtils.NumberGroup(normalizedNumber, callLog.get(i).number, "", slotIndex, 1, currentGroup);
                if (lastGroup == null && callGroups.size() > 0) {
                    lastGroup = (CarrierUtils.NumberGroup) callGroups.get(0);
                }
                // The first call always opens a row.
                if (lastGroup == null) {
                    callGroups.add(currentNumberGroup);
                } else {
                    // In this test, "answered" means incoming, outgoing, voicemail or answered
                    // externally, and "missed" means missed, blocked or rejected. Two missed calls
                    // merge, as do two answered ones, and a type in neither set merges with
                    // either.
                    boolean isGrouped = false;
                    // same number and SIM; a missed call is never merged with an answered one
                    if ((lastGroup.getDisplayNumber().equals(currentNumberGroup.getDisplayNumber()))
                            && (lastGroup.getSimSlot() == currentNumberGroup.getSimSlot())
                            && !((currentNumberGroup.getEntries().get(0).callType == CallLog.Calls.MISSED_TYPE
                            || currentNumberGroup.getEntries().get(0).callType == CallLog.Calls.BLOCKED_TYPE
                            || currentNumberGroup.getEntries().get(0).callType == CallLog.Calls.REJECTED_TYPE)
                            && (lastGroup.getEntries().get(0).callType == CallLog.Calls.INCOMING_TYPE || lastGroup.getEntries().get(0).callType == CallLog.Calls.OUTGOING_TYPE
                            || lastGroup.getEntries().get(0).callType == CallLog.Calls.VOICEMAIL_TYPE || lastGroup.getEntries().get(0).callType == CallLog.Calls.ANSWERED_EXTERNALLY_TYPE))
                            && !((currentNumberGroup.getEntries().get(0).callType == CallLog.Calls.INCOMING_TYPE
                            || currentNumberGroup.getEntries().get(0).callType == CallLog.Calls.OUTGOING_TYPE
                            || currentNumberGroup.getEntries().get(0).callType == CallLog.Calls.VOICEMAIL_TYPE
                            || currentNumberGroup.getEntries().get(0).callType == CallLog.Calls.ANSWERED_EXTERNALLY_TYPE)
                            && (lastGroup.getEntries().get(0).callType == CallLog.Calls.MISSED_TYPE
                            || lastGroup.getEntries().get(0).callType == CallLog.Calls.BLOCKED_TYPE || lastGroup.getEntries().get(0).callType == CallLog.Calls.REJECTED_TYPE))

                    ) {
                        // The merge goes into the last row of callGroups, which holds the previous
                        // call, and setCallCount records the row's call count; three calls in a
                        // row from one number give one row with callCount 3.
                        CarrierUtils.NumberGroup group = (CarrierUtils.NumberGroup) callGroups.get(callGroups.size() - 1);
                        ArrayList<CarrierUtils.UsageStats> stats = group.getEntries();
                        stats.add(currentNumberGroup.getEntries().get(0));
                        group.setCallCount(stats.size());
                        group.setEntries(stats);
                        isGrouped = true;
                    }
                    if (!isGrouped) {
                        callGroups.add(currentNumberGroup);
                    }

                }
                // lastGroup is this call's own one-entry group even when it was merged, so the
                // next call is compared with the previous call only, not with the whole row. For
                // example, with A outgoing, A incoming and A missed, the incoming call joins the
                // outgoing row, and the missed call starts a new row.
                lastGroup = currentNumberGroup;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void success) {

            // When an adapter already exists, the new rows replace the old ones only if the row
            // count changes, or if the first or last row's number or newest time changes. For
            // example, a new call from an unseen number changes the first row and triggers a
            // refresh.
            if (adapter != null) {
                String firstNumberOld = ((CarrierUtils.NumberGroup) adapter.items.get(0)).getDisplayNumber();
                String firstNumberNew = ((CarrierUtils.NumberGroup) callGroups.get(0)).getDisplayNumber();
                Long dateOldLong = ((CarrierUtils.NumberGroup) adapter.items.get(0)).getEntries().get(0).date;
                Long dateNewLong = ((CarrierUtils.NumberGroup) callGroups.get(0)).getEntries().get(0).date;
                String lastNumberOld = ((CarrierUtils.NumberGroup) adapter.items.get(adapter.items.size() - 1)).getDisplayNumber();
                String lastNumberNew = ((CarrierUtils.NumberGroup) callGroups.get(callGroups.size() - 1)).getDisplayNumber();
                Long lastDateOldLong = ((CarrierUtils.NumberGroup) adapter.items.get(adapter.items.size() - 1)).getEntries().get(0).date;
                Long lastDateNewLong = ((CarrierUtils.NumberGroup) callGroups.get(callGroups.size() - 1)).getEntries().get(0).date;
                int countItemsOld = adapter.items.size();
                int countItemsNew = callGroups.size();
                if (firstNumberOld.equals(firstNumberNew)
                        && dateOldLong.equals(dateNewLong)
                        && lastNumberOld.equals(lastNumberNew)
                        && lastDateOldLong.equals(lastDateNewLong)
                        && countItemsOld == countItemsNew
                        ) {
                    return;
                }
                adapter.setItems(callGroups);
                adapter.notifyDataSetChanged();
            } else {
                // The first completed load creates and attaches the adapter. Contacts that loaded
                // earlier are already in contactsByNumber for the first binds.
                adapter = new CallLogAdapter(callGroups);
                recyclerView.setAdapter(adapter);
            }
        }
    }
}

/*
 * Lists recent inbox SMS messages with each sender's contact name and carrier, and lets the user
 * call a sender. onCreate sets up the toolbar and RecyclerView, then asks PermissionHelper for
 * READ_SMS; the granted, pre-granted and no-permission-needed callbacks each call fillSmsListview.
 * That method clears the shared mRecyclerViewItems list and starts PrepareSmsTask, which reads the
 * inbox on a background thread, looks up a name and carrier for each number, and fills the list.
 * Its onPostExecute then attaches a new SimpleRecyclerSMSAdapter over that list. The options menu
 * stores a row limit in default preferences under COUNT_SMS_LOG, which the task reads, and
 * changing the limit reloads the list.
 */
package com.lorbetix.mobilecarriers;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;
import com.google.android.material.snackbar.Snackbar;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbetix.mobilecarrierspro.R;
import com.fastaccess.permission.base.PermissionHelper;
import com.fastaccess.permission.base.callback.OnPermissionCallback;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnPermissionCallback so PermissionHelper can report the READ_SMS outcome through the
 * onPermission methods below, which either load the list or close the screen.
 */
public class ActivitySmsNew extends AppCompatActivity implements OnPermissionCallback {

    /**
     * Created in onCreate; onActivityResult and onRequestPermissionsResult hand their results to
     * it, so it must be set before any permission result arrives.
     */
    PermissionHelper permissionHelper;
    final String PERMISSION_READ_SMS = Manifest.permission.READ_SMS;
    SharedPreferences prefs;
    /**
     * Key for the row limit in default preferences; the menu writes 0, 25, 50 or 100 to it, 0
     * meaning all messages, and every reader falls back to 50 when it is unset.
     */
    final String COUNT_SMS_LOG = "COUNT_SMS_LOG";
    ActionBar action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set custom theme
        setTheme(Functions.getMyTheme(this));

        //sets a layout
        setContentView(R.layout.activity_sms_new);

        //sets toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.quickreturn_toolbar_sms);
        // This "PREFERENCE" file is separate from the default preferences held in prefs; when its
        // "theme" flag is false or missing, the toolbar popup gets the light style.
        SharedPreferences sharedPref = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
        if (!sharedPref.getBoolean("theme", false))
            toolbar.setPopupTheme(R.style.PopupMenuLight);
        setSupportActionBar(toolbar);
        action = getSupportActionBar();
        if (action != null) {
            action.setDisplayHomeAsUpEnabled(true);
        }
        // Must be set before the menu is prepared and before PrepareSmsTask runs, since both read
        // the row limit from it.
        prefs = PreferenceManager.getDefaultSharedPreferences(ActivitySmsNew.this);

        //sets list view
        recyclerView = (RecyclerView) findViewById(R.id.quickreturn_list_sms);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        ListDividerDecoration itemDecoration = new ListDividerDecoration(this);
        recyclerView.addItemDecoration(itemDecoration);

        permissionHelper = PermissionHelper.getInstance(this);
        // The outcome comes back asynchronously through the OnPermissionCallback methods, so the
        // list is filled only after one of them calls fillSmsListview.
        permissionHelper.setForceAccepting(false).request(PERMISSION_READ_SMS);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The settings icon is rebuilt in white each time the menu is prepared.
        MenuItem item = menu.findItem(R.id.settings_sms);
        item.setIcon(new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_settings).
                        color(Color.WHITE).sizeDp(Functions.DP_IN_ACTION_BAR));

        // Checks the menu item that matches the stored limit. A stored value other than 0, 25, 50
        // or 100 matches no case, so no count item is checked here.
        int smsLimit = prefs.getInt(COUNT_SMS_LOG, 50);
        switch (smsLimit) {
            case 0:
                item = menu.findItem(R.id.count_all);
                if (!item.isChecked()) {
                    item.setChecked(true);
                }
                break;
            case 25:
                item = menu.findItem(R.id.count_25);
                if (!item.isChecked()) {
                    item.setChecked(true);
                }
                break;
            case 50:
                item = menu.findItem(R.id.count_50);
                if (!item.isChecked()) {
                    item.setChecked(true);
                }

                break;
            case 100:
                item = menu.findItem(R.id.count_100);
                if (!item.isChecked()) {
                    item.setChecked(true);
                }
                break;
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sms, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // id is reused: it starts as the menu item id and becomes the chosen limit, with -1
        // meaning nothing to save. For example, tapping an unchecked count_25 while 50 is stored
        // gives 25, which is saved and reloads the list; tapping an item that is already checked
        // gives -1.
        int id = item.getItemId();

        switch (id) {
            case R.id.count_all:
                if (!item.isChecked()) {
                    item.setChecked(true);
                    id = 0; //0 - all messages
                } else {
                    id = -1;
                }
                break;
            case R.id.count_100:
                if (!item.isChecked()) {
                    item.setChecked(true);
                    id = 100;
                } else {
                    id = -1;
                }

                break;
            case R.id.count_50:
                if (!item.isChecked()) {
                    item.setChecked(true);
                    id = 50;
                } else {
                    id = -1;
                }

                break;
            case R.id.count_25:
                if (!item.isChecked()) {
                    item.setChecked(true);
                    id = 25;
                } else {
                    id = -1;
                }
                break;
            // Returns at once, so the home button never reaches the limit-saving step below.
            case android.R.id.home:
                supportFinishAfterTransition();
                return true;
            default:
                id = -1;
                break;

        }
        // Saves and reloads only when the limit really changes, so picking the current limit again
        // does not restart the background load.
        if (id != -1 && id != prefs.getInt(COUNT_SMS_LOG, 50)) {
            prefs.edit().putInt(COUNT_SMS_LOG, id).apply();
            fillSmsListview();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands only the request code to PermissionHelper; resultCode and data are not used here.
        permissionHelper.onActivityForResult(requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Gives the system's permission result to PermissionHelper, which then calls the matching
        // onPermission callback of this activity.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionGranted(@NonNull String[] permissionName) {
        // Only the first granted name is checked; READ_SMS is the only permission this activity
        // requests.
        if (permissionName[0].equals(PERMISSION_READ_SMS)) {
            fillSmsListview();
        }
    }

    @Override
    public void onPermissionPreGranted(@NonNull String permissionName) {
        if (permissionName.equals(PERMISSION_READ_SMS)) {
            fillSmsListview();
        }
    }

    /**
     * Returns the activity itself so the inner task, adapter and holder classes can pass it
     * wherever a Context is needed.
     */
    private Context context() {
        return this;
    }

    @Override
    public void onPermissionDeclined(@NonNull String[] permissionName) {
        // The toast appears for any declined permission, but the activity finishes only when the
        // first declined name is READ_SMS.
        Toast.makeText(context(), getString(R.string.access_message_for_continue), Toast.LENGTH_SHORT).show();
        if (permissionName[0].equals(PERMISSION_READ_SMS)) {
            finish();
        }

    }

    @Override
    public void onPermissionNeedExplanation(@NonNull String permissionName) {

        String DIALOG_TITLE;
        String DIALOG_MESSAGE;
        // Only READ_SMS has a case, so for any other permission name no explanation dialog
        // appears.
        switch (permissionName) {
            case PERMISSION_READ_SMS:
                DIALOG_TITLE = getString(R.string.access_message);
                DIALOG_MESSAGE = getString(R.string.access_message_for_continue);
                // only_message is false here, so pressing OK in the dialog asks PermissionHelper
                // to request READ_SMS again.
                showAlertDialog(DIALOG_TITLE, DIALOG_MESSAGE, permissionName, false);
                break;
        }
    }

    @Override
    public void onPermissionReallyDeclined(@NonNull String permissionName) {
        String DIALOG_TITLE = getString(R.string.no_access);
        AlertDialog.Builder alert;
        // When READ_SMS is declined for good, the dialog tells the user to grant it in settings,
        // and its OK button closes the activity because the list cannot load without it.
        if (permissionName.equals(PERMISSION_READ_SMS)) {
            alert = new AlertDialog.Builder(this)
                    .setTitle(DIALOG_TITLE)
                    .setMessage(getString(R.string.access_message_from_settings))
                    .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out. When only_message is false, OK
     * re-requests the permission through PermissionHelper; when true, OK just closes the dialog.
     */
    private void showAlertDialog(String title, String message, final String permission, final boolean only_message) {

        AlertDialog.Builder alertDialog;
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (!only_message) {
                                    permissionHelper.requestAfterExplanation(permission);
                                }
                            }
                        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    @Override
    public void onNoPermissionNeeded() {
        fillSmsListview();
    }


    /**
     * The adapter is replaced by a new instance after every finished load.
     */
    RecyclerView recyclerView;
    SimpleRecyclerSMSAdapter adapter;

    /**
     * Clears the shared list and detaches the adapter before the background task starts writing to
     * the list, so the RecyclerView does not read the list while it changes; the task attaches a
     * fresh adapter when it is done.
     */
    private void fillSmsListview() {

        mRecyclerViewItems.clear();
        recyclerView.setAdapter(null);

        PrepareSmsTask asyncTask = new PrepareSmsTask();
        asyncTask.execute();
    }


    /**
     * One immutable inbox row as shown in the list. inMnp, set when the number was found in the
     * MNP (ported numbers) table, comes from the MNP_DB flag.
     */
    private class ItemSmsLog {
        private final String carrier;
        private final String name;
        private final String number;
        private final String text;
        private final String time;
        private final boolean inMnp;

        /**
         * Takes number before name, which is not the field order; the call in PrepareSmsTask
         * passes its arguments in this parameter order.
         */
        ItemSmsLog(final String carrier, final String number, final String name, final String text,
                   final String time, final boolean inMnp) {

            this.carrier = carrier;
            this.number = number;
            this.name = name;
            this.text = text;
            this.time = time;
            this.inMnp = inMnp;
        }

        public String getCarrier() {
            return this.carrier;
        }

        public String getNumber() {
            return this.number;
        }

        public String getName() {
            return this.name;
        }

        public String getText() {
            return this.text;
        }

        public String getTime() {
            return this.time;
        }

        boolean getInMnp() {
            return this.inMnp;
        }

    }

    /**
     * Carrier text and MNP flag for one number, kept in PrepareSmsTask's carriers map so a later
     * message with the same cache key reuses the result instead of a new lookup.
     */
    private class NumberInfo {
        private final String carrier;
        private final boolean inMnp;

        NumberInfo(final String carrier, final boolean inMnp) {
            this.carrier = carrier;
            this.inMnp = inMnp;
        }

        public String getCarrier() {
            return this.carrier;
        }

        public boolean getInMnp() {
            return this.inMnp;
        }
    }


    /**
     * Loads the inbox off the UI thread. The progress value is the count of rows kept so far, the
     * rows go into the activity's mRecyclerViewItems, and the result type is unused.
     */
    private class PrepareSmsTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Created in onPreExecute on the UI thread; doInBackground sets its maximum and
         * onProgressUpdate moves it.
         */
        private ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(final Void... params) {

            // Caches the contact name for each address as read from the cursor. A missing contact
            // is stored as "", which is not null, so it is also served from the cache on later
            // messages.
            Map<String, Object> names = new HashMap<>();
            // Looked up with the address as read from the cursor but filled under the value that
            // Functions.ret returns for it.
            Map<String, NumberInfo> carriers = new HashMap<>();
            Uri uriSms = Uri.parse("content://sms/inbox");
            Cursor cursor = null;
            try {
                String sortOrder = "date DESC";
                // Read once per run, so a limit change takes effect only through the reload that
                // onOptionsItemSelected starts.
                int smsLimit = prefs.getInt(COUNT_SMS_LOG, 50);
                // Sorting by date descending means the row limit keeps the newest messages.
                cursor = getContentResolver().query(uriSms, new String[]{"_id", "address", "date", "body"},
                        null, null, sortOrder);
                if (cursor != null) {
                    // The maximum is the full inbox count while progress counts kept rows, so with
                    // 500 messages and a limit of 50 the bar ends at 50 of 500.
                    progressDialog.setMax(cursor.getCount());
                    int i = 0;
                    // The loop ends at the end of the cursor, on cancel, or once smsLimit rows have
                    // been kept (smsLimit 0 means no limit). Only added rows increase i, so skipped
                    // addresses do not count toward the limit.
                    while (cursor.moveToNext() && !isCancelled() && (smsLimit == 0 || i < smsLimit)) {

                        //get sms data
                        String number = cursor.getString(cursor.getColumnIndex("address"));

                        // Everything except digits and dots is stripped before the length check.
                        // "+7 912 345" leaves "7912345", seven characters, and is kept; "INFO"
                        // leaves an empty string and is skipped.
                        if (number == null || number.replaceAll("[^\\d.]", "").length() < 6) {
                            continue;
                        }

                        String date = cursor.getString(cursor.getColumnIndex("date"));
                        String text = cursor.getString(cursor.getColumnIndex("body"));
                        // The date column is read as a string and parsed as epoch milliseconds;
                        // Long.valueOf throws if it is not numeric, and the finally block still
                        // closes the cursor.
                        Date callDayTime = new Date(Long.valueOf(date));
                        String strTime = Functions.FulldateFormat.format(callDayTime);
                        String name;

                        if (names.get(number) != null) {
                            name = names.get(number).toString();
                        } else {
                            // Functions.contactExists gives a name or the "NO_CONTACT_INFORMATION"
                            // marker; the marker becomes "" so the adapter shows its fallback text
                            // instead.
                            name = Functions.contactExists(number, context());
                            if (name.equals("NO_CONTACT_INFORMATION")) {
                                name = "";
                            }
                            names.put(number, name);
                        }


                        String carrier;
                        boolean inMnp = false;
                        if (carriers.get(number) != null) {
                            NumberInfo info = carriers.get(number);
                            carrier = info.getCarrier();
                            inMnp = info.getInMnp();
                        } else {

                            Map<String, Object> input = new HashMap<>();

                            // From here on, number holds the Functions.ret result; that value is
                            // what the lookup gets, what the row shows, and what the call action
                            // dials.
                            number = Functions.ret(number);

                            input.put("NUMBER", number);
                            input.put("CONTEXT", ActivitySmsNew.this.context());

                            ThreadGetDataByNumber getInfoThread = new ThreadGetDataByNumber(input);
                            getInfoThread.start();
                            try {
                                // join blocks this background thread until the lookup thread ends,
                                // so lookups run one after another. An interruption is swallowed
                                // and getData is read anyway.
                                getInfoThread.join();
                            } catch (final InterruptedException e) {
                                // ignored.
                            }
                            Map<String, Object> data = getInfoThread.getData();
                            // NumberInfo must be present in the result, or toString throws.
                            // Only the trailing "\r\n " is removed, e.g. "X\r\n " becomes "X"
                            // and "X\r\n Y\r\n " becomes "X\r\n Y".
                            carrier = data.get("NumberInfo").toString();
                            String separator = "\r\n ";
                            if (carrier.endsWith(separator)) {
                                carrier = carrier.substring(0, carrier.length() - separator.length());
                            }
                            if (data.get("MNP_DB") != null) {
                                // MNP_DB must parse as an integer. Only the value 1 marks the
                                // number as found in the MNP table; any other value leaves the flag
                                // false.
                                int mnpDbFlag = Integer.valueOf(data.get("MNP_DB").toString());
                                if (mnpDbFlag == 1) {
                                    inMnp = true;
                                }
                            }

                            NumberInfo current = new NumberInfo(carrier, inMnp);
                            // Stores the result under the converted number.
                            carriers.put(number, current);
                        }

                        ItemSmsLog item = new ItemSmsLog(carrier, number, name, text, strTime, inMnp);

                        // Rows are added from the background thread; the adapter is attached only
                        // in onPostExecute, once the loop has finished.
                        mRecyclerViewItems.add(item);

                        // The pre-increment makes the first kept row report 1, and the same i is
                        // the counter that the loop's limit check uses.
                        publishProgress(++i);

                    }
                }
            } finally {
                // Runs on normal exit, on cancel and when an exception is thrown, so the cursor is
                // always closed.
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so progressDialog exists
            // when doInBackground calls setMax.
            show_progress_dialog(getString(R.string.wait), getString(R.string.data_loading));
        }

        void show_progress_dialog(final String title, final String message) {
            // Close a dialog that is still showing
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(ActivitySmsNew.this);
            progressDialog.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Back cannot dismiss the dialog, so the Cancel button is the only way to stop a load
            // early.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.setProgress(0);
            progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // cancel(true) makes isCancelled true, which ends the read loop.
                            // AsyncTask then calls onCancelled instead of onPostExecute, and
                            // because only onPostExecute attaches an adapter, the list stays empty
                            // after a cancel.
                            cancel(true);
                        }
                    });
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(final Void param) {
            // Runs on the UI thread after a load that was not cancelled: it closes the dialog,
            // then binds a new adapter to the filled list.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }

            adapter = new SimpleRecyclerSMSAdapter(mRecyclerViewItems);
            recyclerView.setAdapter(adapter);
        }

        @Override
        protected void onProgressUpdate(final Integer... percent) {
            // percent actually carries the kept-row count from publishProgress, not a percentage.
            progressDialog.setProgress(percent[0]);
        }

    }

    /**
     * getItemViewType always returns MENU_ITEM_VIEW_TYPE, so every row is created and bound as an
     * SMS row.
     */
    private class SimpleRecyclerSMSAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int MENU_ITEM_VIEW_TYPE = 0;
        private static final int AD_VIEW_TYPE = 1;
        private final List<Object> mRecyclerViewItems;

        SimpleRecyclerSMSAdapter(final List<Object> recyclerViewItems) {
            // Keeps a reference to the list passed in, which is the activity's mRecyclerViewItems,
            // not a copy of it.
            mRecyclerViewItems = recyclerViewItems;
        }

        @Override
        public int getItemViewType(final int position) {
            return MENU_ITEM_VIEW_TYPE;
        }

        @Override
        public int getItemCount() {
            return mRecyclerViewItems.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
            RecyclerView.ViewHolder holder;
            switch (viewType) {
                case MENU_ITEM_VIEW_TYPE:
                    View view = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.recyclerlist_item_sms, viewGroup, false);
                    holder = new SmsViewHolder(view);
                    break;
                default:
                    View nativeExpressLayoutView = LayoutInflater
                            .from(viewGroup.getContext()).inflate(R.layout.native_express_ad_container,
                                    viewGroup, false);
                    holder = new NativeExpressAdViewHolder(nativeExpressLayoutView);
                    //A ViewHolder describes an item view and metadata about its place within the RecyclerView.
            }
            return holder;
        }

        Object getItem(final int position) {
            return mRecyclerViewItems.get(position);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            int viewType = getItemViewType(position);
            switch (viewType) {
                case MENU_ITEM_VIEW_TYPE:
                    SmsViewHolder smsHolder = (SmsViewHolder) holder;


                    // The cast holds because PrepareSmsTask adds only ItemSmsLog objects to this
                    // list.
                    ItemSmsLog item = (ItemSmsLog) mRecyclerViewItems.get(position);

                    smsHolder.date.setText(item.getTime());
                    smsHolder.text.setText(item.getText());
                    String name = item.getName();
                    smsHolder.number.setText(item.getNumber());

                    // A null or empty name, including the "" the task stores for numbers with no
                    // contact, shows the R.string.neizvestno text.
                    if (name == null || name.isEmpty()) {
                        smsHolder.name.setText(getString(R.string.neizvestno));
                    } else {
                        smsHolder.name.setText(name);
                    }

                    String carrier = item.getCarrier();
                    smsHolder.carrier.setText(carrier);
                    // Functions.returnIconCarrier chooses the icon resource from the carrier text,
                    // so the icon always matches the carrier label set on the line above.
                    smsHolder.icon.setImageResource(Functions.returnIconCarrier(carrier, context()));
                    // Both branches set the icon and fake_view visibility because holders are
                    // recycled; without the else branch, a row could keep the icon left over from
                    // an earlier MNP row.
                    if (item.getInMnp()) {
                        IconicsDrawable icon = new IconicsDrawable(ActivitySmsNew.this.context())
                                .icon(FontAwesome.Icon.faw_user_secret)
                                .color(Functions.getThemeColor(context(), false))
                                .sizeDp(Functions.DP_SPY_SIZE);

                        smsHolder.spy.setImageDrawable(icon);
                        smsHolder.fake_view.setVisibility(View.VISIBLE);
                    } else {
                        smsHolder.spy.setImageDrawable(ContextCompat.getDrawable(ActivitySmsNew.this.context(),
                                R.drawable.empty));
                        smsHolder.fake_view.setVisibility(View.GONE);
                    }

                    break;
                default:
                    NativeExpressAdViewHolder nativeExpressHolder = (NativeExpressAdViewHolder) holder;
                    ViewGroup adCardView = (ViewGroup) nativeExpressHolder.itemView;
                    // A recycled ad container may still hold the previous ad view, so it is
                    // emptied before the new one is added.
                    if (adCardView.getChildCount() > 0) {
                        adCardView.removeAllViews();
                    }
                    adCardView.addView(AdUtil.getNativeExpressAdView(mRecyclerViewItems.get(position)));
                    break;

            }

        }

        class SmsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView number;
            TextView name;
            TextView date;
            TextView text;
            TextView carrier;
            ImageView icon;
            ImageView spy;
            CardView cardItemLayout;
            View fake_view;

            SmsViewHolder(final View itemView) {
                super(itemView);
                // Rows are clickable only on API 23 and above, and only when CALL_PHONE, which the
                // row's call action needs, was granted when the holder was created. Holders
                // created before a later grant stay unclickable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Rows are made clickable in the constructor because onClick starts an
                    // ACTION_CALL, which needs CALL_PHONE.
                    if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        itemView.setOnClickListener(this);
                    }
                }

                cardItemLayout = (CardView) itemView.findViewById(R.id.cardlist_item_sms);
                number = (TextView) itemView.findViewById(R.id.sms_number_new);
                name = (TextView) itemView.findViewById(R.id.sms_name);
                date = (TextView) itemView.findViewById(R.id.sms_date_new);
                text = (TextView) itemView.findViewById(R.id.sms_text_new);
                carrier = (TextView) itemView.findViewById(R.id.tv_info_sms_log);
                icon = (ImageView) itemView.findViewById(R.id.icon_carrier_sms_log);
                spy = (ImageView) itemView.findViewById(R.id.ab_spy);
                fake_view = itemView.findViewById(R.id.ab_fake_view);
            }


            @Override
            public void onClick(View v) {
                // Offer to call the sender's number

                final ItemSmsLog item = (ItemSmsLog) mRecyclerViewItems.get(getAdapterPosition());
                final String number = item.getNumber();
                // Clicking a row shows a snackbar with the number; its call action sends
                // ACTION_CALL with a "tel:" URI, which places the call instead of just opening the
                // dialer.
                Snackbar.make(cardItemLayout, number, Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.call), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_CALL);
                                intent.setData(Uri.parse("tel:" + number));
                                startActivity(intent);
                            }
                        }).setActionTextColor(Color.WHITE).show();
            }
        }

        private class NativeExpressAdViewHolder extends RecyclerView.ViewHolder {

            NativeExpressAdViewHolder(View view) {
                super(view);
            }
        }

    }

    static final int START_AD_POSITION = 4;
    static final int ITEMS_PER_AD = 25;
    /**
     * The one list shared by PrepareSmsTask, which writes it, and the adapter, which reads it.
     * fillSmsListview clears it before each load, and it is created here so it exists before the
     * first load.
     */
    private List<Object> mRecyclerViewItems = new ArrayList<>();

}

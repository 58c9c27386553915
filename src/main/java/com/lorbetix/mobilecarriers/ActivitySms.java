/*
 * Lists recent inbox SMS messages with each sender's contact name and carrier information, and
 * lets the user call a sender. onCreate asks for READ_SMS through Dexter, and only a grant calls
 * loadMessages. That starts LoadSmsTask, which reads the inbox on a background thread into the
 * shared items list while a progress dialog shows, then hands the list to a new SmsAdapter in
 * onPostExecute. While binding a row, the adapter resolves carrier text for the sender number and
 * caches it in numberInfoCache so that number is not looked up again. onDestroy cancels a running
 * load and closes its dialog.
 */
package com.lorbetix.mobilecarriers;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbetix.mobilecarrierspro.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivitySms extends AppCompatActivity {

    /**
     * Carrier text keyed by the sender's digits parsed as a long; written only from
     * onBindViewHolder and kept for the life of the activity, so a number that appears in several
     * rows is looked up once.
     */
    LongSparseArray<String> numberInfoCache = new LongSparseArray<>();
    /**
     * Rows for the list, filled by LoadSmsTask.doInBackground; SmsAdapter is given this same list
     * object rather than a copy. Typed as Object so it can hold more than one row kind; the
     * adapter casts each entry according to its view type.
     */
    private List<Object> items = new ArrayList<>();
    SmsAdapter adapter;
    RecyclerView recyclerView;
    ActionBar actionBar;
    /**
     * The most recent load, kept so onDestroy can cancel it and close its dialog.
     */
    private LoadSmsTask loadSmsTask;

    // Built with (address, contact name, body, date).
    private class SmsItem {
        /**
         * All four are display strings: date is already formatted, and name is empty when no
         * contact matched.
         */
        private final String name, number, body, date;

        SmsItem(final String number, final String name, final String body, final String date) {
            this.name = name;
            this.number = number;
            this.body = body;
            this.date = date;

        }
        public String getName() {
            return name;
        }
        public String getNumber() {
            return number;
        }
        public String getBody() {
            return body;
        }
        public String getDate() {
            return date;
        }
    }

    /**
     * Clearing items and detaching the adapter first means stale rows are not shown while the task
     * refills the same list; an adapter is attached again only in onPostExecute.
     */
    private void loadMessages() {
        items.clear();
        recyclerView.setAdapter(null);
        loadSmsTask = new LoadSmsTask();
        loadSmsTask.execute();
    }

    /**
     * Each task instance owns one progress dialog; onDestroy reads progressDialog directly, so it
     * must stay a field.
     */
    private class LoadSmsTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Void... voids) {
            // Rows come newest first ("date DESC"), so the cap in the loop keeps the most recent
            // messages.
            Uri uriSMS = Uri.parse("content://sms/inbox");
            Map<String, String> contactNameCache = new HashMap<>();
            Cursor cursorSms = null;
            try {
                cursorSms = getContentResolver()
                        .query(uriSMS, new String[] {"_id", "address", "date", "body"}, null,
                                null, "date DESC");
                if (cursorSms != null) {
                    // The max is the total inbox row count, not the cap; the spinner style set in
                    // showProgress does not display it.
                    progressDialog.setMax(cursorSms.getCount());
                    int counter = 0;
                    // Take at most 75 messages whose sender address has six or more digits
                    while (cursorSms.moveToNext() && !isCancelled() && counter < 75) {
                        String contactName;
                        String numberSms = cursorSms.getString(cursorSms.getColumnIndex("address"));
                        // A null address is skipped without counting toward the cap.
                        if (numberSms == null) continue;
                        // Keeps only digits and dots, and the result is used only for the length
                        // test; the raw address is kept for display, lookup and calling. Example:
                        // "+12 345-67" becomes "1234567", length 7, so it is kept, while a sender
                        // name with no digits becomes "" and is skipped.
                        String sNumber = numberSms.replaceAll("[^\\d.]", "");
                        if (sNumber.length() < 6) continue;
                        counter++;
                        String dateSms = cursorSms.getString(cursorSms.getColumnIndex("date"));
                        String messageTextSms = cursorSms.getString(cursorSms.getColumnIndex("body"));
                        // The date column is parsed as epoch milliseconds for Date; a non-numeric
                        // value makes Long.valueOf throw, which ends the task.
                        Long timestamp = Long.valueOf(dateSms);
                        Date finaldate = new Date(timestamp);
                        String dateText = CarrierUtils.DATE_TIME_FORMAT
                                .format(finaldate);
                        // Each address is resolved to a contact name only once
                        if (contactNameCache.get(numberSms) != null) {
                            // The cache is keyed by the raw address, so two spellings of the same
                            // number are resolved separately.
                            contactName = contactNameCache.get(numberSms).toString();
                        } else {
                            contactName = CarrierUtils.getContactName(numberSms, asContext());
                            // The no-match sentinel is stored as an empty name so the adapter
                            // shows its fallback label; the empty string is non-null, so a miss is
                            // cached and not retried for that address.
                            if (contactName.equals("NO_CONTACT_INFORMATION"))
                                contactName = "";
                            contactNameCache.put(numberSms, contactName);
                        }
                        SmsItem smsItem = new SmsItem(numberSms, contactName, messageTextSms, dateText);
                        // Nothing reads items while this loop runs, because loadMessages detached
                        // the previous adapter and the new one is attached only after the loop
                        // ends.
                        items.add(smsItem);
                    }
                }
            } finally {
                // The cursor is closed however the loop ends: cancellation, the cap, the end of
                // the rows, or an exception.
                if (cursorSms != null)
                    cursorSms.close();
            }
            return null;
        }

        @Override
        @SuppressWarnings("deprecation")
        protected void onPreExecute() {
            String text = getString(R.string.wait);
            String message = getString(R.string.data_loading);
            // Runs on the UI thread before doInBackground, so the dialog exists by the time the
            // background code sets its max.
            showProgress(text, message);
        }

        /**
         * Closes any dialog still showing so only one is visible. The dialog cannot be cancelled
         * by the user and keeps the screen on while the load runs.
         */
        void showProgress(String text, String message) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            progressDialog = new ProgressDialog(ActivitySms.this);
            progressDialog.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(text);
            progressDialog.setMessage(message);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            // AsyncTask skips onPostExecute for a cancelled task, so after onDestroy has cancelled
            // the load no adapter is attached.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.cancel();
            // A fresh adapter on each load, wrapping the same items list that doInBackground
            // filled.
            adapter = new SmsAdapter(items);
            recyclerView.setAdapter(adapter);
        }
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout uses it.
        setTheme(CarrierUtils.getThemeResource(this));
        setContentView(R.layout.activity_sms_new);

        Toolbar toolbar = (Toolbar) findViewById(R.id.quickreturn_toolbar_sms);
        // When the "theme" flag is false or missing, the toolbar uses the light popup menu style.
        if (!getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("theme", false)) {
            toolbar.setPopupTheme(R.style.PopupMenuLight);
        }

        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = (RecyclerView) findViewById(R.id.quickreturn_list_sms);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView.addItemDecoration(new ListDividerDecoration(this));
        // Messages load only from onPermissionGranted; a denial shows a toast and closes the
        // screen, so the list is never shown without READ_SMS.
        PermissionListener readSmsPermissionListener = new PermissionListener() {
            @Override
            @SuppressWarnings("deprecation")
            public void onPermissionGranted(PermissionGrantedResponse response) {
                loadMessages();
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onPermissionDenied(PermissionDeniedResponse response) {
                Toast.makeText(asContext(), getString(R.string.no_access),
                        Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, final PermissionToken token) {
                MaterialDialog.Builder permissionDialog = new MaterialDialog.Builder(asContext());
                permissionDialog.title(R.string.access_message);
                permissionDialog.content(R.string.access_message_for_continue);
                permissionDialog.positiveText(R.string.OK);
                // The dialog cannot be dismissed, so OK is the only way out, and its handler
                // continues the pending permission request through the token.
                permissionDialog.cancelable(false);
                permissionDialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    @SuppressWarnings("deprecation")
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        token.continuePermissionRequest();
                    }
                });
                permissionDialog.show();
            }
        };

        Dexter.withActivity(ActivitySms.this)
                .withPermission(Manifest.permission.READ_SMS)
                .withListener(readSmsPermissionListener)
                .check();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow finishes the activity through supportFinishAfterTransition, which
        // runs any exit transition first.
        if (item.getItemId() == android.R.id.home) {
            supportFinishAfterTransition();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A load still running stops with the screen, and its dialog is dismissed with it.
        if (loadSmsTask != null) {
            // cancel(false) does not interrupt the thread; the loop checks isCancelled on each
            // pass and stops at the next row.
            loadSmsTask.cancel(false);
            if (loadSmsTask.progressDialog != null && loadSmsTask.progressDialog.isShowing())
                loadSmsTask.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    class SmsViewHolder
            extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView numberView, nameView, bodyView, dateView, infoView;
        ImageView iconView;
        ImageButton callButton;

        SmsViewHolder(final View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.cardlist_item_sms);
            numberView = (TextView) itemView.findViewById(R.id.sms_number_new);
            nameView = (TextView) itemView.findViewById(R.id.sms_name);
            dateView = (TextView) itemView.findViewById(R.id.sms_date_new);
            bodyView = (TextView) itemView.findViewById(R.id.sms_text_new);
            infoView = (TextView) itemView.findViewById(R.id.tv_info_sms_log);
            iconView = (ImageView) itemView.findViewById(R.id.icon_carrier_sms_log);
            callButton = (ImageButton) itemView.findViewById(R.id.callButton);
        }
    }

    private class AdViewHolder
            extends RecyclerView.ViewHolder {

        AdViewHolder(final View itemView) {
            super(itemView);
        }


    }

    private class SmsAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final List<Object> items;

        SmsAdapter(final List<Object> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // Type 0 inflates an SMS card, and type 1 or any other value inflates the ad
            // container.
            switch (viewType) {
                case 0:
                    final View itemView =
                            LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerlist_item_sms,
                                    parent, false);
                    return new SmsViewHolder(itemView);
                default:
                case 1:
                    final View adView =
                            LayoutInflater.from(parent.getContext()).inflate(R.layout.native_express_ad_container,
                                    parent, false);
                    return new AdViewHolder(adView);
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder,
                                  final int position) {
            switch (getItemViewType(position)) {
                case 0:
                    SmsViewHolder insetViewHolder = (SmsViewHolder) holder;

                    // The cast holds because getItemViewType reports 0 for every position, and the
                    // load task adds only SmsItem rows.
                    final SmsItem smsItem = (SmsItem) items.get(position);
                    insetViewHolder.dateView.setText(smsItem.getDate());
                    insetViewHolder.bodyView.setText(smsItem.getBody());

                    final String name = smsItem.getName();
                    insetViewHolder.numberView.setText(smsItem.getNumber());
                    // A null or empty name, such as one stored by the load task for an unmatched
                    // contact, shows the fallback string resource.
                    if (name != null && !name.isEmpty()) {
                        insetViewHolder.nameView.setText(name);
                    } else {
                        insetViewHolder.nameView.setText(getString(R.string.neizvestno));
                    }
                    IconicsDrawable drawableCall = new IconicsDrawable(asContext())
                            .icon(GoogleMaterial.Icon.gmd_call)
                            .color(ContextCompat.getColor(asContext(), android.R.color.darker_gray))
                            .sizeDp(CarrierUtils.BODY_SIZE);
                    insetViewHolder.callButton.setImageDrawable(drawableCall);
                    // A new listener is set on every bind and captures this row's smsItem, so a
                    // recycled view calls the number it currently shows.
                    insetViewHolder.callButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MultiplePermissionsListener call = new MultiplePermissionsListener() {
                                @Override
                                @SuppressWarnings("deprecation")
                                public void onPermissionsChecked(MultiplePermissionsReport report) {
                                    // ACTION_CALL dials at once, so the intent is started only
                                    // when all three requested permissions are granted; any denial
                                    // shows a toast. The tel: URI uses the raw inbox address.
                                    if (report.areAllPermissionsGranted()) {
                                        Intent intent = new Intent(Intent.ACTION_CALL);
                                        String phoneNumber = smsItem.getNumber();
                                        intent.setData(Uri.parse("tel:" + phoneNumber));
                                        startActivity(intent);
                                    } else {
                                        Toast.makeText(asContext(), getString(R.string.no_access),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissionRequests, final PermissionToken token) {
                                    // The rationale is skipped and the system prompt is shown
                                    // straight away.
                                    token.continuePermissionRequest();
                                }

                            };

                            Dexter.withActivity(ActivitySms.this)
                                    .withPermissions(
                                            Manifest.permission.READ_PHONE_STATE,
                                            Manifest.permission.PROCESS_OUTGOING_CALLS,
                                            Manifest.permission.CALL_PHONE)
                                    .withListener(call)
                                    .check();
                        }
                    });

                    // Reset to the placeholder icon first so a recycled row does not keep the
                    // previous row's carrier logo.
                    insetViewHolder.iconView.setImageResource(R.drawable.empty_icon);
                    insetViewHolder.iconView.setVisibility(View.VISIBLE);

                    // These digits are used both for the emptiness check and as the cache key.
                    final String number = CarrierUtils.stripNonDigits(smsItem.getNumber());
                    if (!TextUtils.isEmpty(number)) {
                        // Carrier info is cached per number; a miss runs the lookup thread and waits for it
                        String info = CarrierUtils.isLong(number) ? numberInfoCache.get(Long.valueOf(number)) : null;
                        if (info == null) {
                            // The lookup gets the raw number under "NUMBER" and this activity
                            // under "CONTEXT", and its text is read back from the result under
                            // "NumberInfo".
                            Map<String, Object> lookupInput = new HashMap<>();
                            lookupInput.put("NUMBER", smsItem.getNumber());
                            lookupInput.put("CONTEXT", asContext());
                            NumberLookupThread lookupThread = new NumberLookupThread(lookupInput);
                            lookupThread.start();
                            try {
                                // join makes the bind wait until the lookup finishes; an interrupt
                                // is swallowed and whatever getResult then holds is used.
                                lookupThread.join();
                            } catch (final InterruptedException ignored) {
                            }
                            Map<String, Object> lookupResult = lookupThread.getResult();
                            info = "";
                            // A missing result leaves info empty; the empty text is still cached,
                            // so that number is not looked up again.
                            if (!(lookupResult.get("NumberInfo") == null))
                                info = lookupResult.get("NumberInfo").toString();
                            // When the text ends with the separator, only that last separator is
                            // removed: 'A\r\n B\r\n ' becomes 'A\r\n B'.
                            if (info.endsWith("\r\n ")) {
                                info = info.substring(0, info.length() - "\r\n ".length());
                            }
                            if (CarrierUtils.isLong(number))
                                numberInfoCache.put(Long.valueOf(number), info);

                            insetViewHolder.infoView.setText(info);
                            // The icon comes from the first separator-delimited part only, so
                            // 'A\r\n B' picks the icon for 'A'; text without a separator is used
                            // whole.
                            String logo = info;
                            if (info.contains("\r\n ")) {
                                final String[] infoArray = info.split("\r\n ");
                                logo = infoArray[0];
                            }

                            insetViewHolder.iconView.setImageResource(CarrierUtils.getCarrierIconResource(logo));
                        } else {
                            // Cache hit: shown the same way as on a miss, with no trimming,
                            // because values are trimmed before they are stored.
                            insetViewHolder.infoView.setText(info);
                            String logo = info;
                            if (info.contains("\r\n ")) {
                                final String[] infoArray = info.split("\r\n ");
                                logo = infoArray[0];
                            }
                            insetViewHolder.iconView.setImageResource(CarrierUtils.getCarrierIconResource(logo));
                        }
                    }
                    break;

                default:
                case 1:

                    // The container is emptied before the view for this position is added, because
                    // a recycled container may still hold an earlier row's view.
                    ViewGroup containerView = (ViewGroup) ((AdViewHolder) holder).itemView;
                    if(containerView.getChildCount() > 0) {
                        containerView.removeAllViews();
                    }

                    containerView.addView(ViewHelper.toView(items.get(position)));

                    break;
            }
        }

        @Override
        public int getItemViewType(final int position) {
            // Every position reports type 0, so rows are always created and bound as SMS cards.
            return 0;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Gives listeners and inner classes the activity as a Context, since this inside them refers
     * to the inner object.
     */
    private Context asContext() {
        return this;
    }

}

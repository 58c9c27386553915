/*
 * Main screen of the app: onCreate applies the theme, builds the toolbar and a navigation drawer,
 * schedules a background job on API 24 and later, and then runs the first-run or permission flow.
 * On the first launch it opens ActivityIntro. On later launches it goes straight to onFinished,
 * which requests phone permissions and, when all are granted, starts background work and asks for
 * the overlay permission. A second flow replaces the local database file: an options-menu item
 * appears only when a stored remote version number is higher than the local one. Confirming it
 * downloads the file on a worker thread, swaps it in, and posts progress and results back to the
 * UI thread. The drawer, the options menu and the SharedPreferences file "PREFERENCE" are shared
 * by these flows.
 */
package com.lorbetix.mobilecarriers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lorbetix.mobilecarrierspro.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.foundation_icons_typeface_library.FoundationIcons;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.interfaces.OnCheckedChangeListener;
import com.mikepenz.materialdrawer.model.AbstractSwitchableDrawerItem;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.SwitchDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;


/**
 * The activity implements ActivityIntro.OnIntroFinishedListener, so onFinished is both the intro's
 * callback and the direct continuation of checkFirstRun on later launches.
 */
public class ActivityMainDrawer extends AppCompatActivity implements ActivityIntro.OnIntroFinishedListener {


    static final String HIVEX_LOCATION = "HIVEX_LOCATION";
    /**
     * Built once by setupDrawer during onCreate. onResume, onSaveInstanceState and the drawer and
     * download callbacks use it without a null check, so setupDrawer must have run before any of
     * them.
     */
    private Drawer drawer = null;
    /**
     * Captured in onCreateOptionsMenu and null until the system has built the options menu, which
     * is why updateDbMenuItem checks it before touching the update item.
     */
    private Menu menu;
    /**
     * Private preference file "PREFERENCE", opened in onCreate before setupDrawer, because the
     * drawer reads switch states and the version label from it while it is built.
     */
    SharedPreferences prefs;
    /**
     * Used only to log failures of the database download and replacement, with a short description
     * or the HTTP response code in the bundle.
     */
    private FirebaseAnalytics analytics;
    /**
     * Request code for the overlay-permission settings screen started in onFinished;
     * onActivityResult compares against it to recognise that screen's return.
     */
    private int overlayRequestCode = 567;
    /**
     * Set while a database download runs, so a second confirm does not start another one that
     * writes the same temporary file. Read and written on the UI thread only.
     */
    private boolean databaseUpdateRunning = false;


    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setTheme runs before setContentView so that the inflated layout and toolbar take the
        // chosen theme; the theme switch in the drawer recreates the activity so this line runs
        // again with the new preference.
        setTheme(CarrierUtils.getThemeResource(this));
        setContentView(R.layout.activity_main_drawer);

        analytics = FirebaseAnalytics.getInstance(this);
        // Must be assigned before setupDrawer and checkFirstRun, both of which read it
        // immediately.
        prefs = getSharedPreferences("PREFERENCE", MODE_PRIVATE);

        Toolbar toolbar = findViewById(R.id.toolbar_elevated);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.app_name);
        }
        // The drawer is attached to the toolbar set just above and receives savedInstanceState so
        // its selection state survives recreation.
        setupDrawer(toolbar, savedInstanceState);

        // JobScheduler is touched only on API 24 and later; the check and scheduling run in an
        // AsyncTask off the UI thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            new ScheduleJobTask().execute();

        // Runs the intro on first use or the permission request otherwise; the
        // manufacturer-specific autostart dialog is queued after it.
        checkFirstRun();
        showXiaomiAutostartDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept in a field so that updateDbMenuItem and the post-download UI code can find the
        // update item later, outside this callback.
        this.menu = menu;
        //Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_drawer, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Re-evaluates the update item's visibility each time the menu is prepared, from the two
        // versions stored in preferences.
        updateDbMenuItem();
        return super.onPrepareOptionsMenu(menu);
    }

    private void updateDbMenuItem() {
        // A missing remote version reads as -1 and a missing local version as 75, so with nothing
        // stored the comparison below is -1 > 75, which is false, and the item stays hidden.
        int versionDbFb = prefs.getInt(getString(R.string.VER_DB_FIREBASE), -1);
        int versionDb = prefs.getInt(getString(R.string.VER_DB), 75);

        if (menu != null) {
            MenuItem menuItem = menu.findItem(R.id.action_update);

            // The icon is rebuilt on every call: a white material "get app" glyph at
            // CarrierUtils.TITLE_SIZE dp.
            IconicsDrawable drawable = new IconicsDrawable(asContext());
            drawable.icon(GoogleMaterial.Icon.gmd_get_app);
            drawable.color(Color.WHITE);
            drawable.sizeDp(CarrierUtils.TITLE_SIZE);
            menuItem.setIcon(drawable);

            // Shown only when the remote version is strictly higher: remote 80 with local 75 shows
            // it, while remote 75 with local 75 hides it.
            menuItem.setVisible(versionDbFb > versionDb);
        }

    }

    /**
     * Returns the activity as a Context; inside the anonymous listeners below, this would mean the
     * listener, so they call this method instead.
     */
    private Context asContext() {
        return this;
    }

    private void showXiaomiAutostartDialog() {

        // Opens the same "PREFERENCE" file that onCreate stored in prefs; the editors below write
        // to that file.
        SharedPreferences sp = getSharedPreferences("PREFERENCE", MODE_PRIVATE);

        // Once skipForXiaomi is true, neither the manufacturer check nor the dialog runs again.
        if (!sp.getBoolean("skipForXiaomi", false)) {

            // The comparison ignores case. On any other manufacturer the else branch stores
            // skipForXiaomi = true, so the check happens at most once there.
            if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {

                MaterialDialog.Builder dialog = new MaterialDialog.Builder(this);
                dialog.iconRes(R.mipmap.ic_launcher);
                dialog.limitIconToDefaultSize();

                dialog.title(getString(R.string.xiaomi_description));

                dialog.positiveText(R.string.add);
                dialog.negativeText(R.string.cancel);

                // Choosing the positive button stores nothing, so the dialog appears again on the
                // next onCreate until the user cancels with the checkbox ticked.
                dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog f, DialogAction action) {
                        // Opens a vendor settings screen by explicit component name; if that
                        // activity is missing, startActivity throws and the catch below swallows
                        // it, leaving the user on this screen.
                        try {
                            Intent intent = new Intent();
                            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                            startActivity(intent);
                        } catch (Exception e) {
                        //ignore
                        }
                    }
                });
                dialog.onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog f, DialogAction action) {
                        SharedPreferences.Editor editor = sp.edit();
                        // Stores the checkbox state, so cancelling with the box unticked writes
                        // false and the dialog returns on the next launch.
                        editor.putBoolean("skipForXiaomi", f.isPromptCheckBoxChecked());
                        editor.apply();
                    }
                });
                // Adds the "don't ask again" checkbox, unticked at first, which the negative
                // callback reads through isPromptCheckBoxChecked.
                dialog.checkBoxPromptRes(R.string.dont_ask_again, false, null);
                dialog.show();
            } else {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("skipForXiaomi", true);
                editor.apply();
            }
        }
    }

    /**
     * Text for the drawer's version label: the stored local database version, or "75" when none is
     * stored.
     */
    private String getDbVersionText() {
        return String.valueOf(prefs.getInt(getString(R.string.VER_DB), 75));
    }

    private void checkFirstRun() {

        // FIRST_TIME_USING defaults to true, so a fresh install takes this branch; this method
        // does not write that key itself.
        if (prefs.getBoolean("FIRST_TIME_USING", true)) {
            // first time task
            SharedPreferences.Editor editor = prefs.edit();
            // Records 546 as the stored version_number, the same value updateVersionNumber
            // compares against on later launches.
            editor.putInt("version_number", 546);
            editor.apply();

            // Passes this activity, which implements ActivityIntro.OnIntroFinishedListener, to an
            // ActivityIntro instance and then starts ActivityIntro as a screen through an Intent.
            new ActivityIntro(this);
            Intent intent = new Intent(asContext(), ActivityIntro.class);
            startActivity(intent);

        } else {
            // On later launches the stored version is raised if needed, and the permission flow
            // starts at once without the intro.
            updateVersionNumber();
            onFinished();
        }

    }

    private void updateVersionNumber() {

        // Only raises the stored value and never lowers it: a stored 500 or a missing value (read
        // as 0) becomes 546, while a stored 600 stays as it is.
        if (546 > prefs.getInt("version_number", 0)) {

            // save current version in  prefs
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("version_number", 546);
            editor.apply();
        }
    }

    /**
     * Requests four phone permissions in one batch through Dexter. Background work starts only
     * when every one of them is granted; otherwise a short toast is the only result and nothing
     * else runs.
     */
    @Override
    public void onFinished() {

        //request 4 permission and than start working or send message if not granted
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_CALL_LOG,
                        Manifest.permission.PROCESS_OUTGOING_CALLS,
                        Manifest.permission.CALL_PHONE)
                .withListener(new MultiplePermissionsListener() {
                    // Called once the user has answered every prompt, or at once if all four
                    // permissions were already granted.
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {

                            // start of background work
                            startBackgroundWork();

                            // Overlay permission exists only from API 23; below that nothing is
                            // requested and background work has already started.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // The system overlay settings page for this package opens only if
                                // drawing over other apps is not yet allowed; its return is
                                // handled in onActivityResult under overlayRequestCode.
                                if (!Settings.canDrawOverlays(asContext())) {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                                    startActivityForResult(intent, overlayRequestCode);
                                }
                            }

                        } else {
                            // With any of the four permissions denied, no background work starts
                            // and the overlay screen is not shown.
                            Toast.makeText(asContext(), getString(R.string.no_access), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // No explanation is shown; the system prompt is simply shown again.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the return from the overlay settings screen is handled; other request codes fall
        // through without any action.
        if (requestCode == overlayRequestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // The user may come back without granting the overlay permission; the toast is the
                // only consequence, and background work keeps running.
                if (!Settings.canDrawOverlays(asContext())) {
                    Toast.makeText(asContext(), getString(R.string.access_phone_description),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public void startDatabaseUpdate() {

        // The download runs on a plain Thread; this flag is set here and cleared only by the
        // runnable that the download's finally block posts back to the UI thread.
        if (databaseUpdateRunning) {
            return;
        }
        databaseUpdateRunning = true;
        // Network and file I/O must stay off the UI thread; every view change inside
        // downloadAndReplaceDatabase is therefore wrapped in runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                downloadAndReplaceDatabase();
            }
        }).start();

    }

    void downloadAndReplaceDatabase() {

        // The views are looked up on the worker thread, but each change to them is posted to the
        // UI thread; the finally block hides this layout again on every exit path.
        final LinearLayout linearLayout = findViewById(R.id.LiLayoutLayoutWithProgressBar);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                linearLayout.setVisibility(View.VISIBLE);
            }
        });

        final ProgressBar progressBar = findViewById(R.id.progressBarUpdateDb);
        final TextView textView = findViewById(R.id.textViewUpdateDb);


        Response response = null;
        FileOutputStream fileOutputStream = null;
        try {

            // A new OkHttpClient with default settings is built for each download; execute() below
            // blocks this worker thread until the response headers arrive.
            OkHttpClient client = new OkHttpClient.Builder().build();

            // The URL comes from preferences under DB_URL; an empty or unparsable value makes
            // url() throw IllegalArgumentException, which only the final catch (Exception) clause
            // handles.
            String dbUrl = prefs.getString(getString(R.string.DB_URL), "");

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(dbUrl);

            Request request = requestBuilder.build();
            response = client.newCall(request).execute();

            // Only status 200 leads to writing a file; any other code, such as 404, goes to the
            // else branch that logs the code and leaves the existing database untouched.
            if (response.code() == 200) {
                // Kept as a float so that the percent and megabyte divisions below are not integer
                // division; the same value, cast to int, becomes the progress bar's maximum.
                final float totalFileSize = response.body().contentLength();

                InputStream is = response.body().byteStream();

                int count = -1;
                byte data[] = new byte[1024];

                File databaseDir = new File(getDatabasePath(getString(R.string.database_name)).getParent());
                // The download goes to a sibling file named database name plus "New" in the same
                // directory, so the live database is not touched until the whole body has been
                // written.
                File fileTempCopy = new File(databaseDir, getString(R.string.database_name) + "New");
                fileOutputStream = new FileOutputStream(fileTempCopy);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Set on the UI thread before the first chunk's progress runnable is
                        // posted, so that setProgress works against the right maximum.
                        progressBar.setMax((int) totalFileSize);
                    }
                });

                int progress = 0;
                // Reads up to 1024 bytes per pass and stops when read returns -1 at end of stream;
                // every chunk posts one UI update.
                while ((count = is.read(data)) > 0) {
                    fileOutputStream.write(data, 0, count);

                    progress = progress + count;
                    // A fresh final copy is needed for each posted runnable, because progress
                    // keeps changing on this thread after the post.
                    final float showProgress = progress;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress((int) showProgress);

                            // Example: 1,572,864 bytes of a 3,670,016-byte body gives 0.4286, and
                            // 42.86 after multiplying by 100; the int cast in setText then shows
                            // 42.
                            float progressDivideToMax = showProgress / totalFileSize;

                            float percent = progressDivideToMax * 100;
                            DecimalFormat decimalFormatShowTwoNumbers = new DecimalFormat("##.##");
                            DecimalFormat decimalFormatTwoZeroTwo = new DecimalFormat(".##");

                            // Bytes are divided by 1048576 for display. 2,097,152 bytes read shows
                            // as "2 MB".
                            float megabyteFloat = showProgress / 1048576.0f;
                            String megaBytes = decimalFormatShowTwoNumbers.format(megabyteFloat);

                            float megabyteFloatTotalSize = totalFileSize / 1048576.0f;
                            // The ".##" pattern drops trailing zeros and a leading zero: 3,670,016
                            // bytes is 3.5 and shows "3.5", while 524,288 bytes is 0.5 and shows
                            // ".5".
                            String megaBytesTotalSize = decimalFormatTwoZeroTwo.format(megabyteFloatTotalSize);

                            // With the numbers above the line reads "1.5 MB / 3.5 MB (42%)".
                            textView.setText(megaBytes + " MB" + " / " + megaBytesTotalSize + " MB" + " (" + (int) percent + "%)");
                        }
                    });
                }

                // Closed here so that every byte is on disk before the rename; the second close in
                // finally has no effect on an already closed stream.
                fileOutputStream.close();

                File databaseFile = new File(getDatabasePath(getString(R.string.database_name)).getPath());

                boolean replaced = false;
                // replaced stays false when either file is missing, including when no old database
                // exists yet. That case ends in the "Failed to replace" branch, not in a fresh
                // install of the file.
                if (fileTempCopy.exists() && databaseFile.exists()) {

                    // The old file is deleted before the rename, and the new file only takes its
                    // name when that deletion succeeds.
                    if (databaseFile.delete()) {
                        replaced = fileTempCopy.renameTo(databaseFile);
                        if (replaced) {
                            // The content provider at CarriersContract.CONTENT_URI is called with
                            // the method name "closeNumbersDatabase" only after a successful
                            // rename, never when the swap fails.
                            getContentResolver().call(CarriersContract.CONTENT_URI, "closeNumbersDatabase", null, null);
                        }

                    } else {

                        // On a failed delete the user sees a toast, the event is logged and the
                        // method returns; finally still hides the progress layout and clears the
                        // running flag, and the downloaded "New" file is left where it is.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(asContext(), getString(R.string.error_can_not_delete), Toast.LENGTH_LONG).show();
                            }
                        });
                        Bundle bundle = new Bundle();
                        bundle.putString("Description", "DeletingOlddDbError");
                        analytics.logEvent("DeletingOldDbError", bundle);
                        return;
                    }
                }

                // Reached when the rename succeeded; every failure path between here and the
                // download, other than the failed delete, goes to the else branch with its toast
                // and analytics event.
                if (replaced) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The new local version is taken from the stored remote version; if
                            // that is -1 (never stored), the file has been replaced but VER_DB,
                            // the menu item and the label stay as they were.
                            int versionDbFb = prefs.getInt(getString(R.string.VER_DB_FIREBASE), -1);
                            if (versionDbFb == -1)
                                return; // no database version received

                            MenuItem menuItem = menu.findItem(R.id.action_update);
                            SharedPreferences.Editor editor = prefs.edit();
                            // After this write the remote and local versions are equal, so
                            // updateDbMenuItem keeps the update item hidden on later menu
                            // preparations.
                            editor.putInt(getString(R.string.VER_DB), versionDbFb);
                            editor.apply();

                            menuItem.setVisible(false);

                            // The version label's text is fixed when the item is built, so the
                            // item with identifier 15 is removed and rebuilt with the new database
                            // version from getDbVersionText.
                            drawer.removeItem(15L);
                            SectionDrawerItem versionItem = new SectionDrawerItem();
                            // The label text is the version_app string, " 2.22.546", a tab, and
                            // then the version_bd string with the database version; it matches the
                            // text setupDrawer builds.
                            versionItem.withName(getString(R.string.version_app)  + " 2.22." +
                                    String.valueOf(546) + '\t' + " " + getString(R.string.version_bd) + " " + getDbVersionText());
                            versionItem.withIdentifier(15L);
                            drawer.addItem(versionItem);

                            Toast.makeText(asContext(), getString(R.string.updated_successfull), Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // Covers a failed rename, and also the case where one of the two files was
                    // missing, since replaced is then still false.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(asContext(), "Failed to replace DataBase", Toast.LENGTH_LONG).show();
                        }
                    });
                    Bundle bundle = new Bundle();
                    bundle.putString("Description", "ReplacingDbFailed. Can not renameTo()");
                    analytics.logEvent("ReplacingDbFailed", bundle);
                }
            } else {
                // The code is copied into a final local so the logged bundle records it, for
                // example "404" under responseCode.
                final int responseCode = response.code();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(asContext(), "HTTP request failed", Toast.LENGTH_LONG).show();
                    }
                });

                Bundle bundle = new Bundle();
                bundle.putString("responseCode", String.valueOf(responseCode));

                analytics.logEvent("ErrorResponseCode", bundle);
            }
        } catch (MalformedURLException e) {
            // MalformedURLException is a subclass of IOException, so its clause must come before
            // the IOException clause for the code to compile and for its message to reach the
            // user.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(asContext(), "Error : MalformedURLException " + e.toString(), Toast.LENGTH_LONG).show();
                }
            });
            Bundle bundle = new Bundle();
            bundle.putString("Description", e.toString());
            analytics.logEvent("MalformedURLException", bundle);
        } catch (IOException e) {
            // Covers network failures from execute() and read errors, as well as failures to open
            // or write the temporary file.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(asContext(), "IOException " + e.toString(), Toast.LENGTH_LONG).show();
                }
            });
            Bundle bundle = new Bundle();
            bundle.putString("Description", e.toString());
            analytics.logEvent("IOException", bundle);
        } catch (Exception e) {
            // Catches everything else, including the IllegalArgumentException that url() throws
            // for an empty or invalid stored URL; the toast attributes every such case to the
            // internet connection.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(asContext(), "Exception: Please check your internet connection " + e.toString(), Toast.LENGTH_LONG).show();
                }
            });
            Bundle bundle = new Bundle();
            bundle.putString("Description", e.toString());
            analytics.logEvent("Exception", bundle);
        } finally {
            // Runs on every exit path: success, early return after a failed delete, and each
            // caught exception. Closing the response also closes its body and input stream.
            if (fileOutputStream != null) {
                // The stream may still be open if an exception interrupted the copy loop; an error
                // while closing it here is ignored so that the remaining cleanup still runs.
                try {
                    fileOutputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (response != null) {
                response.close();
            }
            // Hiding the layout and clearing the flag are posted to the UI thread, so another
            // download can start only after this runnable has run, never while the worker is still
            // finishing.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    linearLayout.setVisibility(View.GONE);
                    databaseUpdateRunning = false;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the update item is handled here; every other item goes to the superclass call at
        // the end.
        if (item.getItemId() == R.id.action_update) {

            // One listener serves both buttons of the confirmation dialog and tells them apart by
            // the which argument.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        // The download starts only after WRITE_EXTERNAL_STORAGE is granted; denial
                        // shows a toast and starts nothing.
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked

                            Dexter.withActivity(ActivityMainDrawer.this)
                                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    .withListener(new PermissionListener() {

                                        @Override
                                        public void onPermissionGranted(PermissionGrantedResponse response) {
                                            // permission is granted, start the update
                                            startDatabaseUpdate();
                                        }

                                        @Override
                                        public void onPermissionDenied(PermissionDeniedResponse response) {
                                            Toast.makeText(asContext(), getString(R.string.updating_can_not_be_completed), Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, final PermissionToken token) {

                                            // Shown when the system reports that a rationale is
                                            // due; cancelable(false) makes OK the only way out,
                                            // and OK re-issues the system prompt.
                                            MaterialDialog.Builder dialog = new MaterialDialog.Builder(asContext());
                                            dialog.title(R.string.access_storage);
                                            dialog.content(R.string.access_storage_for_continue);
                                            dialog.positiveText(R.string.OK);
                                            dialog.cancelable(false);

                                            MaterialDialog.SingleButtonCallback dialogButtonClickListener = new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(MaterialDialog f, DialogAction action) {
                                                    // Without this call the pending Dexter request would
                                                    // never reach a granted or denied result.
                                                    token.continuePermissionRequest();
                                                }
                                            };

                                            dialog.onPositive(dialogButtonClickListener);
                                            dialog.show();

                                        }
                                    }).check();


                            break;

                        // Cancel does nothing; the update item stays visible, so the user can
                        // start the update later.
                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(asContext());
            // The dialog cannot be dismissed by back or by tapping outside it, so one of the two
            // buttons must be chosen.
            builder.setCancelable(false);


            // The message is an HTML-formatted string resource converted by
            // CarrierUtils.fromHtmlText.
            builder.setMessage(
                    CarrierUtils.fromHtmlText(getString(R.string.update_db_available)))
                    .setPositiveButton(getString(R.string.load), dialogClickListener)
                    .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();

            return true;
        }

        // Returning true above marks the update click as handled; other items are left to the
        // default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        //handle the back press :D close the drawer first and if the drawer is closed close the activity
        if (drawer != null && drawer.isDrawerOpen()) {
            // The first back press closes an open drawer; only a back press with the drawer closed
            // reaches the default handling, which finishes the activity.
            drawer.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //add the values which need to be saved from the drawer to the bundle
        drawer.saveInstanceState(outState);
        // The drawer writes its state into the bundle first; setupDrawer passes the same bundle
        // back to the builder through withSavedInstance when the activity is recreated.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the highlight left by the last clicked entry, since every entry either opens
        // another activity or changes a setting.
        drawer.setSelection(-1L);
        // Re-reads both stored versions on each return to the foreground, so a version value
        // stored while the activity was away changes the update item without the menu being
        // rebuilt.
        updateDbMenuItem();
    }

    @TargetApi(21)
    public boolean isUpdateJobScheduled() {

        // Scans the pending jobs for identifier 995, the same identifier ScheduleJobTask gives the
        // job it schedules.
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
            if (jobInfo.getId() == 995) {
                return true;
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private class ScheduleJobTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // Scheduling happens only when no job with that identifier is pending, so repeated
            // onCreate calls do not queue a duplicate.
            if (!isUpdateJobScheduled()) {

                JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);

                if (jobScheduler != null) {

                    JobInfo jobInfo = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        // WakeJobService runs no sooner than 1000 * 60 * 5 = 300,000 ms, which is
                        // five minutes, after scheduling, and only while some network is
                        // connected; setPersisted keeps the job across device reboots.
                        ComponentName componentName = new ComponentName(asContext(), WakeJobService.class);
                        //execute JobService only if a network is available
                        jobInfo = new JobInfo.Builder(995, componentName)
                                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                                .setMinimumLatency(1000 * 60 * 5)
                                .setPersisted(true)
                                .build();

                    } else {
                        ComponentName componentName = new ComponentName(asContext(), WakeJobService.class);
                        //execute JobService only if a network is available
                        jobInfo = new JobInfo.Builder(995, componentName)
                                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                                .setPeriodic(1000 * 60 * 5)
                                .setPersisted(true)
                                .build();
                    }

                    // schedule replaces any job with the same identifier; the check above means
                    // this line is reached only when none is pending.
                    jobScheduler.schedule(jobInfo);
                }
            }
            return null;
        }
    }

    public void startBackgroundWork() {

        // Called once all four permissions from onFinished are granted; it syncs
        // ServiceOfWorking's state and then runs the remote configuration task.
        ServiceOfWorking.syncServiceState(asContext());

        new CarrierUtils.RemoteConfigTask(this).execute();
    }

    private void setupDrawer(Toolbar toolbar, Bundle savedInstanceState) {
        //if you want to update the items at a later time it is recommended to keep it in a variable
        //create the drawer and remember the `Drawer` result object
        DrawerBuilder builder = new DrawerBuilder();

        builder.withActivity(this);
        builder.withToolbar(toolbar);
        builder.withTranslucentStatusBar(false);
        // With the toggle disabled the toolbar shows no hamburger icon, and selection starts with
        // no item marked because of the -1 below.
        builder.withActionBarDrawerToggle(false);
        builder.withSelectedItem(-1L);

        // Fourteen slots, indexed 0 to 13; each index below must be filled before addDrawerItems,
        // and both settings groups take a slot even though one of them is removed after the build.
        IDrawerItem[] menuItems = new IDrawerItem[14];

        PrimaryDrawerItem fabaRoot = new PrimaryDrawerItem();
        fabaRoot.withName(R.string.menu_main_search).withIcon(FontAwesome.Icon.faw_search);
        // The identifiers assigned here are the handles used later by removeItem, getDrawerItem
        // and updateItem, so changing one means changing those calls too.
        menuItems[0] = fabaRoot.withIdentifier(10L);

        PrimaryDrawerItem fabaRootAddressBook = new PrimaryDrawerItem();
        fabaRootAddressBook.withName(R.string.menu_search_contacts).withIcon(FontAwesome.Icon.faw_users);
        menuItems[1] = fabaRootAddressBook.withIdentifier(20L);

        PrimaryDrawerItem fabaRootCallLog = new PrimaryDrawerItem();
        fabaRootCallLog.withName(R.string.menu_search_calls).withIcon(FontAwesome.Icon.faw_phone);
        menuItems[2] = fabaRootCallLog.withIdentifier(30L);

        PrimaryDrawerItem fabaRootSms = new PrimaryDrawerItem();
        fabaRootSms.withName(R.string.menu_search_sms).withIcon(FontAwesome.Icon.faw_paper_plane);
        menuItems[3] = fabaRootSms.withIdentifier(40L);

        menuItems[4] = new DividerDrawerItem();

        PrimaryDrawerItem fabaBdpn = new PrimaryDrawerItem();
        fabaBdpn.withName(R.string.menu_bdpn).withIcon(FontAwesome.Icon.faw_user_secret);
        menuItems[5] = fabaBdpn.withIdentifier(50L);

        PrimaryDrawerItem fabaStatistic = new PrimaryDrawerItem();
        fabaStatistic.withName(R.string.menu_statistic).withIcon(FontAwesome.Icon.faw_chart_pie);
        menuItems[6] = fabaStatistic.withIdentifier(60L);

        SwitchDrawerItem gmaBlacklist = new SwitchDrawerItem();
        gmaBlacklist.withName(R.string.menu_black_list).withIcon(GoogleMaterial.Icon.gmd_verified_user);
        // The switch starts from the stored black_list_enabled value, false by default.
        SwitchDrawerItem switchBlackList = gmaBlacklist.withIdentifier(80L)
                .withChecked(prefs.getBoolean("black_list_enabled", false));
        menuItems[7] = switchBlackList.withOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(IDrawerItem item, CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    List<String> requestedPermissions;

                    // ANSWER_PHONE_CALLS is added to the request only on API 28 and later; on
                    // older versions two permissions are requested.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        requestedPermissions = Arrays.asList(
                                Manifest.permission.ANSWER_PHONE_CALLS,
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.READ_CONTACTS);
                    } else {
                        requestedPermissions = Arrays.asList(
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.READ_CONTACTS);
                    }

                    Dexter.withActivity(ActivityMainDrawer.this)
                            .withPermissions(requestedPermissions)
                            .withListener(new MultiplePermissionsListener() {
                                @Override
                                public void onPermissionsChecked(MultiplePermissionsReport report) {
                                    if (report.areAllPermissionsGranted()) {
                                        // The preference becomes true only when every requested
                                        // permission is granted.
                                        prefs.edit().putBoolean("black_list_enabled", true).apply();
                                    } else {
                                        Toast.makeText(asContext(), getString(R.string.no_access), Toast.LENGTH_SHORT).show();

                                        // On denial the preference is not written, and the switch
                                        // is turned back off through a posted runnable that runs
                                        // after the current callback; it finds the item by
                                        // identifier 80 and refreshes it.
                                        Handler handler = new Handler();
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                AbstractSwitchableDrawerItem item = (SwitchDrawerItem) drawer.getDrawerItem(80L);
                                                item.withChecked(false);
                                                drawer.updateItem(item);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                    token.continuePermissionRequest();
                                }
                            }).check();
                } else {
                    // Switching off needs no permission and writes false at once.
                    prefs.edit().putBoolean("black_list_enabled", false).apply();
                }
            }
        });

        // divider2
        menuItems[8] = new DividerDrawerItem();

        ExpandableDrawerItem fabaSettings = new ExpandableDrawerItem();
        fabaSettings.withName(R.string.menu_settings).withIcon(GoogleMaterial.Icon.gmd_settings);

        // Group 100 holds six sub-entries, including the MNP entry; group 101 below holds the
        // first five only.
        ExpandableDrawerItem menuSm = fabaSettings.withIdentifier(100L).withSelectable(false);

        IDrawerItem[] menuSubItems = new IDrawerItem[6];

        SecondaryDrawerItem fabaSettingsNeedShow = new SecondaryDrawerItem();
        fabaSettingsNeedShow.withName(R.string.menu_settings_need_to_show).withLevel(2)
                .withIcon(FontAwesome.Icon.faw_eye);
        menuSubItems[0] = fabaSettingsNeedShow;

        SecondaryDrawerItem fabaSettingsPreferencePageMainothers = new SecondaryDrawerItem();
        fabaSettingsPreferencePageMainothers.withName(R.string.menu_settings_look).withLevel(2)
                .withIcon(FontAwesome.Icon.faw_image);
        menuSubItems[1] = fabaSettingsPreferencePageMainothers;

        SecondaryDrawerItem fabaSettingsAcceptCall = new SecondaryDrawerItem();
        fabaSettingsAcceptCall.withName(R.string.menu_settings_accept_call).withLevel(2)
                .withIcon(FontAwesome.Icon.faw_check_square);
        menuSubItems[2] = fabaSettingsAcceptCall;

        SecondaryDrawerItem fabaSettingsShortNum = new SecondaryDrawerItem();
        fabaSettingsShortNum.withName(R.string.menu_settings_short_numbers).withLevel(2)
                .withIcon(FoundationIcons.Icon.fou_arrows_compress);
        menuSubItems[3] = fabaSettingsShortNum;

        SecondaryDrawerItem fabaSettingsMainOthers = new SecondaryDrawerItem();
        fabaSettingsMainOthers.withName(R.string.menu_settings_add_info).withLevel(2)
                .withIcon(FontAwesome.Icon.faw_list_alt);
        menuSubItems[4] = fabaSettingsMainOthers;

        SecondaryDrawerItem fabaSettingsMnp = new SecondaryDrawerItem();
        fabaSettingsMnp.withName(R.string.menu_settings_mnp).withLevel(2)
                .withIcon(FontAwesome.Icon.faw_cogs);
        menuSubItems[5] = fabaSettingsMnp;

        // The sub-items are attached to fabaSettings, the same object as menuSm, since
        // withIdentifier returns the item it is called on.
        fabaSettings.withSubItems(menuSubItems);

        menuItems[9] = menuSm;

        ExpandableDrawerItem fabaSettings2 = new ExpandableDrawerItem();
        fabaSettings2.withName(R.string.menu_settings).withIcon(GoogleMaterial.Icon.gmd_settings);

        ExpandableDrawerItem menuSubEn = fabaSettings2.withIdentifier(101L).withSelectable(false);

        // Same names, icons and order as the first group, minus the MNP entry, so the click
        // handler routes both groups the same way.
        IDrawerItem[] menuSubItemsEn = new IDrawerItem[5];

        SecondaryDrawerItem fabaSettingsNeedShowEn = new SecondaryDrawerItem();
        fabaSettingsNeedShowEn.withName(R.string.menu_settings_need_to_show).withLevel(2)
                .withIcon(FontAwesome.Icon.faw_eye);
        menuSubItemsEn[0] = fabaSettingsNeedShowEn;

        SecondaryDrawerItem fabaSettingsPreferencePageMainothersEn = new SecondaryDrawerItem();
        fabaSettingsPreferencePageMainothersEn.withName(R.string.menu_settings_look).withLevel(2)
                .withIcon(FontAwesome.Icon.faw_image);
        menuSubItemsEn[1] = fabaSettingsPreferencePageMainothersEn;

        SecondaryDrawerItem fabaSettingsAcceptCallEn = new SecondaryDrawerItem();
        fabaSettingsAcceptCallEn.withName(R.string.menu_settings_accept_call).withLevel(2)
                .withIcon(FontAwesome.Icon.faw_check_square);
        menuSubItemsEn[2] = fabaSettingsAcceptCallEn;

        SecondaryDrawerItem fabaSettingsShortNumEn = new SecondaryDrawerItem();
        fabaSettingsShortNumEn.withName(R.string.menu_settings_short_numbers).withLevel(2)
                .withIcon(FoundationIcons.Icon.fou_arrows_compress);
        menuSubItemsEn[3] = fabaSettingsShortNumEn;

        SecondaryDrawerItem fabaSettingsMainOthersEn = new SecondaryDrawerItem();
        fabaSettingsMainOthersEn.withName(R.string.menu_settings_add_info).withLevel(2)
                .withIcon(FontAwesome.Icon.faw_list_alt);
        menuSubItemsEn[4] = fabaSettingsMainOthersEn;

        fabaSettings2.withSubItems(menuSubItemsEn);
        menuItems[10] = menuSubEn;

        SwitchDrawerItem fabaTheme = new SwitchDrawerItem();
        fabaTheme.withName(R.string.menu_theme).withIcon(GoogleMaterial.Icon.gmd_palette);
        // The switch reflects the stored "theme" flag, false by default; it is read here, at build
        // time, and again by onCreate after the activity restarts.
        fabaTheme.withChecked(prefs.getBoolean("theme", false));
        SwitchDrawerItem switchTheme = fabaTheme.withIdentifier(110L);
        menuItems[11] = switchTheme.withOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(IDrawerItem item, CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    prefs.edit().putBoolean("theme", true).apply();
                } else {
                    prefs.edit().putBoolean("theme", false).apply();
                }

                // The activity restarts with its own intent, so onCreate runs again and applies
                // the theme and drawer for the new value.
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        });

        SwitchDrawerItem fabaWorking = new SwitchDrawerItem();
        fabaWorking.withName(getString(R.string.menu_working_notification)).withIcon(GoogleMaterial.Icon.gmd_all_inclusive);
        fabaWorking.withChecked(prefs.getBoolean("WORKING", false));
        SwitchDrawerItem switchWorking = fabaWorking.withIdentifier(112L);
        menuItems[12] = switchWorking.withOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(IDrawerItem item, CompoundButton buttonView, boolean isChecked) {

                // The new state is stored first, so that the service sync below reads the new
                // value.
                prefs.edit().putBoolean("WORKING", isChecked).apply();

                // Posts an update of item 112 to the same checked state; it is queued and runs
                // after this listener returns.
                updateWorkingState(isChecked);

                ServiceOfWorking.syncServiceState(asContext());
            }
        });

        // Non-clickable section label showing the app and database versions; its identifier 15
        // lets the download code replace it after an update.
        SectionDrawerItem fabaVersion = new SectionDrawerItem();
        fabaVersion.withName(getString(R.string.version_app) + " 2.22." +
                String.valueOf(546) + '\t' + " " + getString(R.string.version_bd) + " " + getDbVersionText());
        menuItems[13] = fabaVersion.withIdentifier(15L);

        builder.addDrawerItems(menuItems);

        builder.withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
            //when an item was clicked you can do all more here
            @Override
            public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {

                // Routing goes by the entry's displayed text, not its identifier; entries without
                // a name, such as dividers, are ignored, and an entry whose text matches several
                // strings would open each matching screen.
                if (drawerItem instanceof Nameable) {

                    String item = ((Nameable) drawerItem).getName().getText(asContext());

                    if (item.equals(getString(R.string.menu_main_search))) {
                        Intent intent = new Intent(asContext(), ActivitySearch.class);
                        startActivity(intent);
                    }
                    if (item.equals(getString(R.string.menu_search_contacts))) {
                        Intent intentCView = new Intent(asContext(), ActivityAddressBook.class);
                        startActivity(intentCView);
                    }
                    if (item.equals(getString(R.string.menu_search_calls))) {
                        Intent intentLog = new Intent(asContext(), ActivityCallLog.class);
                        startActivity(intentLog);
                    }
                    if (item.equals(getString(R.string.menu_search_sms))) {
                        Intent i = new Intent(asContext(), ActivitySms.class);
                        startActivity(i);
                    }
                    if (item.equals(getString(R.string.menu_bdpn))) {
                        Intent i = new Intent(asContext(), ActivityCheckMnp.class);
                        startActivity(i);
                    }
                    if (item.equals(getString(R.string.menu_statistic))) {
                        Intent i = new Intent(asContext(), ActivityStatistic.class);
                        startActivity(i);
                    }
                    if (item.equals(getString(R.string.menu_black_list))) {
                        Intent i = new Intent(asContext(), ActivityBlocker.class);
                        startActivity(i);
                    }

                    // Each settings entry opens the same ActivityPreference and passes its own
                    // title under the XML key, so the title string also selects which preference
                    // page is shown.
                    if (item.equals(getString(R.string.menu_settings_need_to_show))) {
                        Intent i = new Intent(asContext(), ActivityPreference.class);
                        i.putExtra(getString(R.string.XML), getString(R.string.menu_settings_need_to_show));
                        startActivity(i);
                    }
                    if (item.equals(getString(R.string.menu_settings_look))) {
                        Intent i = new Intent(asContext(), ActivityPreference.class);
                        i.putExtra(getString(R.string.XML), getString(R.string.menu_settings_look));
                        startActivity(i);
                    }
                    if (item.equals(getString(R.string.menu_settings_accept_call))) {
                        Intent i = new Intent(asContext(), ActivityPreference.class);
                        i.putExtra(getString(R.string.XML), getString(R.string.menu_settings_accept_call));
                        startActivity(i);
                    }
                    if (item.equals(getString(R.string.menu_settings_short_numbers))) {
                        Intent i = new Intent(asContext(), ActivityPreference.class);
                        i.putExtra(getString(R.string.XML), getString(R.string.menu_settings_short_numbers));
                        startActivity(i);
                    }
                    if (item.equals(getString(R.string.menu_settings_add_info))) {
                        Intent i = new Intent(asContext(), ActivityPreference.class);
                        i.putExtra(getString(R.string.XML), getString(R.string.menu_settings_add_info));
                        startActivity(i);
                    }
                    if (item.equals(getString(R.string.menu_settings_mnp))) {
                        Intent i = new Intent(asContext(), ActivityPreference.class);
                        i.putExtra(getString(R.string.XML), getString(R.string.menu_settings_mnp));
                        startActivity(i);
                    }
                    // The theme switch has no screen of its own; clicking its row only clears the
                    // selection, and the switch's listener does the work.
                    if (item.equals(getString(R.string.menu_theme))) {
                        drawer.setSelection(-1L);
                    }
                    if (item.equals(getString(R.string.menu_working_notification))) {
                        Intent notificationPage = new Intent(asContext(), ActivityWorkingNotification.class);
                        startActivity(notificationPage);
                    }
                }

                // Returning false does not consume the click, so the drawer's own click handling
                // still runs.
                return false;
            }
        });
        //get savedInstance data from bundle
        builder.withSavedInstance(savedInstanceState);

        // Builds the drawer as a view instead of attaching it to the activity's window; it is
        // added to frame_container at the end of this method.
        drawer = builder.buildView();

        // items that depend on the current locale
        Locale curLocale = CarrierUtils.getCurrentLocale(asContext());
        // Only the exact ru_RU locale counts here; a language match with another country, such as
        // ru_UA, takes the non-Russian path.
        Locale locale = new Locale("ru", "RU");
        // Outside ru_RU, 50 (the BDPN entry) and 100 (the six-item settings group) go through
        // drawer.removeItem. In ru_RU only 101 does. Groups 100 and 101 differ only in the MNP sub-entry,
        // so exactly one of the two gets this call per locale.
        if (!curLocale.equals(locale)) {
            drawer.removeItem(50L);
        }
        drawer.removeItem(115L);
        drawer.removeItem(150L);
        if (!curLocale.equals(locale)) {
            drawer.removeItem(100L);
        } else drawer.removeItem(101L);

        // The drawer's slider view is inserted into frame_container from the layout; this needs
        // setContentView to have run first.
        ViewGroup frameLayout = findViewById(R.id.frame_container);
        frameLayout.addView(drawer.getSlider());
    }

    private void updateWorkingState(boolean isChecked) {

        // The Handler is created on the calling thread, the UI thread here, so the update runs on
        // it after the switch listener has finished.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Looks up the switch by identifier 112 and sets it to the given state, so that
                // the row shows the value just stored.
                AbstractSwitchableDrawerItem item = (SwitchDrawerItem) drawer.getDrawerItem(112L);
                item.withChecked(isChecked);
                drawer.updateItem(item);
            }
        });
    }
}

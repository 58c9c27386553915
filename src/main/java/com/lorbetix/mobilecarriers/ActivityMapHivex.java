/*
 * Shows a map web page whose URL comes from Hivex.urlKPIMaps, inside an activity that keeps a
 * HivexClient service binding open from onCreate to onDestroy. A progress dialog covers the screen
 * until the WebView reports the page finished, and it is also closed if the activity is destroyed
 * first. The toolbar menu offers a single-choice dialog of three position modes. Each choice is
 * pushed to the client and saved in preferences as its localized label, which is read back to
 * preselect the current mode the next time the dialog opens.
 */
package com.lorbetix.mobilecarriers;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.afollestad.materialdialogs.MaterialDialog;
import com.hivex.client.Hivex;
import com.hivex.client.HivexClient;
import com.hivex.smartposition.SmartPosition;
import com.lorbetix.mobilecarrierspro.R;
import com.mikepenz.entypo_typeface_library.Entypo;
import com.mikepenz.iconics.IconicsDrawable;

public class ActivityMapHivex extends AppCompatActivity {

    /**
     * Bound in onCreate and unbound in onDestroy; position mode changes from the menu go through
     * this binding.
     */
    private HivexClient mClient;
    /**
     * Shown in onCreate and closed either by the first finished page load or by onDestroy.
     */
    private ProgressDialog progressDialog;
    /**
     * The "PREFERENCE" file, read for the "theme" flag and the "MODE" label.
     */
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView so the layout inflates with it.
        setTheme(Functions.getMyTheme(ActivityMapHivex.this));
        setContentView(R.layout.activity_map);
        mClient = new HivexClient(context());
        mClient.bindService();

        prefs = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
        Toolbar toolbar = findViewById(R.id.toolbar_elevated);
        // When "theme" is false or missing, the toolbar popups use the light style.
        if (prefs.getBoolean("theme", false) == false)
            toolbar.setPopupTheme(R.style.PopupMenuLight);
        setSupportActionBar(toolbar);

        ActionBar action = getSupportActionBar();
        if(action != null)
        {
            action.setDisplayHomeAsUpEnabled(true);
        }

        progressDialog = new ProgressDialog(ActivityMapHivex.this);
        // Cancelable, so the user can dismiss the spinner without waiting for the page.
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.wait_data_loading));
        progressDialog.show();

        final WebView webView = findViewById(R.id.webview_map);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        // Both shouldOverrideUrlLoading overloads load the URL in this same WebView and return
        // true, so followed links stay in the activity; the request-based one is the variant used
        // from Lollipop on.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                view.loadUrl(url);
                return true;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                String url = request.getUrl().toString();
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // May run after the activity has begun finishing, so the dismissal goes through
                // the lifecycle check.
                dismissProgressDialog();
            }
        });
        webView.loadUrl(Hivex.urlKPIMaps(context()));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem options = menu.findItem(R.id.settings_map);
        // Rebuilt on every menu preparation as a white location glyph sized for the action bar.
        options.setIcon(new IconicsDrawable(this).icon(Entypo.Icon.ent_location).color(Color.WHITE).sizeDp(Functions.DP_IN_ACTION_BAR));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_map_hivex, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.settings_map:
                // Stays -1, meaning nothing preselected, when the stored label matches none of the
                // three strings; for example a stored mode_high label gives 2.
                int cur = -1;
                // A missing "MODE" defaults to the balanced label, so a first run preselects index
                // 1.
                String mode = prefs.getString("MODE", getString(R.string.mode_balanced));
                if(mode.equals(getString(R.string.mode_low)))
                    cur = 0;
                if(mode.equals(getString(R.string.mode_balanced)))
                    cur = 1;
                if(mode.equals(getString(R.string.mode_high)))
                    cur = 2;
                new MaterialDialog.Builder(this)
                        .title(getString(R.string.mode_location))
                        .items(R.array.mode_hivex)
                        .itemsCallbackSingleChoice(cur, new MaterialDialog.ListCallbackSingleChoice()
                        {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text)
                            {
                                String modeLabel = "";
                                // Indexes follow the order of R.array.mode_hivex: 0 low power, 1
                                // balanced, 2 high accuracy.
                                switch (which)
                                {
                                    case 0:
                                        modeLabel = getString(R.string.mode_low);
                                        mClient.setPositionMode(SmartPosition.Mode.LOW_POWER);
                                        break;

                                    case 1:
                                        modeLabel = getString(R.string.mode_balanced);
                                        mClient.setPositionMode(SmartPosition.Mode.BALANCED);
                                        break;

                                    case 2:
                                        modeLabel = getString(R.string.mode_high);
                                        mClient.setPositionMode(SmartPosition.Mode.HIGH_ACCURACY);
                                        break;
                                }
                                // The label is stored rather than the enum, which is why the menu
                                // handler compares strings to rebuild the index.
                                prefs.edit().putString("MODE", modeLabel).apply();
                                return true;
                            }
                        })
                        .positiveText(getString(R.string.select))
                        .show();
                break;

            case android.R.id.home:
                // The home arrow closes the screen, running any shared element return transition.
                supportFinishAfterTransition();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onDestroy()
    {
        // The page may still be loading, so its dialog is dismissed with the screen.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
        // Releases the binding made in onCreate.
        mClient.unbindService();
    }

    private Context context()
    {
        return ActivityMapHivex.this;
    }

    private void dismissProgressDialog()
    {
        // isDestroyed exists only from API 17, so older devices fall back to isFinishing;
        // dismissing a dialog whose activity window is gone can fail.
        boolean activityIsDead = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? isDestroyed() : isFinishing();
        if (!activityIsDead && progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }
}

/*
 * Shows whether the app is flagged as working. onCreate reads the "WORKING" flag from the
 * "PREFERENCE" shared preferences once. When the flag is true it shows a check icon with the OK
 * message; when it is false or missing it shows an attention icon with the warning, both in red.
 * The screen does not update if the flag changes while it is open.
 */
package com.lorbetix.mobilecarriers;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lorbetix.mobilecarrierspro.R;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.pixeden_7_stroke_typeface_library.Pixeden7Stroke;

public class ActivityWorkingNotification extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the layout inflates with it.
        setTheme(CarrierUtils.getThemeResource(this));
        setContentView(R.layout.activity_working_notification);
        SharedPreferences preferences = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
        Toolbar toolbar = findViewById(R.id.toolbar_elevated);
        // Light popup menus unless the "theme" flag is true.
        if (!preferences.getBoolean("theme", false)) {
            toolbar.setPopupTheme(R.style.PopupMenuLight);
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // A missing key counts as not working, so the warning is shown until the flag has been set
        // to true.
        boolean working = preferences.getBoolean("WORKING", false);
        ImageView imageView = findViewById(R.id.warrning_image);
        TextView textView = findViewById(R.id.notification_colored_text);
        TextView textViewDescription = findViewById(R.id.notification_description);
        textViewDescription.setText(getString(R.string.warning_description));
        IconicsDrawable statusIcon;
        // Text and icon use one shared color in each state, and the icon is 54 dp in both
        // branches.
        if (working) {
            statusIcon = new IconicsDrawable(this)
                    .icon(Pixeden7Stroke.Icon.pe7_7s_check)
                    .color(Color.parseColor("#006400"))
                    .sizeDp(54);
            textView.setTextColor(Color.parseColor("#006400"));
            textView.setText(getString(R.string.warning_ok));
        } else {
            statusIcon = new IconicsDrawable(this)
                    .icon(Pixeden7Stroke.Icon.pe7_7s_attention)
                    .color(Color.RED)
                    .sizeDp(54);
            textView.setTextColor(Color.RED);
            textView.setText(getString(R.string.warning));
        }
        imageView.setImageDrawable(statusIcon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen, running any exit transition first.
        if (item.getItemId() == android.R.id.home) {
            supportFinishAfterTransition();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}

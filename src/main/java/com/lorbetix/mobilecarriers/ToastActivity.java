package com.lorbetix.mobilecarriers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Window;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbetix.mobilecarrierspro.R;

public class ToastActivity extends Activity
{
	/**
	 * This is static, but onCreate assigns it before showToastMessage reads it.
	 */
	private static SharedPreferences preferences;

	boolean fromCall;

	/**
	 * From API 23 on, drawing over other apps needs a permission the user grants at run time, so
	 * that path checks it first.
	 */
	private void showToastOrRequestOverlay()
	{
		if (Build.VERSION.SDK_INT >= 23) {
            requestOverlayPermission();
		}
		else {
            showToastMessage();
		}
	}
	
	private void showToastMessage()
	{
        StickyCardOverlay.getInstance().show(
                ApplicationContext.getAppContext(),
                PreferenceManager.getDefaultSharedPreferences(this),
                this.getResources().getString(R.string.welcome_message),
                fromCall,
                "", false,
                preferences.getBoolean("ask", false));

		// The activity exists only to show the overlay, and it closes as soon as the overlay is
		// shown.
		finish();
	}	
	
	@TargetApi(23)
	private void requestOverlayPermission()
	{
		// Check if we have the overlay permission
        if (!Settings.canDrawOverlays(this))
		{
			// If we don't have the permission then ask user to grant it to app
			MaterialDialog.Builder dialog = new MaterialDialog.Builder(this);
			dialog.content(this.getString(R.string.access_overlay_for_overshowing));
			dialog.positiveText(R.string.allow);
			dialog.negativeText(R.string.cancel);
			// This callback opens the system overlay-permission screen for the package named in
			// the URI, and the activity stays open until onRestart checks the permission again.
			dialog.onPositive(new MaterialDialog.SingleButtonCallback()
			{
				@Override
				public void onClick(MaterialDialog materialDialog, DialogAction dialogAction)
				{
					Intent permissionIntent = new Intent(
							Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:com.lorbetix.mobilecarrierspro"));

					startActivity(permissionIntent);
				}
			});
			
			// This callback only closes the activity.
			dialog.onNegative(new MaterialDialog.SingleButtonCallback()
			{
				@Override
				public void onClick(MaterialDialog materialDialog, DialogAction dialogAction)
				{
					finish();
				}
			});
			
			dialog.cancelable(false);
			dialog.show();
		}
		else
			showToastMessage();
	}
	
	/**
	 * Back from the overlay-permission screen the permission is checked again, so the overlay is
	 * shown once it was granted.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(this))
			showToastMessage();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getIntent().getExtras();
		
		// Missing extras make getBoolean throw on a null bundle, and that case is treated as not
		// coming from a call.
		try {
			fromCall = arguments.getBoolean("CALL");
		} catch (Exception e) {
			fromCall = false;
		}
		// requestWindowFeature has to come before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		showToastOrRequestOverlay();
	}
}

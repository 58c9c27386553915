/*
 * Builds the screen in code, without a layout: one TextView is the whole content view.
 */
package com.lorbetix.mobilecarrierspro;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The About screen: shows the app name and its version.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays empty if the package lookup fails, which leaves the second line blank.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		TextView textView = new TextView(this);
		// The "\r\n" puts the version on its own line under the name.
		textView.setText(getString(R.string.app_name) + "\r\n" + version);
		setContentView(textView);
	}
}

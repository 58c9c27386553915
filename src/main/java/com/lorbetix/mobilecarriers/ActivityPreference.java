/*
 * Shows one preference screen, chosen by a string extra. onCreate sets the theme, compares the
 * extra with menu title strings and, on a match, puts the matching PreferenceFragment in place of
 * the window content. Each nested fragment only inflates its own preferences XML, except the
 * accept-call one, which picks between two XML files by the current locale's language.
 */
package com.lorbetix.mobilecarriers;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.lorbetix.mobilecarrierspro.R;

import java.util.Locale;

public class ActivityPreference extends PreferenceActivity {

    /**
     * Stays null when the extra matches none of the screens, and then no fragment is shown.
     */
    Fragment settingsFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must come before super.onCreate so that views created afterwards use the chosen
        // theme.
        setTheme(CarrierUtils.getThemeResource(this));
        super.onCreate(savedInstanceState);

        // The extra's key is itself a string resource; the value must be non-null, because each
        // comparison below calls equals on it.
        String screen = getIntent().getStringExtra(getString(R.string.XML));

        // These are separate ifs, not else-if, so if two menu strings were equal the later match
        // would win.
        if (screen.equals(getString(R.string.menu_settings_need_to_show))) {
            settingsFragment = new NeedToShowSettingsFragment();
        }

        if (screen.equals(getString(R.string.menu_settings_look))) {
            settingsFragment = new LookSettingsFragment();
        }

        if (screen.equals(getString(R.string.menu_settings_accept_call))) {
            settingsFragment = new AcceptCallSettingsFragment();
        }

        if (screen.equals(getString(R.string.menu_settings_short_numbers))) {
            settingsFragment = new ShortNumbersSettingsFragment();
        }

        if (screen.equals(getString(R.string.menu_settings_add_info))) {
            settingsFragment = new AddInfoSettingsFragment();
        }

        if (screen.equals(getString(R.string.menu_settings_mnp))) {
            settingsFragment = new MnpSettingsFragment();
        }

        if (screen.equals(getString(R.string.menu_settings_block))) {
            settingsFragment = new BlockSettingsFragment();
        }

        // Replacing into android.R.id.content places the fragment in the activity's root content
        // view, with no custom layout.
        if (settingsFragment!=null)
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, settingsFragment)
                    .commit();


    }


    public static class NeedToShowSettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_need_to_show);

        }
    }

    public static class LookSettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_look);
        }
    }

    public static class AcceptCallSettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The language code is compared in lower case: Russian gets settings_accept_call and
            // every other language gets settings_accept_call_ino.
            if (CarrierUtils.getCurrentLocale(getActivity()).getLanguage().toLowerCase(Locale.getDefault()).equals("ru")) {
                addPreferencesFromResource(R.xml.settings_accept_call);
            } else {
                addPreferencesFromResource(R.xml.settings_accept_call_ino);
            }
        }
    }

    public static class ShortNumbersSettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_short_numbers);
        }
    }

    public static class AddInfoSettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_add_info);
        }
    }

    public static class MnpSettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_mnp);
        }
    }

    public static class BlockSettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_block);
        }
    }

}

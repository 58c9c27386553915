/*
 * Runs a phone number lookup screen with a country spinner and a number field in the action bar.
 * Results appear either as a list of number ranges from a content provider or as a single result
 * card. Each edit passes through PhoneNumberWatcher, which reformats the text, calls lookupNumber
 * and then numberListener; numberListener moves the spinner to the entry for the typed calling
 * code, and picking an entry by hand rewrites the field with that code instead. CountryLoadTask
 * fills the spinner and countriesByCode in the background at start, and lookups stay off until it
 * finishes and sets initialized. Numbers of eleven digits beginning with 79 go to MnpCheckTask,
 * which checks a range row and a Media24Thread result on a worker thread, updates the MNP and
 * unmigrated tables, then fills the card.
 */
package com.lorbetix.mobilecarriers;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * Activity behind the search screen; its fields hold the views and the state that the listeners,
 * background tasks and adapters below share, all of them touched on the UI thread except where a
 * task's doInBackground says otherwise.
 */
public class ActivitySearch extends AppCompatActivity {

    // Area codes of the +1 zone, grouped by the country variant they select
    protected static final TreeSet<String> type1Prefixes = new TreeSet<>();
    protected static final TreeSet<String> type0Prefixes = new TreeSet<>();
    /**
     * An area code in this set makes numberListener pick the calling-code-1 entry whose
     * getVariant() is 2.
     */
    protected static final TreeSet<String> type2Prefixes = new TreeSet<>();
    /**
     * An area code in this set makes numberListener pick the calling-code-1 entry whose
     * getVariant() is 3.
     */
    protected static final TreeSet<String> type3Prefixes = new TreeSet<>();

    static {
        // Filled once when the class loads. Each entry is a three-character string compared with
        // the first three digits of the national number, so a code with any other length can never
        // match.
        type0Prefixes.add("201");
        type0Prefixes.add("202");
        type0Prefixes.add("203");
        type0Prefixes.add("205");
        type0Prefixes.add("206");
        type0Prefixes.add("207");
        type0Prefixes.add("208");
        type0Prefixes.add("209");
        type0Prefixes.add("210");
        type0Prefixes.add("212");
        type0Prefixes.add("213");
        type0Prefixes.add("214");
        type0Prefixes.add("215");
        type0Prefixes.add("216");
        type0Prefixes.add("217");
        type0Prefixes.add("218");
        type0Prefixes.add("219");
        type0Prefixes.add("224");
        type0Prefixes.add("225");
        type0Prefixes.add("228");
        type0Prefixes.add("229");
        type0Prefixes.add("231");
        type0Prefixes.add("234");
        type0Prefixes.add("239");
        type0Prefixes.add("240");
        type0Prefixes.add("248");
        type0Prefixes.add("251");
        type0Prefixes.add("252");
        type0Prefixes.add("253");
        type0Prefixes.add("254");
        type0Prefixes.add("256");
        type0Prefixes.add("260");
        type0Prefixes.add("262");
        type0Prefixes.add("267");
        type0Prefixes.add("269");
        type0Prefixes.add("270");
        type0Prefixes.add("276");
        type0Prefixes.add("281");
        type0Prefixes.add("301");
        type0Prefixes.add("302");
        type0Prefixes.add("303");
        type0Prefixes.add("304");
        type0Prefixes.add("305");
        type0Prefixes.add("307");
        type0Prefixes.add("308");
        type0Prefixes.add("309");
        type0Prefixes.add("310");
        type0Prefixes.add("312");
        type0Prefixes.add("313");
        type0Prefixes.add("314");
        type0Prefixes.add("315");
        type0Prefixes.add("316");
        type0Prefixes.add("317");
        type0Prefixes.add("318");
        type0Prefixes.add("319");
        type0Prefixes.add("320");
        type0Prefixes.add("321");
        type0Prefixes.add("323");
        type0Prefixes.add("325");
        type0Prefixes.add("330");
        type0Prefixes.add("334");
        type0Prefixes.add("336");
        type0Prefixes.add("337");
        type0Prefixes.add("339");
        type0Prefixes.add("347");
        type0Prefixes.add("351");
        type0Prefixes.add("352");
        type0Prefixes.add("360");
        type0Prefixes.add("361");
        type0Prefixes.add("386");
        type0Prefixes.add("401");
        type0Prefixes.add("402");
        type0Prefixes.add("404");
        type0Prefixes.add("405");
        type0Prefixes.add("406");
        type0Prefixes.add("407");
        type0Prefixes.add("408");
        type0Prefixes.add("409");
        type0Prefixes.add("410");
        type0Prefixes.add("412");
        type0Prefixes.add("413");
        type0Prefixes.add("414");
        type0Prefixes.add("415");
        type0Prefixes.add("417");
        type0Prefixes.add("419");
        type0Prefixes.add("423");
        type0Prefixes.add("425");
        type0Prefixes.add("430");
        type0Prefixes.add("432");
        type0Prefixes.add("434");
        type0Prefixes.add("435");
        type0Prefixes.add("440");
        type0Prefixes.add("443");
        type0Prefixes.add("469");
        type0Prefixes.add("478");
        type0Prefixes.add("479");
        type0Prefixes.add("480");
        type0Prefixes.add("484");
        type0Prefixes.add("501");
        type0Prefixes.add("502");
        type0Prefixes.add("503");
        type0Prefixes.add("504");
        type0Prefixes.add("505");
        type0Prefixes.add("507");
        type0Prefixes.add("508");
        type0Prefixes.add("509");
        type0Prefixes.add("510");
        type0Prefixes.add("512");
        type0Prefixes.add("513");
        type0Prefixes.add("515");
        type0Prefixes.add("516");
        type0Prefixes.add("517");
        type0Prefixes.add("518");
        type0Prefixes.add("520");
        type0Prefixes.add("530");
        type0Prefixes.add("540");
        type0Prefixes.add("541");
        type0Prefixes.add("551");
        type0Prefixes.add("559");
        type0Prefixes.add("561");
        type0Prefixes.add("562");
        type0Prefixes.add("563");
        type0Prefixes.add("567");
        type0Prefixes.add("570");
        type0Prefixes.add("571");
        type0Prefixes.add("573");
        type0Prefixes.add("574");
        type0Prefixes.add("575");
        type0Prefixes.add("580");
        type0Prefixes.add("585");
        type0Prefixes.add("586");
        type0Prefixes.add("601");
        type0Prefixes.add("602");
        type0Prefixes.add("603");
        type0Prefixes.add("605");
        type0Prefixes.add("606");
        type0Prefixes.add("607");
        type0Prefixes.add("608");
        type0Prefixes.add("609");
        type0Prefixes.add("610");
        type0Prefixes.add("612");
        type0Prefixes.add("614");
        type0Prefixes.add("615");
        type0Prefixes.add("616");
        type0Prefixes.add("617");
        type0Prefixes.add("618");
        type0Prefixes.add("619");
        type0Prefixes.add("620");
        type0Prefixes.add("623");
        type0Prefixes.add("626");
        type0Prefixes.add("630");
        type0Prefixes.add("631");
        type0Prefixes.add("636");
        type0Prefixes.add("641");
        type0Prefixes.add("646");
        type0Prefixes.add("650");
        type0Prefixes.add("651");
        type0Prefixes.add("660");
        type0Prefixes.add("661");
        type0Prefixes.add("662");
        type0Prefixes.add("678");
        type0Prefixes.add("682");
        type0Prefixes.add("701");
        type0Prefixes.add("702");
        type0Prefixes.add("703");
        type0Prefixes.add("704");
        type0Prefixes.add("706");
        type0Prefixes.add("707");
        type0Prefixes.add("708");
        type0Prefixes.add("712");
        type0Prefixes.add("713");
        type0Prefixes.add("714");
        type0Prefixes.add("715");
        type0Prefixes.add("716");
        type0Prefixes.add("717");
        type0Prefixes.add("718");
        type0Prefixes.add("719");
        type0Prefixes.add("720");
        type0Prefixes.add("724");
        type0Prefixes.add("727");
        type0Prefixes.add("731");
        type0Prefixes.add("732");
        type0Prefixes.add("734");
        type0Prefixes.add("740");
        type0Prefixes.add("754");
        type0Prefixes.add("757");
        type0Prefixes.add("760");
        type0Prefixes.add("763");
        type0Prefixes.add("765");
        type0Prefixes.add("770");
        type0Prefixes.add("772");
        type0Prefixes.add("773");
        type0Prefixes.add("774");
        type0Prefixes.add("775");
        type0Prefixes.add("781");
        type0Prefixes.add("785");
        type0Prefixes.add("786");
        type0Prefixes.add("801");
        type0Prefixes.add("802");
        type0Prefixes.add("803");
        type0Prefixes.add("804");
        type0Prefixes.add("805");
        type0Prefixes.add("806");
        type0Prefixes.add("808");
        type0Prefixes.add("810");
        type0Prefixes.add("812");
        type0Prefixes.add("813");
        type0Prefixes.add("814");
        type0Prefixes.add("815");
        type0Prefixes.add("816");
        type0Prefixes.add("817");
        type0Prefixes.add("818");
        type0Prefixes.add("828");
        type0Prefixes.add("830");
        type0Prefixes.add("831");
        type0Prefixes.add("832");
        type0Prefixes.add("843");
        type0Prefixes.add("845");
        type0Prefixes.add("847");
        type0Prefixes.add("848");
        type0Prefixes.add("850");
        type0Prefixes.add("856");
        type0Prefixes.add("857");
        type0Prefixes.add("858");
        type0Prefixes.add("859");
        type0Prefixes.add("860");
        type0Prefixes.add("862");
        type0Prefixes.add("863");
        type0Prefixes.add("864");
        type0Prefixes.add("865");
        type0Prefixes.add("866");
        type0Prefixes.add("870");
        type0Prefixes.add("901");
        type0Prefixes.add("903");
        type0Prefixes.add("904");
        type0Prefixes.add("906");
        type0Prefixes.add("907");
        type0Prefixes.add("908");
        type0Prefixes.add("909");
        type0Prefixes.add("910");
        type0Prefixes.add("912");
        type0Prefixes.add("913");
        type0Prefixes.add("914");
        type0Prefixes.add("915");
        type0Prefixes.add("916");
        type0Prefixes.add("917");
        type0Prefixes.add("918");
        type0Prefixes.add("919");
        type0Prefixes.add("920");
        type0Prefixes.add("925");
        type0Prefixes.add("928");
        type0Prefixes.add("931");
        type0Prefixes.add("936");
        type0Prefixes.add("937");
        type0Prefixes.add("940");
        type0Prefixes.add("941");
        type0Prefixes.add("947");
        type0Prefixes.add("949");
        type0Prefixes.add("951");
        type0Prefixes.add("952");
        type0Prefixes.add("954");
        type0Prefixes.add("956");
        type0Prefixes.add("970");
        type0Prefixes.add("971");
        type0Prefixes.add("972");
        type0Prefixes.add("973");
        type0Prefixes.add("978");
        type0Prefixes.add("979");
        type0Prefixes.add("980");
        type0Prefixes.add("985");
        type0Prefixes.add("989");
        // numberListener tests type1Prefixes first, then type2Prefixes, then type3Prefixes in an
        // if-else chain, and a code found in none of them leads to the variant 0 entry.
        type2Prefixes.add("809");
        type2Prefixes.add("829");
        type2Prefixes.add("849");
        type3Prefixes.add("787");
        type3Prefixes.add("939");
        // A code added here makes numberListener choose variant 1; for example "+1 604..." yields
        // "604" and selects the calling-code-1 entry whose getVariant() is 1.
        type1Prefixes.add("204");
        type1Prefixes.add("226");
        type1Prefixes.add("236");
        type1Prefixes.add("249");
        type1Prefixes.add("250");
        type1Prefixes.add("289");
        type1Prefixes.add("306");
        type1Prefixes.add("343");
        type1Prefixes.add("365");
        type1Prefixes.add("387");
        type1Prefixes.add("403");
        type1Prefixes.add("416");
        type1Prefixes.add("418");
        type1Prefixes.add("431");
        type1Prefixes.add("437");
        type1Prefixes.add("438");
        type1Prefixes.add("450");
        type1Prefixes.add("506");
        type1Prefixes.add("514");
        type1Prefixes.add("519");
        type1Prefixes.add("548");
        type1Prefixes.add("579");
        type1Prefixes.add("581");
        type1Prefixes.add("587");
        type1Prefixes.add("604");
        type1Prefixes.add("613");
        type1Prefixes.add("639");
        type1Prefixes.add("647");
        type1Prefixes.add("672");
        type1Prefixes.add("705");
        type1Prefixes.add("709");
        type1Prefixes.add("742");
        type1Prefixes.add("778");
        type1Prefixes.add("780");
        type1Prefixes.add("782");
        type1Prefixes.add("807");
        type1Prefixes.add("819");
        type1Prefixes.add("825");
        type1Prefixes.add("867");
        type1Prefixes.add("873");
        type1Prefixes.add("902");
        type1Prefixes.add("905");
    }

    /**
     * One shared PhoneNumberUtil serves parsing in numberListener and detectRegionCode, the
     * as-you-type formatter in PhoneNumberWatcher, validation in lookupNumber and the
     * region-to-code step in CountryLoadTask.
     */
    protected static PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    /**
     * Shows the range rows built by lookupNumber; a new adapter is set for each non-empty result
     * and hideResultList sets it to null.
     */
    RecyclerView resultList;
    /**
     * Holds the custom view that contains the spinner and the number field; setupSearchViews looks
     * both up inside it, so the custom view must be set first.
     */
    ActionBar actionBar;
    /**
     * The key is the country calling code. Each list holds every entry sharing that code, told
     * apart by getVariant(), where 0 is the default entry. The map is filled on
     * CountryLoadTask's background thread and set here in its onPostExecute. Until then
     * numberListener finds no options and selects nothing.
     */
    protected SparseArray<ArrayList<CarrierUtils.CountryInfo>> countriesByCode = new SparseArray<>();
    /**
     * Its positions match CountryInfo.getIndex(), because CountryLoadTask adds the entries in the
     * same line order that produced those indexes.
     */
    Spinner countrySpinner;
    /**
     * The watcher puts back a leading "+" after formatting, and the input filter accepts
     * non-digits only at position 0, so the field normally reads as an international number.
     */
    MonitoringEditText numberInput;
    protected CountryAdapter countryAdapter;
    /**
     * The last text handed to numberListener. spinnerListener compares it with the chosen entry's
     * dial code so that a selection made for the typed number does not wipe it; it is set to null
     * whenever the field is rewritten from the spinner.
     */
    protected String lastQuery;
    /**
     * lookupNumber returns at once while this is false; CountryLoadTask.onPostExecute sets it once
     * the country list is in place.
     */
    boolean initialized = false;
    /**
     * Reacts to spinner selections, whether made by the user or posted by numberListener, and
     * replaces the field text with the chosen entry's calling code unless the text already belongs
     * to it.
     */
    protected AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            CarrierUtils.CountryInfo selectedCountry = (CarrierUtils.CountryInfo) countrySpinner.getItemAtPosition(position);
            // Returning here keeps the typed number when it already begins with the chosen entry's
            // dial code, which is what follows when numberListener itself selected the entry for
            // that number.
            if (lastQuery != null && lastQuery.startsWith(selectedCountry.getDialCode())) {
                return;
            }
            // Clearing runs the watcher, which may or may not put a "+" back depending on its skip
            // state, so the code digits go at offset 1 after a "+" when the field is non-empty and
            // at 0 otherwise.
            numberInput.getText().clear();
            numberInput.getText().insert(numberInput.getText().length() > 0 ? 1 : 0,
                    String.valueOf(selectedCountry.getCode()));
            numberInput.setSelection(numberInput.length());
            // Set after the edits above, which run the watcher and so store lastQuery again;
            // clearing it lets the next spinner choice rewrite the field unless typing has set it
            // in between.
            lastQuery = null;
            refocusInput();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * This maps the typed number to a spinner entry. The text is parsed with its calling code, and
     * the candidate entries are those sharing that code. For code 1, the first three national
     * digits choose the entry whose getVariant() is 1, 2 or 3, through the prefix sets. For
     * example, "+1 416..." gives "416", which is in type1Prefixes and so selects the entry with
     * variant 1. Anything else falls back to the entry with variant 0. Input that cannot be parsed
     * yet leaves the spinner unchanged.
     */
    protected NumberChangeListener numberListener = new NumberChangeListener() {

        @Override
        public void onNumberChanged(final String number) {
            try {
                // Stored before parsing, so even text that fails to parse is what spinnerListener
                // compares against.
                lastQuery = number;
                // With no default region only text carrying its own calling code, such as a
                // leading "+", parses; anything else throws and is silently ignored in the catch
                // below.
                final Phonenumber.PhoneNumber phone = phoneUtil.parse(number, null);
                CarrierUtils.CountryInfo matchedCountry = null;
                // The map is empty until CountryLoadTask finishes, so before then options is null
                // and the spinner is left alone.
                ArrayList<CarrierUtils.CountryInfo> options = countriesByCode.get(phone.getCountryCode());
                if (options != null) {
                    if (phone.getCountryCode() == 1) {
                        // The national number is a long, so leading zeros vanish in the string;
                        // when fewer than three digits remain the area-code checks are skipped and
                        // the variant 0 fallback applies.
                        String nationalNumber = String.valueOf(phone.getNationalNumber());
                        if (nationalNumber.length() >= 3) {
                            String zoneCode = nationalNumber.substring(0, 3);
                            if (type1Prefixes.contains(zoneCode)) {
                                for (CarrierUtils.CountryInfo info : options) {
                                    if (info.getVariant() == 1) {
                                        matchedCountry = info;
                                        break;
                                    }
                                }
                            } else if (type2Prefixes.contains(zoneCode)) {
                                for (CarrierUtils.CountryInfo info : options) {
                                    if (info.getVariant() == 2) {
                                        matchedCountry = info;
                                        break;
                                    }
                                }
                            } else if (type3Prefixes.contains(zoneCode)) {
                                for (CarrierUtils.CountryInfo info : options) {
                                    if (info.getVariant() == 3) {
                                        matchedCountry = info;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Runs for any calling code when no variant matched, including code 1 with an
                    // unlisted area code, and takes the first entry whose variant is 0.
                    if (matchedCountry == null) {
                        for (CarrierUtils.CountryInfo info : options) {
                            if (info.getVariant() == 0) {
                                matchedCountry = info;
                                break;
                            }
                        }
                    }
                }
                if (matchedCountry != null) {
                    int position = matchedCountry.getIndex();
                    // Posted so the spinner changes after the current text callback returns rather
                    // than while the watcher is still inside afterTextChanged.
                    countrySpinner.post(new Runnable() {
                        @Override
                        public void run() {
                            countrySpinner.setSelection(position);
                        }
                    });
                }
            } catch (NumberParseException e) {
            }
        }
    };

    /**
     * Does nothing while the card is already gone; otherwise blanks the MNP icon, the message, the
     * carrier icon, the contact name and photo, then hides the header and the card.
     * showCarrierCard calls it first, so every card starts from an empty state.
     */
    private void clearResultCard() {
        CardView cv = findViewById(R.id.main_search_card_view);
        if (cv.getVisibility() != View.GONE) {
            ((ImageView) findViewById(R.id.mnp_bdpn)).setImageDrawable(
                    ContextCompat.getDrawable(getSelfContext(), R.drawable.empty));
            ((TextView) findViewById(R.id.message_info)).setText("");
            ((ImageView) findViewById(R.id.icon_carrier)).setImageResource(R.drawable.empty);
            ((TextView) findViewById(R.id.cardview_name)).setText("");
            ((ImageView) findViewById(R.id.image_photo)).setImageDrawable(
                    ContextCompat.getDrawable(getSelfContext(), R.drawable.empty));
            ((RelativeLayout) findViewById(R.id.rl_header)).setVisibility(View.GONE);
            cv.setVisibility(View.GONE);
        }
    }

    /**
     * Dropping the adapter releases the previous rows as well as hiding the list.
     */
    private void hideResultList() {
        resultList.setAdapter(null);
        findViewById(R.id.quickreturn_list_main_search).setVisibility(View.GONE);
    }

    /**
     * Runs on the keyboard's search action. An empty value or a bare "+" after normalizing shows a
     * toast. With the "+" removed, a value of exactly eleven characters starting with "79", such
     * as "79001234567" from "+79001234567", goes to MnpCheckTask; anything else shows the card
     * directly through showNumberInfo, skipping the range list.
     */
    private void performSearch() {
        String source = CarrierUtils.normalizePhone(numberInput.getText().toString());
        if (TextUtils.isEmpty(source) || source.equals("+")) {
            Toast.makeText(getSelfContext(), getString(R.string.enter_number), Toast.LENGTH_SHORT).show();
            return;
        }
        if (source.startsWith("+")) {
            source = source.substring(1);
        }
        if (source.length() == 11 && source.startsWith("79")) {
            MnpCheckTask task = new MnpCheckTask(source);
            task.execute();
        } else {
            showNumberInfo(source);
        }
    }

    /**
     * After 200 ms, sends a synthetic touch down and up at the field's (0,0) corner and then moves
     * the cursor to the end; the callers use it after rewriting the field or showing a card.
     */
    private void refocusInput() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                numberInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                numberInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                numberInput.setSelection(numberInput.getText().length());
            }
        }, 200);
    }

    /**
     * Applies the theme, layout and remote config task, then sets up the toolbar. The search views
     * and CountryLoadTask depend on the action bar's custom view, so both are skipped when there
     * is no action bar. A "NUMBER" extra in the intent is passed to the task, which fills the
     * field and looks it up once the countries are loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the inflated layout picks it up.
        setTheme(CarrierUtils.getThemeResource(this));
        setContentView(R.layout.activity_search);
        new CarrierUtils.RemoteConfigTask(getSelfContext()).execute();
        Toolbar toolbar = findViewById(R.id.quickreturn_toolbar_main_search);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            // The same "theme" flag that chooses the theme here chooses the dark or light custom
            // view for the search bar.
            SharedPreferences preferences = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
            boolean isDarkSelected = preferences.getBoolean("theme", false);
            actionBar.setCustomView(isDarkSelected ? R.layout.search_custom_view : R.layout.search_custom_view_light);
            // Must follow setCustomView because it finds the spinner and field inside that view.
            setupSearchViews();
            Bundle extras = getIntent().getExtras();
            String intentNumber = null;
            if (extras != null && extras.getString("NUMBER") != null) {
                intentNumber = extras.getString("NUMBER");
            }
            // Started after setupSearchViews, since its onPreExecute reads numberInput and its
            // onPostExecute fills countryAdapter.
            CountryLoadTask loadTask = new CountryLoadTask(intentNumber);
            loadTask.execute();
        }
        // The list gets its layout manager and divider here, but no adapter until lookupNumber
        // finds rows.
        resultList = findViewById(R.id.quickreturn_list_main_search);
        resultList.setHasFixedSize(true);
        resultList.setLayoutManager(new LinearLayoutManager(this));
        resultList.addItemDecoration(new ListDividerDecoration(getSelfContext()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_call:
                dialNumber();
                return true;
            // Resets the field to the selected entry's calling code in the same way
            // spinnerListener does, then also clears the result card and hides the range list.
            case R.id.action_delete:
                CarrierUtils.CountryInfo country = (CarrierUtils.CountryInfo) countrySpinner.getSelectedItem();
                numberInput.getText().clear();
                numberInput.getText().insert(numberInput.getText().length() > 0 ? 1 : 0,
                        String.valueOf(country.getCode()));
                numberInput.setSelection(numberInput.length());
                lastQuery = null;
                refocusInput();
                clearResultCard();
                hideResultList();
                return true;
            // The up arrow finishes the activity, running any shared-element exit transition.
            case android.R.id.home:
                supportFinishAfterTransition();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds white icon drawables for the clear and call items at CarrierUtils.TITLE_SIZE each
     * time the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_delete);
        IconicsDrawable iconDrawable = new IconicsDrawable(getSelfContext());
        iconDrawable.icon(GoogleMaterial.Icon.gmd_close);
        iconDrawable.color(Color.WHITE);
        iconDrawable.sizeDp(CarrierUtils.TITLE_SIZE);
        item.setIcon(iconDrawable);
        item = menu.findItem(R.id.action_call);
        iconDrawable = new IconicsDrawable(getSelfContext());
        iconDrawable.icon(GoogleMaterial.Icon.gmd_call);
        iconDrawable.color(Color.WHITE);
        iconDrawable.sizeDp(CarrierUtils.TITLE_SIZE);
        item.setIcon(iconDrawable);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns an upper-case region code, trying in turn the region parsed from the device's line
     * number, the network country, then the first configured locale's country. The telephony
     * sources are used only when READ_PHONE_STATE is granted; otherwise tm stays null and the
     * locale decides. CountryLoadTask calls it on its background thread.
     */
    public String detectUserCountry() {
        TelephonyManager tm = null;
        String countryCode = null;
        if (checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
            tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        }
        if (tm != null) {
            String numberCandidate = tm.getLine1Number();
            // Skips a line number that is empty or made only of zeros.
            if (!TextUtils.isEmpty(numberCandidate) && !numberCandidate.matches("^0*$")) {
                // detectRegionCode parses with no default region, so a line number without a
                // leading "+" gives null and the network country is tried next.
                countryCode = detectRegionCode(numberCandidate);
            }
        }
        if (countryCode == null) {
            if (tm != null) {
                countryCode = tm.getNetworkCountryIso();
            }
            // An empty network country falls through to the locale just as a missing one does.
            if (countryCode == null || countryCode.equals("")) {
                // From API 24 the configuration holds a locale list, and its first entry replaces
                // the single locale field used on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    countryCode = getResources().getConfiguration().getLocales().get(0).getCountry();
                } else {
                    countryCode = getResources().getConfiguration().locale.getCountry();
                }
            }
        }
        return countryCode != null ? countryCode.toUpperCase() : null;
    }

    /**
     * Wires the custom view: spinner tint, listener and adapter first, then the field's watcher,
     * input filter, search action and paste handler.
     */
    protected void setupSearchViews() {
        countrySpinner = actionBar.getCustomView().findViewById(R.id.spinner);
        countrySpinner.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        countrySpinner.setOnItemSelectedListener(spinnerListener);
        countryAdapter = new CountryAdapter(getSelfContext());
        countrySpinner.setAdapter(countryAdapter);
        numberInput = actionBar.getCustomView().findViewById(R.id.edtSearch);
        // Every text change goes through PhoneNumberWatcher, which calls lookupNumber and then
        // numberListener.
        numberInput.addTextChangedListener(new PhoneNumberWatcher(numberListener));
        // Rejects the whole inserted chunk when it contains any non-digit and lands after position
        // 0; for example, typing "5" at position 3 passes while typing "-" there is dropped.
        // Inserts at position 0 pass as they are, which is how the watcher's formatted text,
        // separators included, and its leading "+" get in. Returning null keeps the input
        // unchanged.
        InputFilter onlyNumbers = new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    char newChar = source.charAt(i);
                    if (dstart > 0 && !Character.isDigit(newChar)) {
                        return "";
                    }
                }
                return null;
            }
        };
        numberInput.setFilters(new InputFilter[]{onlyNumbers});
        numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action starts a lookup; returning false leaves the event
                // unconsumed, so the editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                }
                return false;
            }
        });
        // Appends the clipboard's digits after stripping dashes, spaces, parentheses and "+";
        // clipboard text that is not all digits, or that has two or fewer digits, is ignored.
        numberInput.setOnCutCopyPasteListener(new MonitoringEditText.OnCutCopyPasteListener() {
            @Override
            public void onPaste() {
                String source = CarrierUtils.normalizePhone(numberInput.getText().toString());
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = clipboard.getPrimaryClip();
                if (clip != null && clip.getItemCount() != 0 &&
                        (clip.getItemCount() <= 0 || clip.getItemAt(0).getText() != null)) {
                    String pastedText = clip.getItemAt(0).getText().toString().replace("-", "")
                            .replace(" ", "").replace("(", "").replace(")", "").replace("+", "");
                    if (pastedText.matches("[0-9]+") && pastedText.length() > 2) {
                        String numPrefix = "+" + pastedText;
                        // If the field normalizes to "+7" and the clipboard holds "7 900 123",
                        // numPrefix is "+7900123", which starts with "+7", so only "900123" is
                        // appended and the code is not typed twice.
                        if (numPrefix.startsWith(source)) {
                            pastedText = numPrefix.substring(source.length());
                            numberInput.getText().insert(numberInput.getText().length(), pastedText);
                        } else {
                            // Otherwise the whole digit string is appended, unless the field
                            // already ends with it.
                            if (!source.endsWith(pastedText)) {
                                numberInput.getText().insert(numberInput.getText().length(), pastedText);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Opens the dialer with the field text, separators included, as a tel: URI; ACTION_DIAL shows
     * the number without placing the call. Empty text or a bare "+" does nothing.
     */
    public void dialNumber() {
        if (TextUtils.isEmpty(numberInput.getText())) {
            return;
        }
        String numberText = numberInput.getText().toString().trim();
        if (TextUtils.isEmpty(numberText) || numberText.equals("+")) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + numberText));
        startActivity(intent);
    }

    /**
     * Called by PhoneNumberWatcher with the raw text on each formatted change, and by
     * CountryLoadTask for a preset number; does nothing until initialized. Eleven-character values
     * starting with "79" go to MnpCheckTask, and other all-digit values query the carrier ranges.
     * Rows fill resultList; with none, the list is hidden and a number PhoneNumberUtil deems valid
     * gets the single card from showNumberInfo.
     */
    private void lookupNumber(String number) {
        if (!initialized) {
            return;
        }
        // The card is cleared first, so an earlier result does not stay visible beside a new list.
        clearResultCard();
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        String normalized = CarrierUtils.normalizePhone(number);
        // Returning here leaves the range list as it was, since nothing below runs for an empty
        // value.
        if (TextUtils.isEmpty(normalized) || normalized.equals("+")) {
            return;
        }
        if (normalized.startsWith("+")) {
            normalized = normalized.substring(1);
        }
        if (normalized.length() == 11 && normalized.substring(0, 2).equals("79")) {
            MnpCheckTask task = new MnpCheckTask(normalized);
            task.execute();
        } else {
            Cursor cursor = null;
            try {
                // A value with any non-digit skips the query, leaving the list empty.
                if (normalized.length() > 0 && normalized.matches("[0-9]+")) {
                    // getPaddedVariants gives two bounds; the provider chosen by
                    // getCarrierUri(bounds[0]) is asked for ranges whose first is at most
                    // bounds[1] and whose last is at least bounds[0], so each range touching the
                    // span between the two bounds matches.
                    String[] bounds = CarrierUtils.getPaddedVariants(normalized);
                    String selection = "[first] <= (?) and [last] >= (?)";
                    // Ordering and the row limit travel in the sort argument: rows come by _id, at
                    // most 500 of them.
                    String order = "_id asc limit 500";
                    String[] projection = {"first", "last", "carrier", "region"};
                    String[] args = {bounds[1], bounds[0]};
                    cursor = getContentResolver().query(
                            CarrierUtils.getCarrierUri(bounds[0]),
                            projection,
                            selection,
                            args,
                            order);
                    while (cursor != null && cursor.moveToNext()) {
                        Map<String, Object> m = new HashMap<>();
                        // The displayed "number" is the range itself; first "100" and last "199"
                        // give "100 - 199".
                        String carrier = cursor.getString(cursor.getColumnIndex("first"))
                                + " - " + cursor.getString(cursor.getColumnIndex("last"));
                        m.put("number", carrier);
                        String carrierName = cursor.getString(cursor.getColumnIndex("carrier"));
                        m.put("carrier", carrierName);
                        m.put("region", cursor.getString(cursor.getColumnIndex("region")));
                        // getCarrierIconResource returns -1 when it has no icon, and then the
                        // empty drawable is stored, so every row carries an "icon" value.
                        int iconResource = CarrierUtils.getCarrierIconResource(carrierName);
                        if (iconResource != -1) {
                            m.put("icon", iconResource);
                        } else {
                            m.put("icon", R.drawable.empty);
                        }
                        list.add(m);
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        if (list.size() != 0) {
            findViewById(R.id.quickreturn_list_main_search).setVisibility(View.VISIBLE);
            resultList.setAdapter(new ResultAdapter(list));
        } else {
            hideResultList();
            try {
                // With no rows, the number is parsed with a leading "+" and checked for validity;
                // only a valid number gets the card, while a parse failure leaves the list hidden
                // and no card shown.
                Phonenumber.PhoneNumber checker = phoneUtil.parse("+" + normalized, "");
                boolean validate = phoneUtil.isValidNumber(checker);
                if (validate) {
                    showNumberInfo(normalized);
                }
            } catch (NumberParseException ex) {
                // Not a valid number
            }
        }
    }

    /**
     * Parses with no default region, so the text must carry its own calling code; returns null for
     * null input or a parse failure, otherwise getRegionCodeForNumber's result.
     */
    private static String detectRegionCode(String numberCandidate) {
        if (numberCandidate == null) return null;
        String detectedRegion;
        try {
            Phonenumber.PhoneNumber number = phoneUtil.parse(numberCandidate, null);
            detectedRegion = phoneUtil.getRegionCodeForNumber(number);
        } catch (NumberParseException e) {
            return null;
        }
        return detectedRegion;
    }

    /**
     * Fills the result card with the carrier text and its icon, then adds a header with the
     * contact's name and photo when CarrierUtils.getContactDetails finds a name, using the unknown
     * drawable when there is no photo. Because clearResultCard blanks the MNP icon, MnpCheckTask
     * sets that icon only after this call.
     */
    void showCarrierCard(String carrier, String number) {
        clearResultCard();
        CardView cardView = findViewById(R.id.main_search_card_view);
        cardView.setVisibility(View.VISIBLE);
        TextView carrierInfo = findViewById(R.id.message_info);
        carrierInfo.setText(carrier);
        ImageView carrierIcon = findViewById(R.id.icon_carrier);
        carrierIcon.setImageResource(CarrierUtils.getCarrierIconResource(carrier));
        final Context context = getSelfContext();
        HashMap<String, Object> contact = CarrierUtils.getContactDetails(number, context);
        if ((contact.get("NAME") == null)
                || (contact.get("NAME") == "NO_CONTACT_INFORMATION")) {
            return;
        }
        RelativeLayout rlHeader = findViewById(R.id.rl_header);
        rlHeader.setVisibility(View.VISIBLE);
        TextView cvName = findViewById(R.id.cardview_name);
        cvName.setText(contact.get("NAME").toString());
        ImageView cvAvatar = findViewById(R.id.image_photo);
        if (contact.get("PHOTO") == null) {
            cvAvatar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.unknown));
        } else {
            cvAvatar.setImageBitmap((Bitmap) contact.get("PHOTO"));
        }
    }

    /**
     * Takes digits without "+", adds it, fetches the info map and shows its "NumberInfo" text in
     * the card while hiding the range list; the field is refocused afterwards.
     */
    void showNumberInfo(String number) {
        String fullNumber = "+" + number;
        Map<String, Object> data = CarrierUtils.lookupNumberInfo(getSelfContext(), fullNumber);
        findViewById(R.id.quickreturn_list_main_search).setVisibility(View.GONE);
        findViewById(R.id.main_search_card_view).setVisibility(View.VISIBLE);
        showCarrierCard(data.get("NumberInfo").toString(), fullNumber);
        refocusInput();
    }

    /**
     * Returns the activity itself; the inner classes call it where they need a Context.
     */
    private Context getSelfContext() {
        return this;
    }

    /**
     * Checks one number in the background behind a modal progress dialog. The range table yields
     * the "ROSSVYAZ" carrier and region; a Media24Thread result with a usable title adds the "MNP"
     * entry and drives the table updates in applyMigrationResult. onPostExecute shows whichever
     * map became finalResult, falls back to showNumberInfo when no range row was found, then
     * toasts success or failure.
     */
    private class MnpCheckTask extends AsyncTask<Void, Void, Void> {

        /**
         * Keyed "ROSSVYAZ" and "MNP"; each value is a map with "carrier" and "region", and the MNP
         * map also holds the boolean "isMigrated".
         */
        Map<String, Object> results = new HashMap<>();
        /**
         * Null means no range row matched; otherwise it is the map whose carrier and region fill
         * the card.
         */
        Map<String, Object> finalResult = new HashMap<>();
        private String number;
        private ProgressDialog progressDialog;
        private String internationalNumber;
        /**
         * Stays empty unless the Media24Thread result had a usable title; onPostExecute picks its
         * toast from it.
         */
        String success = "";
        /**
         * Set in applyMigrationResult; it decides both which map becomes finalResult and whether
         * the card shows the MNP icon.
         */
        private boolean migrated = false;

        /**
         * Takes the digits without "+"; the "+" form is kept separately for the contact lookup and
         * the card.
         */
        public MnpCheckTask(String number) {
            this.number = number;
            internationalNumber = "+" + number;
        }

        /**
         * The mnpCarrier parameter only acts as a flag, and every row is keyed on this.number. When
         * the flag is non-empty, the MNP row is deleted and the removal message is returned for a
         * toast. When unmigratedNumber is empty, a row is inserted into the unmigrated table;
         * otherwise the existing row is updated. The return value is "" when nothing was removed.
         */
        private String updateNumberRecord(String mnpCarrier, String unmigratedNumber) {
            String output = "";
            if (!mnpCarrier.equals("")) {
                getContentResolver().delete(
                        CarriersContract.PathUris.MNP_URI,
                        "[number] = (?)",
                        new String[]{this.number});
                output = getString(R.string.data_in_bdpn_removed);
            }
            ContentValues values = new ContentValues();
            values.put("number", this.number);
            // The row's date is the current time written in CarrierUtils.DATE_TIME_FORMAT.
            values.put("date", CarrierUtils.DATE_TIME_FORMAT.format(new Date()));
            if (unmigratedNumber.equals("")) {
                getContentResolver().insert(
                        CarriersContract.PathUris.UNMIGRATED_NUMBERS_URI, values);
            } else {
                getContentResolver().update(
                        CarriersContract.PathUris.UNMIGRATED_NUMBERS_URI, values,
                        "[number] = (?)",
                        new String[]{this.number});
            }
            return output;
        }

        /**
         * This runs on the background thread, so its toast is posted through runOnUiThread. The
         * number counts as migrated only when the MNP carrier name is not contained in the range
         * carrier name, compared case-insensitively. For example, range "Alpha Mobile" and MNP
         * "alpha" count as not migrated. The non-empty values of mnpCarrier and unmigratedNumber decide
         * whether the helpers insert, update or delete.
         */
        private void applyMigrationResult() {
            String number = this.number;
            // Both maps are present when this runs, because doInBackground returns early without
            // "ROSSVYAZ" and puts "MNP" just before the call.
            Map<String, Object> rossvyazInfo = (Map<String, Object>) results.get("ROSSVYAZ");
            String operatorRossvayz = rossvyazInfo.get("carrier").toString();
            String regionRossvayz = rossvyazInfo.get("region").toString();

            Map<String, Object> migrationInfo = (Map<String, Object>) results.get("MNP");
            String operatorMigration = migrationInfo.get("carrier").toString();
            boolean isMigrated = (boolean) migrationInfo.get("isMigrated");

            // Both lookups run before any write, so they reflect the tables as they stood when the
            // check began.
            String mnpCarrier = CarrierUtils.getCarrierByNumber(number);
            String unmigratedNumber = CarrierUtils.findNumber(number);
            String output = "";

            if (isMigrated) {
                String neizvestno = getString(R.string.neizvestno);
                String fullNumber = "+" + number;
                String name = CarrierUtils.getContactName(fullNumber, getSelfContext());
                // A number with no contact entry is saved under the neizvestno string as its name.
                if (name.equals("NO_CONTACT_INFORMATION")) {
                    name = neizvestno;
                }
                if (operatorRossvayz.toLowerCase(Locale.getDefault()).contains(
                        operatorMigration.toLowerCase(Locale.getDefault()))) {
                    migrated = false;
                    output = updateNumberRecord(mnpCarrier, unmigratedNumber);
                } else {
                    migrated = true;
                    output = saveMigratedContact(
                            mnpCarrier, unmigratedNumber, name, operatorMigration, regionRossvayz);
                }
            } else {
                migrated = false;
                output = updateNumberRecord(mnpCarrier, unmigratedNumber);
            }
            // Only a non-empty message reaches the toast.
            if (!output.equals("")) {
                final String text = output;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getSelfContext(), text, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        /**
         * Shows the dialog on the UI thread before the background work starts.
         */
        @Override
        protected void onPreExecute() {
            showProgress();
        }

        /**
         * Runs the range lookup, the Media24Thread call and the table updates in that order, so
         * all the database work happens off the UI thread.
         */
        @Override
        protected Void doInBackground(Void... args) {
            Cursor cursor = null;
            String region = "";
            try {
                String[] projection = {"carrier", "region"};
                String selection = "[first] <= (?) and [last] >= (?)";
                // The number is passed as both bounds, so only a range that contains it matches,
                // and just the first such row is used.
                cursor = getContentResolver().query(
                        CarrierUtils.getCarrierUri(number),
                        projection,
                        selection,
                        new String[]{number, number},
                        null);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        Map<String, Object> m = new HashMap<>();
                        String carrier = cursor.getString(cursor.getColumnIndex("carrier"));
                        m.put("carrier", carrier);
                        region = cursor.getString(cursor.getColumnIndex("region"));
                        m.put("region", region);
                        results.put("ROSSVYAZ", m);
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }
            // Without a range row the rest is skipped and onPostExecute falls back to
            // showNumberInfo.
            if (results.get("ROSSVYAZ") == null) {
                finalResult = null;
                return null;
            }
            HashMap<String, Object> mediaInfo = new HashMap<>();
            mediaInfo.put("NUMBER", internationalNumber);
            mediaInfo.put("CONTEXT", getSelfContext());
            // The thread is started and joined at once, so this worker blocks until it ends; an
            // interrupt only ends the wait early and the result is read anyway.
            Media24Thread media24Thread = new Media24Thread(mediaInfo);
            media24Thread.start();
            try {
                media24Thread.join();
            } catch (InterruptedException e) {
            }
            CarrierUtils.ContactState contactState = media24Thread.getResult();
            // An empty title or the unknown string counts as no MNP data: the range row is shown
            // and success stays empty, so the failure toast appears.
            if (contactState.getTitle().equals("")
                    || (contactState.getTitle().equals(getString(R.string.unknown)))) {
                finalResult = (HashMap<String, Object>) results.get("ROSSVYAZ");
                return null;
            }
            Map<String, Object> m = new HashMap<>();
            m.put("carrier", contactState.getTitle());
            m.put("region", region);
            // isEnabled on the result becomes "isMigrated", which applyMigrationResult reads.
            m.put("isMigrated", contactState.isEnabled());
            results.put("MNP", m);
            success = "^_^";
            applyMigrationResult();
            // The MNP carrier is shown only when applyMigrationResult judged the number migrated;
            // otherwise the range carrier and region are.
            finalResult = !migrated ? (HashMap<String, Object>) results.get("ROSSVYAZ")
                    : m;
            return null;
        }

        /**
         * A non-empty unmigratedNumber removes the number from the unmigrated table. An empty mnpCarrier
         * inserts a new MNP row and returns the message for a toast. Otherwise the existing row is
         * updated and "" is returned, so no toast is shown.
         */
        private String saveMigratedContact(String mnpCarrier, String unmigratedNumber, String name, String operatorMigration, String regionRossvayz) {
            String output = "";
            if (!unmigratedNumber.equals("")) {
                getContentResolver().delete(
                        CarriersContract.PathUris.UNMIGRATED_NUMBERS_URI,
                        "[number] = (?)",
                        new String[]{this.number});
            }

            if (mnpCarrier.equals("")) {
                // Both branches write the same four columns; only insert versus update differs.
                ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("number", this.number);
                values.put("carrier", operatorMigration);
                values.put("region", regionRossvayz);

                getContentResolver().insert(
                        CarriersContract.PathUris.MNP_URI, values);
                output = getString(R.string.data_in_bdpn);
            } else {
                ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("number", this.number);
                values.put("carrier", operatorMigration);
                values.put("region", regionRossvayz);

                getContentResolver().update(
                        CarriersContract.PathUris.MNP_URI, values,
                        "[number] = (?)",
                        new String[]{this.number});
            }
            return output;
        }

        /**
         * Runs on the UI thread. The card shows carrier and region on two lines; a migrated number
         * gets a gray icon in the MNP slot and any other the empty drawable. The dialog is
         * cancelled 50 ms later, and a toast reports success with the success text, or failure.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (finalResult != null) {
                showCarrierCard(
                        finalResult.get("carrier")
                                + "\n" + finalResult.get("region"),
                        internationalNumber);
                ImageView mnpIcon = findViewById(R.id.mnp_bdpn);
                if (migrated) {
                    IconicsDrawable iconDrawable = new IconicsDrawable(getSelfContext());
                    iconDrawable.icon(FontAwesome.Icon.faw_user_secret);
                    int color = ContextCompat.getColor(getSelfContext(), android.R.color.darker_gray);
                    iconDrawable.color(color);
                    iconDrawable.sizeDp(CarrierUtils.TITLE_SIZE);
                    mnpIcon.setImageDrawable(iconDrawable);
                } else {
                    mnpIcon.setImageDrawable(ContextCompat.getDrawable(getSelfContext(), R.drawable.empty));
                }
            } else {
                showNumberInfo(number);
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.cancel();
                }
            }, 50);
            String text;
            if (success.equals("")) {
                text = getString(R.string.mnp_validation_failed);
            } else {
                text = getString(R.string.mnp_validation_succesfull, success);
            }
            Toast.makeText(getSelfContext(), text, Toast.LENGTH_SHORT).show();
        }

        /**
         * Indeterminate and not cancelable, so the user cannot dismiss it; onPostExecute closes
         * it.
         */
        public void showProgress() {
            progressDialog = new ProgressDialog(getSelfContext());
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.mnp_checking));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * This reads countries.dat line by line into CountryInfo entries. The line number becomes the
     * entry's index and its spinner position, and loadedByCode is filled along the way and becomes
     * countriesByCode in onPostExecute. An IOException keeps whatever was read before it. A
     * default country is chosen only when the field was empty at start.
     */
    protected class CountryLoadTask extends AsyncTask<Void, Void, ArrayList<CarrierUtils.CountryInfo>> {

        /**
         * Stays -1 when no default entry is found or when the field already held text.
         */
        private int selectedIndex = -1;
        /**
         * The field text captured in onPreExecute on the UI thread and read later by the worker.
         */
        private CharSequence query;
        private String presetNumber = null;
        /**
         * Built only on the worker thread and handed over whole in onPostExecute, so
         * countriesByCode never shows a half-filled map.
         */
        private SparseArray<ArrayList<CarrierUtils.CountryInfo>> loadedByCode = new SparseArray<>();

        /**
         * A null number leaves presetNumber null, which makes doInBackground detect the user's
         * country instead of using "RU".
         */
        CountryLoadTask(String number) {
            if (number != null)
                presetNumber = number;
        }

        @Override
        protected ArrayList<CarrierUtils.CountryInfo> doInBackground(Void... params) {
            // Only an initial capacity; the list grows as needed while lines are read.
            ArrayList<CarrierUtils.CountryInfo> output = new ArrayList<>(233);
            BufferedReader reader = null;
            try {
                InputStream stream = getApplicationContext().getAssets().open("countries.dat");
                reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                String line;
                int index = 0;
                while ((line = reader.readLine()) != null) {
                    // Each line becomes one entry tagged with its line index, so the index equals
                    // its position in output and in the adapter.
                    CarrierUtils.CountryInfo country = new CarrierUtils.CountryInfo(getSelfContext(), line, index);
                    output.add(country);
                    ArrayList<CarrierUtils.CountryInfo> byCode = loadedByCode.get(country.getCode());
                    if (byCode == null) {
                        byCode = new ArrayList<>();
                        loadedByCode.put(country.getCode(), byCode);
                    }
                    byCode.add(country);
                    index++;
                }
            } catch (IOException e) {
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
            if (TextUtils.isEmpty(query)) {
                // When a number was passed in, the region is "RU" instead of the detected one.
                // Only the entry with variant 0 for that calling code can become selectedIndex.
                String countryRegionCode = presetNumber == null ? detectUserCountry() : "RU";
                // getCountryCodeForRegion gives 0 for an unknown or null region, and then no code
                // list is found and selectedIndex stays -1.
                int phoneCode = phoneUtil.getCountryCodeForRegion(countryRegionCode);
                ArrayList<CarrierUtils.CountryInfo> codeList = loadedByCode.get(phoneCode);
                if (codeList != null) {
                    for (CarrierUtils.CountryInfo country : codeList) {
                        if (country.getVariant() == 0) {
                            selectedIndex = country.getIndex();
                            break;
                        }
                    }
                }
            }
            return output;
        }

        @Override
        protected void onPreExecute() {
            // Read before the worker starts, so the text is taken on the UI thread.
            query = numberInput.getText();
        }

        @Override
        protected void onPostExecute(ArrayList<CarrierUtils.CountryInfo> list) {
            // Swapped in on the UI thread, after which numberListener can find options for a
            // calling code.
            countriesByCode = loadedByCode;
            // Entries go into the adapter in line order, so each CountryInfo index is its spinner
            // position.
            countryAdapter.addAll(list);
            if (selectedIndex > 0) {
                countrySpinner.setSelection(selectedIndex);
                if (presetNumber != null) {
                    // setText runs the watcher, whose lookupNumber call returns because
                    // initialized is still false; the flag is then set so the explicit lookup
                    // below runs exactly once.
                    numberInput.setText(presetNumber);
                    numberInput.setSelection(numberInput.length());
                    initialized = true;
                    lookupNumber(presetNumber);
                }
            }
            initialized = true;
        }
    }

    /**
     * Receives the field text after PhoneNumberWatcher has finished formatting it.
     */
    public interface NumberChangeListener {
        void onNumberChanged(final String number);
    }

    /**
     * Shows the rows built by lookupNumber; each map carries "number", "carrier", "region" and an
     * int "icon".
     */
    public class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.ResultViewHolder> {
        ArrayList<Map<String, Object>> items;

        private ResultAdapter(ArrayList<Map<String, Object>> list) {
            items = list;
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return items == null ? 0 : items.size();
        }

        @Override
        public ResultViewHolder onCreateViewHolder(ViewGroup v, int i) {
            return new ResultViewHolder(LayoutInflater.from(v.getContext())
                    .inflate(R.layout.recyclerlist_item_main_search, v, false));
        }

        @Override
        public void onBindViewHolder(ResultViewHolder holder, int i) {
            Map<String, Object> model = items.get(i);
            holder.rangeView.setText(model.get("number").toString());
            holder.carrierView.setText(model.get("carrier").toString());
            holder.regionView.setText(model.get("region").toString());
            if (model.get("icon") != null) {
                holder.iconView.setImageResource((int) model.get("icon"));
            }
        }

        /**
         * Caches the four views of one row layout so onBindViewHolder does not look them up again.
         */
        class ResultViewHolder extends RecyclerView.ViewHolder {
            TextView rangeView;
            TextView carrierView;
            TextView regionView;
            ImageView iconView;

            private ResultViewHolder(View v) {
                super(v);
                CardView cardView = v.findViewById(R.id.cardlist_item_main_search);
                rangeView = v.findViewById(R.id.range);
                carrierView = v.findViewById(R.id.carrier);
                regionView = v.findViewById(R.id.region);
                iconView = v.findViewById(R.id.icon_main_search);
            }
        }
    }

    /**
     * The closed spinner shows only a flag, while drop-down rows show flag, name and dial code. It
     * starts empty and CountryLoadTask adds the entries.
     */
    public class CountryAdapter extends ArrayAdapter<CarrierUtils.CountryInfo> {

        private LayoutInflater inflater;

        CountryAdapter(Context context) {
            super(context, 0);
            inflater = LayoutInflater.from(context);
        }

        /**
         * A new row view stores its holder in the tag and a reused view reads it back, so the
         * lookups run once per row view.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            CountryViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.item_country_drop, parent, false);
                holder = new CountryViewHolder();
                holder.icon = view.findViewById(R.id.image);
                holder.nameView = view.findViewById(R.id.country_name);
                holder.codeView = view.findViewById(R.id.country_code);
                view.setTag(holder);
            } else {
                holder = (CountryViewHolder) view.getTag();
            }
            CarrierUtils.CountryInfo item = getItem(position);
            if (item != null) {
                holder.nameView.setText(item.getName());
                holder.codeView.setText(item.getDialCode());
                holder.icon.setImageResource(item.getFlagResId());
            }
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CarrierUtils.CountryInfo item = getItem(position);
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.item_country, null);
            }
            ImageView imageView = view.findViewById(R.id.image);
            imageView.setImageResource(item.getFlagResId());
            return view;
        }

        private class CountryViewHolder {
            public ImageView icon;
            public TextView nameView;
            public TextView codeView;
        }
    }

    /**
     * Reformats the field as the user types with PhoneNumberUtil's as-you-type formatter, then
     * passes the text to lookupNumber and the listener. isFormatting blocks re-entry while the
     * watcher edits the text itself, and skipChanges turns formatting off after an edit that adds
     * or removes a separator.
     */
    public class PhoneNumberWatcher implements TextWatcher {

        private boolean isFormatting = false;
        private boolean skipChanges;
        private NumberChangeListener listener;
        private AsYouTypeFormatter formatter;

        /**
         * The formatter takes the device locale's country as its default region.
         */
        public PhoneNumberWatcher(NumberChangeListener listener) {
            this(Locale.getDefault().getCountry());
            this.listener = listener;
        }

        public PhoneNumberWatcher(String countryCode) {
            // A null region throws IllegalArgumentException before any formatter exists.
            if (countryCode == null) throw new IllegalArgumentException();
            formatter = phoneUtil.getAsYouTypeFormatter(countryCode);
        }

        /**
         * Formats the input, looks the number up and notifies the listener.
         */
        @Override
        public synchronized void afterTextChanged(Editable s) {
            // While skipping, the text stays as typed and the listener is not told. The flag
            // clears only on a change that leaves the field empty, so once set, formatting stays
            // off until the field is emptied.
            if (skipChanges) {
                skipChanges = s.length() != 0;
                return;
            }
            // Edits this watcher makes below come back through here and stop at this check.
            if (isFormatting) return;

            // formatted is null only when the text has no non-separator character at all, which
            // sends control to the empty-field branch or straight to the listener.
            String formatted = formatInput(s, Selection.getSelectionEnd(s));
            if (formatted != null) {
                // lookupNumber sees the text as it stood before formatting.
                lookupNumber(s.toString());
                // Read before the replace because it is the cursor spot inside the formatted
                // string.
                int cursor = formatter.getRememberedPosition();
                isFormatting = true;
                s.replace(0, s.length(), formatted, 0, formatted.length());
                if (s.charAt(0) != '+') s.insert(0, "+"); // Reinsert "+" if necessary/scrubbed
                if (formatted.equals(s.toString())) { // Only move cursor if formatting did not change
                    Selection.setSelection(s, cursor);
                }
                isFormatting = false;
            } else if (s.length() == 0) {
                isFormatting = true;
                s.insert(0, "+");
                isFormatting = false;
            }
            // The listener gets the final text, after any formatting or "+" insert.
            if (listener != null) listener.onNumberChanged(s.toString());
        }

        /**
         * Checks the characters about to be removed or replaced; if any is a separator, such as
         * deleting a space the formatter added, formatting is switched off.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (isFormatting || skipChanges || count <= 0
                    || !containsSeparator(s, start, count)) {
                return;
            }
            suppressNextChange();
        }


        /**
         * Applies the same check to newly inserted characters, so typing or pasting a separator
         * also switches formatting off.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (isFormatting || skipChanges || count <= 0
                    || !containsSeparator(s, start, count)) {
                return;
            }
            suppressNextChange();
        }

        /**
         * Also empties the formatter's digit buffer along with setting the flag.
         */
        private void suppressNextChange() {
            skipChanges = true;
            formatter.clear();
        }

        /**
         * True when any character from start to start + count - 1 fails
         * PhoneNumberUtils.isNonSeparator.
         */
        private boolean containsSeparator(CharSequence s, int start, int count) {
            for (int i = start; i < start + count; i++) {
                if (!PhoneNumberUtils.isNonSeparator(s.charAt(i))) return true;
            }
            return false;
        }

        /**
         * Replays every non-separator into a cleared formatter and returns its last output, or
         * null when there is none. Input lags one character behind the loop, so the flag set at
         * the cursor index attaches to the last non-separator at or before it. For "+12" with the
         * cursor at 3, cursorPos is 2; '+' and '1' go in plainly and '2' goes in with
         * inputDigitAndRememberPosition.
         */
        private String formatInput(CharSequence s, int cursorPos) {
            cursorPos--;
            formatter.clear();
            int end = s.length();
            String formatted = null;
            char nextChar = '\0';
            boolean shouldAddToPosition = false;
            for (int i = 0; i < end; i++) {
                char c = s.charAt(i);
                if (PhoneNumberUtils.isNonSeparator(c)) {
                    if (nextChar != '\0') {
                        formatted = formatDigit(nextChar, shouldAddToPosition);
                        shouldAddToPosition = false;
                    }
                    nextChar = c;
                }
                if (i == cursorPos) shouldAddToPosition = true;
            }
            if (nextChar != '\0') formatted = formatDigit(nextChar, shouldAddToPosition);
            return formatted;
        }

        /**
         * The remembering variant lets afterTextChanged read back where the cursor belongs in the
         * formatted string.
         */
        private String formatDigit(char digit, boolean addToPosition) {
            return addToPosition ? formatter.inputDigitAndRememberPosition(digit) : formatter.inputDigit(digit);
        }
    }
}

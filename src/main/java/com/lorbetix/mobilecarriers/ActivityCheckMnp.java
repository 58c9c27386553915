/*
 * Checks phone numbers from the contacts or the call log against a remote lookup service in
 * batches, sorts each into migrated or unmigrated, stores the results through the app's content
 * provider, and lists the stored MNP rows. A menu choice asks for the matching read permission
 * through Dexter, and on grant runCheck starts CheckTask. CheckTask collects and de-duplicates
 * numbers, posts them 256 at a time through postRequest, resolves carrier names and writes rows
 * with saveMigrated or saveUnmigrated. When CheckTask ends or is cancelled, reloadList runs
 * LoadTask, which reads the MNP table into the shared contacts list, sorts it by carrier and hands
 * it to ContactAdapter. The static preferences field must be set in onCreate before any check
 * runs.
 */
package com.lorbetix.mobilecarriers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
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

import com.lorbetix.mobilecarriers.CarriersContract.PathUris;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbetix.mobilecarrierspro.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ActivityCheckMnp extends AppCompatActivity {
    private FirebaseAnalytics analytics;

    RecyclerView recyclerView;
    /**
     * Shared between LoadTask, which fills it on a background thread, and ContactAdapter, which
     * holds this same list reference rather than a copy.
     */
    private List<Object> contacts = new ArrayList<>();

    /**
     * Static and assigned in onCreate; runCheck and CheckTask read it, so both depend on onCreate
     * having run first.
     */
    private static SharedPreferences preferences;
    /**
     * One client reused by every batch request CheckTask sends.
     */
    private static OkHttpClient httpClient = new OkHttpClient();

    /**
     * The adapter is detached before LoadTask refills the list, because ContactAdapter reads the
     * very list being cleared and refilled; leaving it attached would let the RecyclerView bind
     * positions that no longer exist while the background thread is still adding rows.
     */
    private void reloadList() {
        contacts.clear();
        recyclerView.setAdapter(null);
        new LoadTask().execute();
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout picks it up.
        setTheme(CarrierUtils.getThemeResource(this));
        setContentView(R.layout.activity_check_numbers_new);

        analytics = FirebaseAnalytics.getInstance(this);

        new CarrierUtils.RemoteConfigTask(this).execute();

        Toolbar toolbar = findViewById(R.id.quickreturn_toolbar_check_mnp);
        // The popup menu switches to the light style only when the "theme" preference is false or
        // absent.
        boolean isDark = this.getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("theme", false);
		if (!isDark) toolbar.setPopupTheme(R.style.PopupMenuLight);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.BDPN));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        preferences = this.getSharedPreferences("PREFERENCE", MODE_PRIVATE);

        recyclerView = findViewById(R.id.quickreturn_list_check_mnp);
		recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.addItemDecoration(new com.lorbetix.mobilecarriers.ListDividerDecoration(this));

        // First fill of the list from the stored MNP rows.
        reloadList();
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_check_mnp, menu);
        // The first item of menu_check_mnp gets a white delete icon drawn at
        // CarrierUtils.TITLE_SIZE.
        MenuItem menuItem =  menu.getItem(0);
        IconicsDrawable icon = new IconicsDrawable(this);
        icon.icon(GoogleMaterial.Icon.gmd_delete);
        icon.color(Color.WHITE);
        icon.sizeDp(CarrierUtils.TITLE_SIZE);
        menuItem.setIcon(icon);
        return true;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
                // Up closes the screen through supportFinishAfterTransition.
                supportFinishAfterTransition();
				return true;
			case R.id.check_address_book:
				// Contacts check: on grant runCheck receives READ_CONTACTS, which makes CheckTask
				// read the contacts provider; on denial only a toast is shown.
				Dexter.withActivity(this)
				        .withPermission(Manifest.permission.READ_CONTACTS)
				        .withListener(new PermissionListener() {
					        @Override
                            public void onPermissionGranted(PermissionGrantedResponse response) {
                                runCheck(Manifest.permission.READ_CONTACTS);
					        }

					        @Override
                            public void onPermissionDenied(PermissionDeniedResponse response) {
						        Toast.makeText(getActivityContext(), getString(R.string.access_contacts_for_continue), Toast.LENGTH_SHORT).show();
					        }

					        @SuppressLint("InlinedApi")
					        @Override
                            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
								// Explains the need for access in a dialog that cannot be
								// dismissed by back or outside taps; OK resumes Dexter's request
								// so the system prompt appears again.
								MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivityContext());
								dialog.title(R.string.access_contacts);
								dialog.content(R.string.access_contacts_for_continue);
								dialog.positiveText(R.string.OK);
								dialog.cancelable(false);
								dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
									@Override
                                    public void onClick(MaterialDialog materialDialog, DialogAction which) {
										token.continuePermissionRequest();
									}
								});
								dialog.show();
					        }
				        }).check();
				return true;
			case R.id.check_call_log:
				// Same flow as the contacts case, but READ_CALL_LOG makes runCheck pass false, so
				// CheckTask reads the call log instead.
				Dexter.withActivity(this)
				        .withPermission(Manifest.permission.READ_CALL_LOG)
				        .withListener(new PermissionListener() {
					        @Override
                            public void onPermissionGranted(PermissionGrantedResponse response) {
                                runCheck(Manifest.permission.READ_CALL_LOG);
					        }

					        @Override
                            public void onPermissionDenied(PermissionDeniedResponse response) {
						        Toast.makeText(getActivityContext(), getString(R.string.access_phone_for_continue), Toast.LENGTH_SHORT).show();
					        }

					        @SuppressLint("InlinedApi")
					        @Override
                            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivityContext());
								dialog.title(R.string.access_phone);
								dialog.content(R.string.access_phone_for_continue);
								dialog.positiveText(R.string.OK);
								dialog.cancelable(false);
								dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
									@Override
                                    public void onClick(MaterialDialog materialDialog, DialogAction which) {
										token.continuePermissionRequest();
									}
								});
								dialog.show();
					        }
				        }).check();
				return true;
			case R.id.check_entered_number:
				// Opens ActivitySearch for a single typed number.
				startActivity(new Intent(getActivityContext(), ActivitySearch.class));
				return true;
			case R.id.action_delete_mnp:
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
                    public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Removes the MNP rows whose number column is not zero, then
								// reloads so the list shows the emptied table.
								getContentResolver().delete(PathUris.MNP_URI, "[number] != 0", null);
								reloadList();
								Toast.makeText(getActivityContext(), getString(R.string.completed), Toast.LENGTH_SHORT).show();
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								Toast.makeText(getActivityContext(), getString(R.string.canceled), Toast.LENGTH_SHORT).show();
								break;
						}
					}
				};
               new AlertDialog.Builder(getActivityContext())
				        .setMessage(getString(R.string.clear_bdpn))
				        .setPositiveButton(getString(R.string.yes), dialogClickListener)
				        .setNegativeButton(getString(R.string.cancel), dialogClickListener)
				        .show();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

    /**
     * Any permission other than READ_CONTACTS selects the call log as the source. The check runs
     * only when the preference keyed by R.string.ENABLED_MEDIA24 is true or absent; otherwise the
     * operation is reported as aborted.
     */
    public void runCheck(String permission) {
		if (preferences.getBoolean(getString(R.string.ENABLED_MEDIA24), true)) {
			new CheckTask(permission.equals(Manifest.permission.READ_CONTACTS)).execute();
		} else {
			Toast.makeText(this, getString(R.string.operation_aborted), Toast.LENGTH_SHORT).show();
		}
	}

	@SuppressLint("StaticFieldLeak")
    @SuppressWarnings("WeakerAccess")
    private class CheckTask extends AsyncTask<Void, Integer, Void> {
		private ProgressDialog progressDialog;
		private boolean failed = false;
		private boolean fromContacts;

        /**
         * Replaces any dialog already showing with a new non-cancelable horizontal progress
         * dialog. Its neutral button cancels the task with interruption, and the loops in
         * doInBackground observe that through isCancelled.
         */
        void showProgress(String title) {
            if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(getActivityContext());
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(title);
            progressDialog.setProgress(0);
            progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel(true);
                }
            });
            progressDialog.show();
        }

        private CheckTask(boolean fromContacts) {
            this.fromContacts = fromContacts;
        }

        @SuppressLint("SourceLockedOrientationActivity")
        @Override
        @SuppressWarnings("deprecation")
        protected void onPreExecute() {
            // Запрет переворота экрана
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Locks the current orientation for the task's duration so a rotation does not
                // recreate the activity while the task still refers to this instance;
                // onPostExecute and onCancelled release the lock.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }

            showProgress(fromContacts ? getString(R.string.checking_contacts) : getString(R.string.checking_call_log));
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Holds numbers without the plus sign, each at most once; its order decides which
            // entry of the server reply belongs to which number.
            List<String> phoneList = new ArrayList<>();

            if (fromContacts) {
                Cursor cursor = null;
                try {
                    String[] projection = new String[]{Phone.NUMBER};
                    cursor = getContentResolver().query(Phone.CONTENT_URI, projection, null, null, Phone.NUMBER);
                    while (cursor != null && cursor.moveToNext()) {
                        // Only 12-character normalized numbers starting with "+79" are kept,
                        // stored without the plus, so "+79161234567" becomes "79161234567". The
                        // contains check makes de-duplication a linear scan for each number.
                        String phone = CarrierUtils.normalizePhone(cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
                        if (phone.length() == 12) {
                            if ((phone.startsWith("+79")) && (!phoneList.contains(phone.substring(1)))) {
                                phoneList.add(phone.substring(1));
                            }
                        }
                    }
                } finally {
                    if (cursor != null) cursor.close();
                }
            } else {
                Cursor cursor = null;
                try {
                    String[] projection = new String[]{CallLog.Calls.NUMBER};
                    // Call log rows get the same filtering and de-duplication as contacts.
                    cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null, null, CallLog.Calls.NUMBER + " ASC");
                    while (cursor != null && cursor.moveToNext()) {
                        String phone = CarrierUtils.normalizePhone(cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)));
                        if (phone.length() == 12) {
                            if ((phone.startsWith("+79")) && (!phoneList.contains(phone.substring(1)))) {
                                phoneList.add(phone.substring(1));
                            }
                        }
                    }
                } finally {
                    if (cursor != null) cursor.close();
                }
            }

            // Nothing is sent when no number passes the filter, and failed stays false, so the
            // success toast is shown.
            if (phoneList.size() != 0) {
                int i = 0;
				int step = 256;
				int end = phoneList.size();
				// fragments is the count of batches of at most 256 numbers: for 300 numbers, 300 /
				// 256 + 1 = 2, the first batch holding 256 and the second the remaining 44.
				int fragments = (end / step) + 1;

				// The progress maximum counts numbers, not batches; processed goes up once per
				// reply entry.
				progressDialog.setMax(end);

                // Per-run cache from server carrier code to the carrier name found by a per-number
                // lookup, so a code that was resolved once is not looked up again.
                Map<String, Object> carriers = new HashMap<>();
				JsonObject mnpCarriers = null;
				// Stored mapping from code to carrier name, taken from its "response" object; an
				// empty or unparsable value leaves mnpCarriers null, and every code then falls
				// through to the cache and the lookup.
				String savedMapping = preferences.getString(getString(R.string.CARRIER_MAPPING), "");
				if (!TextUtils.isEmpty(savedMapping))
				try {
					mnpCarriers = new JsonParser().parse(savedMapping).getAsJsonObject().get("response").getAsJsonObject();
				} catch (Exception e) {
                    mnpCarriers = null;
                }

                // The device's ANDROID_ID setting, passed into each lookup URL.
                String androidID = Settings.Secure.getString(getContentResolver(), "android_id");

                int processed = 0;
                // Counts consecutive empty lookup titles; once it reaches 5 no more per-number
                // lookups are made in this run, because only a lookup can reset it.
                int failuresInRow = 0;
				for (int j = 0; j < fragments; j++) {
					if (isCancelled()) break;

					String phones = "";
					int bulkSize = 0;

					// Builds the quoted, comma-separated list for batch j, covering indexes j*256
					// up to j*256+255 and stopping early at the end of the list.
					for (i = 0; i < step; i++) {
						if (isCancelled()) break;
						if (i + (j * step) >= end) break;

						bulkSize++;
						if (i == 0)
							phones = "\"" + phoneList.get(i + (j * step)) + "\"";
						else
							phones += ",\"" + phoneList.get(i + (j * step)) + "\"";
					}

					// For two numbers the body is
					// {"size":2,"numbers":["79161234567","79031234567"]}; it is then
					// Base64-encoded and passed both to buildLookupUrl and as the posted form
					// field.
					String body = "{\"size\":" + String.valueOf(bulkSize) + ",\"numbers\":[" + phones + "]}";

					String encodedBody = Base64.encodeToString(body.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);

                    // Credentials are read again for every batch. From API 23 the second secret
                    // comes from the encrypted preferences, or is empty when those cannot be
                    // opened; older versions read it from the plain preferences.
                    String SLA = preferences.getString(getString(R.string.SLA), "");
                    String UID = preferences.getString(getString(R.string.UID), "");
                    String SECRET2;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        SharedPreferences encryptedPreferences = CarrierUtils.getEncryptedPrefs(getActivityContext());
                        SECRET2 = encryptedPreferences != null
                                ? encryptedPreferences.getString(getString(R.string.SECRET2), "") : "";
                    } else SECRET2 = preferences.getString(getString(R.string.SECRET2), "");

					String url = CarrierUtils.buildLookupUrl(encodedBody, SLA, UID, SECRET2, androidID);

					// An empty URL from buildLookupUrl ends the whole run as failed without
					// sending anything.
					if (TextUtils.isEmpty(url)) {
						failed = true;
						break;
					}

					String response = postRequest(url, encodedBody, httpClient);

					// A transport error, a non-200 HTTP code or an empty body arrives as
					// CarrierUtils.FAILED_STATUS and ends the run as failed; rows saved from
					// earlier batches stay.
					if (!response.equals(CarrierUtils.FAILED_STATUS)) {
						JsonArray array;
						try {
							JsonObject object = new JsonParser().parse(response).getAsJsonObject();
							// The code is compared as the JSON text of response.code, so a numeric
							// 200 matches; a missing field or a wrong shape throws and is caught
							// below as a failure.
							if (!object.get("response").getAsJsonObject().get("code").toString().equals("200")) {
								failed = true;
								break;
							}

							// The reply's response.data.mnp.bulk array holds one carrier code per
							// number sent, in the same order.
							array = object.get("response").getAsJsonObject().get("data").getAsJsonObject().get("mnp").getAsJsonObject().get("bulk").getAsJsonArray();
                        } catch (Exception e) {
							failed = true;
							break;
						}
						// Reply entry i is paired with phoneList entry j*256+i, so this relies on
						// the server keeping the order and count of the numbers sent.
						for (i = 0; i < array.size(); i++) {
							if (isCancelled()) break;

							String carrierCode = array.get(i).toString().replace("\"", "");
							String number = phoneList.get((j * step) + i);
							// These two results only decide which existing rows saveMigrated and
							// saveUnmigrated remove, update or insert.
							String localMnpCarrier = CarrierUtils.getCarrierByNumber(number);
							String localMnpRegion = CarrierUtils.findNumber(number);
							// A code of "0" marks the number as not migrated.
							if (carrierCode.equals("0")) {
								saveUnmigrated(localMnpCarrier, localMnpRegion, number);
							} else {
								Cursor cursor = null;
								String localCarrier = "";
								String localRegion = "";
								try {
									String[] projection = new String[]{"carrier", "region"};
									// Finds the local range row whose first and last bounds
									// enclose the number; when no row matches, localCarrier and
									// localRegion stay empty.
									cursor = getContentResolver().query(
                                            PathUris.NUMBERS_9_URI,
                                            projection,
											"[first] <= (?) and [last] >= (?)",
											new String[]{number, number},
											null);
									if (cursor != null && cursor.moveToNext()) {
										localCarrier = cursor.getString(cursor.getColumnIndex("carrier"));
										localRegion = cursor.getString(cursor.getColumnIndex("region"));
									}
								} finally {
									if (cursor != null) cursor.close();
								}

								String contactName = getString(R.string.neizvestno);
								// The contact name falls back to the "neizvestno" string whenever
								// getContactName returns NO_CONTACT_INFORMATION.
								String name = CarrierUtils.getContactName("+" + number, getActivityContext());
								if (!name.equals("NO_CONTACT_INFORMATION"))
									contactName = name;

								String carrierMnp = "";
								if (mnpCarriers != null && mnpCarriers.get(carrierCode) != null) {
									// A JSON string value keeps its quotes in toString, so they
									// are stripped to get the bare name.
									carrierMnp = mnpCarriers.get(carrierCode).toString().replace("\"", "");
								}

								if (TextUtils.isEmpty(carrierMnp)) {
									// Кода нет в сохранённом соответствии кодов и операторов,
									// ищем среди уже найденных операторов
									if (carriers.get(carrierCode) != null) {
                                        // Нашли в локальном массиве оператора
										carrierMnp = carriers.get(carrierCode).toString();
									} else { // Оператор не найден
										if (failuresInRow < 5) { // Не больше 5-ти неудачных запросов подряд
											// Ищем оператора через Медиа 24
											Map<String, Object> requestParams = new HashMap<>();
											requestParams.put("NUMBER", "+" + number);
											requestParams.put("CONTEXT", getActivityContext());
											// The lookup runs on a Media24Thread that is started
											// and joined at once, so this background thread waits
											// for its result; an interrupt while waiting is
											// ignored and the result is read as it stands.
											Media24Thread task = new Media24Thread(requestParams);
											task.start();
											try {
												task.join();
											} catch (InterruptedException ignored) {
                                            }
											CarrierUtils.ContactState state = task.getResult();
											// countFailures resets the streak to 0 on a non-empty
											// title and adds 1 on an empty one.
											failuresInRow = countFailures(state.getTitle(), failuresInRow);

											// Only a title that is neither empty nor the "unknown"
											// string is cached and used; otherwise carrierMnp
											// stays empty and this number is not saved in this
											// pass.
											if ((!state.getTitle().equals(getString(R.string.unknown))) && (!TextUtils.isEmpty(state.getTitle()))) {
                                                // Добавляем оператора и его код в массив
                                                // чтобы каждый раз не дергать Медиа 24
												// по номерам принадлежащим одному оператору

												carriers.put(carrierCode, state.getTitle());
												carrierMnp = state.getTitle();

												// Each newly resolved code is logged to Firebase
												// Analytics as a select-content event carrying the
												// code, the number and the title.
												Bundle bundle = new Bundle();
												bundle.putString(FirebaseAnalytics.Param.ITEM_ID, carrierCode);
												bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, number);
												bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, state.getTitle());
												analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
											}
										}
									}
								}
								if (!TextUtils.isEmpty(carrierMnp)) {
									// localCarrier stays "" when no range row matched.
									// "".contains(x) is false for any non-empty x, so such numbers
									// always go to saveMigrated.
									if (localCarrier.toLowerCase(Locale.getDefault()).contains(carrierMnp.toLowerCase(Locale.getDefault()))) {
										// Если оператор определился как совпадающий с оператором, указанным в локальной базе
										saveUnmigrated(localMnpCarrier, localMnpRegion, number);
									} else { // Если оператор получен не совпадающий с оператором из локальной базы
										saveMigrated(localMnpCarrier, localMnpRegion, number, contactName, carrierMnp, localRegion);
									}
								}
							}
							// Progress moves once per reply entry, whether or not the number was
							// saved.
							progressDialog.setProgress(++processed);
						}
					} else {
						failed = true;
						break;
					}
				}
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			// AsyncTask calls this instead of onPostExecute after cancel; it releases the
			// orientation and reloads, so rows saved before the cancel appear in the list.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			Toast.makeText(getActivityContext(), getString(R.string.operation_aborted), Toast.LENGTH_SHORT).show();
			reloadList();
		}

		@Override
		protected void onPostExecute(Void result) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			// The dismiss is wrapped in try so an error there does not stop the toast and the
			// reload.
			if (progressDialog != null && progressDialog.isShowing()) {
                try {
					progressDialog.dismiss();
                } catch (Exception ignored) {
                }
            }
			// The toast depends only on failed, so a run that stops partway shows the failure text
			// even though earlier batches were stored.
			if (!failed) {
				Toast.makeText(getActivityContext(), fromContacts ? getString(R.string.checking_contacts_completed) : getString(R.string.checking_call_log_completed), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivityContext(), getString(R.string.operation_can_not_be_completed), Toast.LENGTH_SHORT).show();
			}
			reloadList();
		}

        /**
         * Records a number as not migrated. When the first argument is non-empty, any MNP row for
         * the number is removed. The unmigrated row is then updated with a fresh date when the
         * second argument is non-empty; otherwise a new row is inserted.
         */
        private void saveUnmigrated(String localMnpCarrier, String localMnpRegion, String number) {
            if (!TextUtils.isEmpty(localMnpCarrier)) {
                getContentResolver().delete(
                        PathUris.MNP_URI,
                        "[number] = (?)",
                        new String[]{number});
            }

            ContentValues values = new ContentValues();
            values.put("number", number);
            // Timestamp formatted with CarrierUtils.DATE_TIME_FORMAT.
            values.put("date", CarrierUtils.DATE_TIME_FORMAT.format(new Date()));

            if (!TextUtils.isEmpty(localMnpRegion)) {
                getContentResolver().update(
                        PathUris.UNMIGRATED_NUMBERS_URI,
                        values,
                        "[number] = (?)",
                        new String[]{number});
            } else {
                getContentResolver().insert(PathUris.UNMIGRATED_NUMBERS_URI, values);
            }
        }

        /**
         * Mirror of saveUnmigrated. It drops the unmigrated row when the second argument (findNumber's
         * result from the caller) is non-empty, then updates the MNP row when the first is
         * non-empty, and inserts otherwise. The row's region is the one from the range lookup.
         */
        private void saveMigrated(String localMnpCarrier, String localMnpRegion, String number, String contactName, String carrierMnp, String localRegion) {
            if (!TextUtils.isEmpty(localMnpRegion)) {
                getContentResolver().delete(
                        PathUris.UNMIGRATED_NUMBERS_URI,
                        "[number] = (?)",
                        new String[]{number});
            }
            // Both branches write the same four values; only update versus insert differs.
            if (!TextUtils.isEmpty(localMnpCarrier)) {
                ContentValues values = new ContentValues();
                values.put("name", contactName);
                values.put("number", number);
                values.put("carrier", carrierMnp);
                values.put("region", localRegion);

                getContentResolver().update(
                        PathUris.MNP_URI,
                        values,
                        "[number] = (?)",
                        new String[]{number});
            } else {
                ContentValues values = new ContentValues();
                values.put("name", contactName);
                values.put("number", number);
                values.put("carrier", carrierMnp);
                values.put("region", localRegion);

                getContentResolver().insert(PathUris.MNP_URI, values);
            }
        }

        /**
         * Returns failures + 1 for an empty or null title and 0 otherwise: a streak of 2 with an
         * empty title becomes 3, and any non-empty title gives 0.
         */
        private Integer countFailures(String title, int failures) {
            if (TextUtils.isEmpty(title)) {
                return ++failures;
            } else return 0;
        }
	}

    /**
     * Posts param as the form field "body" to url and returns the response text for HTTP 200 with
     * a body; any other code, a null body or an IOException yields CarrierUtils.FAILED_STATUS. A
     * null client is replaced by a new one.
     */
    private String postRequest(String url, String param, OkHttpClient client) {
        String result = CarrierUtils.FAILED_STATUS;
        try {
            OkHttpClient c = client;
            if (c == null) {
                c = new OkHttpClient();
            }

            FormBody body = new FormBody.Builder()
                    .add("body", param)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Content-type", "application/x-www-form-urlencoded")
                    .method("POST", body)
                    .build();
            Response response = c.newCall(request).execute();
            if (response.code() == 200) {
                ResponseBody entity = response.body();
                // string() reads the whole body and closes it; non-200 responses are closed
                // explicitly below.
                if (entity != null)
                    result = entity.string();
            } else {
                response.close();
            }
        } catch (IOException ignored) {
        }
        return result;
    }

	@SuppressLint("StaticFieldLeak")
    @SuppressWarnings("WeakerAccess")
    private class LoadTask extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            showLoading(getString(R.string.wait), getString(R.string.data_loading));
        }

        void showLoading(String title, String message) {
            // The dialog is shown only while CarrierUtils.isActivityGone reports that the activity
            // is still present.
            if (!CarrierUtils.isActivityGone(getActivityContext())) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = new ProgressDialog(getActivityContext());
                progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setTitle(title);
                progressDialog.setMessage(message);
                progressDialog.setProgress(0);
                progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancel(true);
                    }
                });
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            Cursor cursor = null;
            try {
                String[] projection = new String[]{
                        "number",
                        "carrier",
                        "region",
                        "name"
                };
                cursor = getContentResolver().query(
                        PathUris.MNP_URI,
                        projection,
                        null,
                        null,
                        null);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String number = cursor.getString(cursor.getColumnIndex("number"));
                        String carrier = cursor.getString(cursor.getColumnIndex("carrier"));
                        String region = cursor.getString(cursor.getColumnIndex("region"));
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        ContactItem item = new ContactItem(name, number, carrier, region);
                        contacts.add(item);
                    }
                }

                // Rows are ordered by carrier name, ignoring case; each element is a ContactItem
                // because this task adds only those.
                Collections.sort(contacts, new Comparator<Object>() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        ContactItem i1 = (ContactItem) o1;
                        ContactItem i2 = (ContactItem) o2;
                        return i1.carrier.compareToIgnoreCase(i2.carrier);
                    }
                });
            } finally {
                if (cursor != null) cursor.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The adapter wraps the same contacts list, so it sees later changes made to contacts.
            ContactAdapter adapter = new ContactAdapter(contacts);
            recyclerView.setAdapter(adapter);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }
    }

    @SuppressWarnings("WeakerAccess")
    class ContactItem {
		private final String name;
		private final String number;
		private final String region;
		private final String carrier;

        ContactItem(String name, String number, String carrier, String region) {
			this.name = name;
			this.number = number;
			this.carrier = carrier;
			this.region = region;
		}

        public String getName() {
			return name;
		}

        public String getNumber() {
			return number;
		}

        public String getRegion() {
			return region;
		}

        public String getCarrier() {
			return carrier;
		}
	}

	@SuppressWarnings("WeakerAccess")
	public class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final List<Object> items;

		ContactAdapter(List<Object> items) {
			this.items = items;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			switch (viewType) {
				case 0:
					View itemLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerlist_item_mnp, parent, false);
					return new ContactViewHolder(itemLayout);
                default:
                    View adLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_express_ad_container, parent, false);
                    return new AdViewHolder(adLayout);
            }
		}

		@Override
		public int getItemViewType(int position) {
			// Every position reports type 0, so each row is bound as a ContactItem.
			return 0;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

        @SuppressLint("CheckResult")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            int viewType = getItemViewType(position);
            switch (viewType) {
				case 0:
					final ContactViewHolder contactViewHolder = (ContactViewHolder) holder;
					final ContactItem item = (ContactItem) items.get(position);

					contactViewHolder.nameView.setText(item.getName());
					contactViewHolder.phoneView.setText(item.getNumber());
					contactViewHolder.carrierView.setText(item.getCarrier());
					contactViewHolder.regionView.setText(item.getRegion());

					int carrierIcon = CarrierUtils.getCarrierIconResource(item.getCarrier());
					// getCarrierIconResource returning R.drawable.empty is replaced with
					// empty_icon so the row still shows a placeholder image.
					if (carrierIcon == R.drawable.empty) {
						contactViewHolder.iconView.setImageResource(R.drawable.empty_icon);
					} else {
						contactViewHolder.iconView.setImageResource(carrierIcon);
					}

                    IconicsDrawable callIcon = new IconicsDrawable(getActivityContext());
                    callIcon.icon(GoogleMaterial.Icon.gmd_call);
                    callIcon.color(ContextCompat.getColor(getActivityContext(), android.R.color.darker_gray));
                    callIcon.sizeDp(CarrierUtils.BODY_SIZE);
					contactViewHolder.callButton.setImageDrawable(callIcon);
					contactViewHolder.callButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Calling needs READ_PHONE_STATE, PROCESS_OUTGOING_CALLS and
							// CALL_PHONE all granted; the rationale step is skipped by continuing
							// the request directly.
							Dexter.withActivity(ActivityCheckMnp.this)
									.withPermissions(
											Manifest.permission.READ_PHONE_STATE,
											Manifest.permission.PROCESS_OUTGOING_CALLS,
											Manifest.permission.CALL_PHONE)
									.withListener(new MultiplePermissionsListener() {
										@SuppressLint("MissingPermission")
										@Override
										public void onPermissionsChecked(MultiplePermissionsReport report) {
											if (report.areAllPermissionsGranted()) {
												Intent callIntent = new Intent(Intent.ACTION_CALL);
												// Stored numbers lack the plus sign, so it is added
												// back for the tel: URI.
												callIntent.setData(Uri.parse("tel:+" + item.getNumber()));
												startActivity(callIntent);
											} else {
												Toast.makeText(getActivityContext(), getString(R.string.no_access), Toast.LENGTH_SHORT).show();
											}
										}

										@Override
										public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
											token.continuePermissionRequest();
										}
									}).check();
						}
					});
					break;
                default:
                    AdViewHolder adViewHolder = (AdViewHolder) holder;
                    ViewGroup nativeExpressLayout = (ViewGroup) adViewHolder.itemView;
                    // A recycled container may still hold an earlier ad view, so it is emptied
                    // before the new one is added.
                    if (nativeExpressLayout.getChildCount() > 0) {
                        nativeExpressLayout.removeAllViews();
                    }
                    View adView = ViewHelper.toView(items.get(position));
                    nativeExpressLayout.addView(adView);
                    break;
            }
        }

        class ContactViewHolder extends RecyclerView.ViewHolder {
			TextView nameView;
			TextView phoneView;
			TextView carrierView;
			TextView regionView;
            ImageView iconView;
            ImageButton callButton;

            ContactViewHolder(View view) {
				super(view);
				CardView cardView = view.findViewById(R.id.cardlist_item_mnp);
                nameView = view.findViewById(R.id.fio_new);
                phoneView = view.findViewById(R.id.telephone_number_new);
                carrierView = view.findViewById(R.id.carrier_localDB_new);
                regionView = view.findViewById(R.id.region_localDB_new);
                iconView = view.findViewById(R.id.icon_local_db_new);
                callButton = view.findViewById(R.id.callButton);
			}
		}

        private class AdViewHolder extends RecyclerView.ViewHolder {
            AdViewHolder(View view) {
                super(view);
            }
        }
    }

    /**
     * Lets anonymous listeners and inner tasks reach the activity, where this would refer to the
     * inner object.
     */
    private Context getActivityContext() {
        return this;
    }
}

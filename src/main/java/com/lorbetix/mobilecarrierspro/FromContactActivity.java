/*
 * Shows the carrier and region for each phone number of a contact. onCreate reads numbers and a
 * name from the intent extras, normalizes each number with Functions.ret, and looks it up on a
 * ThreadGetDataByNumber. Each thread is joined at once, so the lookups run one after another on
 * the UI thread. The results fill a SimpleAdapter that maps phone, carrier and region keys onto
 * list_layout views. onClickContacts opens the system contact picker, and onActivityResult reads
 * the chosen contact's numbers and rebuilds the same list. A long press on a row offers to call
 * that number.
 */
package com.lorbetix.mobilecarrierspro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lorbetix.mobilecarriers.ThreadGetDataByNumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FromContactActivity extends Activity {
	/**
	 * Keys of each row map; the from and to arrays bind them, in order, to the range, carrier and
	 * region views.
	 */
	final String ATTRIBUTE_NAME_PHONE = "phone";
	final String ATTRIBUTE_NAME_CARRIER = "carrier";
	final String ATTRIBUTE_NAME_REGION = "region";
	/**
	 * Request code that onActivityResult matches to recognise the contact picker's answer.
	 */
	private static final int PICK_CONTACT_FROM_CONTACTS = 3;
	SharedPreferences prefs;
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_from_contact);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  	prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // An unset preference reads as an empty string; only the value "Smart" changes the background.
    String theme = prefs.getString("pref_theme","");
    if (theme.equals("Smart")){
      LinearLayout layout = findViewById(R.id.LinearLayout_FromContact);
      layout.setBackgroundResource(R.drawable.smart_bg);
    }
    Bundle bundle = getIntent().getExtras();
		// The extras must hold CONTACT_LIST_ARRAY; missing extras or a missing array end in a
		// NullPointerException.
		final String[] numbers = bundle.getStringArray("CONTACT_LIST_ARRAY");
		String name = bundle.getString("NAME");
		setTitle(name);
		ListView listview = findViewById(R.id.listView_from_contact);
		String right_number;
		Map<String, Object> m;
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>(
				numbers.length);
		for (int i = 0; i < numbers.length; i++) {
			// For example, "8 (900) 123-45-67" becomes "79001234567", and the lookup then receives
			// "+79001234567".
			right_number = Functions.ret(numbers[i]);
			m = new HashMap<String, Object>();
			// The row shows the number exactly as given, not the normalized form.
			m.put(ATTRIBUTE_NAME_PHONE, numbers[i]);
			final Map<String, Object> input = new HashMap<String, Object>();
			input.put("NUMBER", "+" + right_number);
			input.put("CONTEXT", getBaseContext());
			ThreadGetDataByNumber getInfoThread = new ThreadGetDataByNumber(input);
			// start() followed at once by join() means each lookup finishes before the next
			// begins, and onCreate waits for all of them.
			getInfoThread.start();
			try {
				getInfoThread.join();
			} catch (InterruptedException e) {				
			}
			// The InterruptedException is ignored above, so getData is read even if the join was
			// interrupted.
			Map<String, Object> response = getInfoThread.getData();
			String result = response.get("NumberInfo").toString();
			// The no_data string is the lookup's answer for an unknown number; it gives a "..."
			// carrier and no_data as the region.
			if (result.equals(getResources().getString(R.string.no_data))) {
				m.put(ATTRIBUTE_NAME_CARRIER, "...");
				m.put(ATTRIBUTE_NAME_REGION,
						getResources().getString(R.string.no_data));
			} else {
				// The expected form is carrier CRLF region; any other number of parts leaves only
				// the phone in this map.
				String[] splitter = result.split("\r\n");
				if (splitter.length == 2) {
					m.put(ATTRIBUTE_NAME_CARRIER, splitter[0]);
					m.put(ATTRIBUTE_NAME_REGION, splitter[1]);
				}
			}
			data.add(m);
		}		
		String[] from = { ATTRIBUTE_NAME_PHONE, ATTRIBUTE_NAME_CARRIER,
				ATTRIBUTE_NAME_REGION };
		int[] to = { R.id.range, R.id.carrier, R.id.region };
		SimpleAdapter adapter = new SimpleAdapter(this, data,R.layout.list_layout, from, to);
		listview.setAdapter(adapter);
		listview.setDivider(new ColorDrawable(Color.DKGRAY));
		listview.setDividerHeight(1);
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Take the phone value from the row map
				final String cnum = ((Map<String, Object>) parent.getItemAtPosition(position)).get(ATTRIBUTE_NAME_PHONE).toString();
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// ACTION_CALL dials straight away and needs the CALL_PHONE permission.
							Intent callIntent = new Intent(Intent.ACTION_CALL);
							callIntent.setData(Uri.parse("tel:" + cnum));
							startActivity(callIntent);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							break;
						}
					}
				};	
				AlertDialog.Builder builder = new AlertDialog.Builder(FromContactActivity.this);
				builder.setMessage(
						"Позвонить на номер\r\n" + cnum + " ?")
						.setPositiveButton("Да", dialogClickListener)
						.setNegativeButton("Нет", dialogClickListener)
						.show();
				// Returning true consumes the long press, so no ordinary item click follows it.
				return true;
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super is called first, but its result is ignored; only BACK reports true, and every
		// other key reports false.
		super.onKeyDown(keyCode, event);
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			handled = true;
			break;	
		}
		return handled;
	}
	
	public void onClickContacts(View view) {
		// The picker returns the chosen contact's URI, which onActivityResult queries.
		Intent pickContactIntent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(pickContactIntent,PICK_CONTACT_FROM_CONTACTS);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		final ArrayList<String> CONTACT_LIST;
		String current_number;
		String name = "";
		String[] numbers;
		int i;
		String id = "";
		int hasPhoneNumber = 0;
		switch (requestCode) {
		case PICK_CONTACT_FROM_CONTACTS:
			// A cancelled pick, or any other request code, leaves the current list unchanged.
			if (resultCode == RESULT_OK) {
				CONTACT_LIST = new ArrayList<String>();
				Uri contactData = data.getData();
				Cursor mycur = null;
				Cursor pCur = null;
				try {
					mycur = this.getContentResolver().query(contactData, null,
							null, null, null);
					if (mycur.moveToFirst()) {
						id = mycur.getString(mycur
								.getColumnIndex(ContactsContract.Contacts._ID));
						name = mycur
								.getString(mycur
										.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						// HAS_PHONE_NUMBER is "0" or "1". If the cursor is empty, hasPhoneNumber stays
						// 0 and the contact counts as having no numbers.
						hasPhoneNumber = Integer
								.parseInt(mycur
										.getString(mycur
												.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
					}
					// Closed here already; the finally block closes it again only if it is still
					// open, for the case where an exception is thrown earlier.
					mycur.close();
					if (hasPhoneNumber > 0) {
						// Fetches every phone row whose CONTACT_ID equals the picked contact's
						// _ID.
						pCur = getContentResolver().query(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID
										+ " = ?", new String[] { id }, null);
						while (pCur.moveToNext()) {
							current_number = pCur
									.getString(pCur
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));							
							// Numbers are collected as stored in the contact, including any spaces
							// or punctuation.
							CONTACT_LIST.add(current_number);
						}
						pCur.close();
					} else {
						CONTACT_LIST.clear();
					}
				} finally {
					if ((mycur != null) && (!mycur.isClosed())) {
						mycur.close();
					}
					if ((pCur != null) && (!pCur.isClosed())) {
						pCur.close();
					}
				}
				if (CONTACT_LIST.isEmpty()) {
					String message = "В данных контакта\r\n" + name
							+ "\r\nнет телефонных номеров";
					// Functions.ShowMessage also adds a carrier icon if the message text happens
					// to contain a known carrier name.
					Functions.ShowMessage(message, this, getApplicationContext());					
				} else {
					// Copied into an array so the loop below can match the one in onCreate.
					numbers = new String[CONTACT_LIST.size()];
					for (i = 0; i < CONTACT_LIST.size(); i++) {
						numbers[i] = CONTACT_LIST.get(i);						
					}
					String right_number;
					Map<String, Object> m;
					setTitle(name);
					ListView listview = findViewById(R.id.listView_from_contact);
					ArrayList<Map<String, Object>> rowData = new ArrayList<Map<String, Object>>(
							numbers.length);
					// Same lookup and row building as in onCreate, with the same blocking start
					// and join for each number.
					for (i = 0; i < numbers.length; i++) {
						right_number = Functions.ret(numbers[i]);
						m = new HashMap<String, Object>();
						m.put(ATTRIBUTE_NAME_PHONE, numbers[i]);
						final Map<String, Object> input = new HashMap<String, Object>();
						input.put("NUMBER", "+" + right_number);
						input.put("CONTEXT", getBaseContext());
						ThreadGetDataByNumber getInfoThread = new ThreadGetDataByNumber(
								input);
						getInfoThread.start();
						try {
							getInfoThread.join();
						} catch (InterruptedException e) {							
						}
						Map<String, Object> response = getInfoThread.getData();
						String result = response.get("NumberInfo").toString();
						if (result.equals(getResources().getString(
								R.string.no_data))) {
							m.put(ATTRIBUTE_NAME_CARRIER, "...");
							m.put(ATTRIBUTE_NAME_REGION, getResources()
									.getString(R.string.no_data));
						} else {
							String[] splitter = result.split("\r\n");
							if (splitter.length == 2) {
								m.put(ATTRIBUTE_NAME_CARRIER, splitter[0]);
								m.put(ATTRIBUTE_NAME_REGION, splitter[1]);
							}
						}
						rowData.add(m);
					}
					String[] from = { ATTRIBUTE_NAME_PHONE,
							ATTRIBUTE_NAME_CARRIER, ATTRIBUTE_NAME_REGION };
					int[] to = { R.id.range, R.id.carrier, R.id.region };
					SimpleAdapter adapter = new SimpleAdapter(this, rowData,
							R.layout.list_layout, from, to);
					// Only the adapter is replaced; the long-click listener set in onCreate stays
					// on this ListView.
					listview.setAdapter(adapter);
					listview.setDivider(new ColorDrawable(Color.DKGRAY));
					listview.setDividerHeight(1);
				}
			}
			break;
		}
	}	
}

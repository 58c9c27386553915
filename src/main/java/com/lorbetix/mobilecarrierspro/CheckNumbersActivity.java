/*
 * Scans either the call log or the address book for 11-digit numbers beginning with "79" and looks
 * each one up through background lookup threads. Numbers whose carrier from the MNP lookup is not
 * named in the common lookup's first line are written to the CONTENT_URI_MNP table. Each start
 * button builds a non-cancelable ProgressDialog and then starts a worker Thread subclass. The
 * worker reports progress, toasts and the last-check timestamp back through three Handlers. The
 * fields progressValue, progressBar and show_final_message are shared between the button listeners
 * and whichever worker is running. Finished scans store their timestamp in CONTENT_URI_CHECK,
 * keyed by description, and checkUpdate reads it back on create and resume.
 */
package com.lorbetix.mobilecarrierspro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperToast;
import com.lorbetix.mobilecarriers.Media24Thread;
import com.lorbetix.mobilecarriers.ThreadGetDataByNumber;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CheckNumbersActivity extends Activity {
	/**
	 * Replaced by a new dialog on each start button press; the running worker sets its maximum and
	 * dismisses it when the scan ends.
	 */
	ProgressDialog progressBar;
	/**
	 * Absolute progress sent to handler_progress; it is reset to 0 on start and on cancel, and
	 * each worker increments it once per processed item.
	 */
	private int progressValue = 0;
	final int emptyAnswerLimit = 5; // используется для проверки подключения по сети к базе оператора
	ThreadCheckAddressBook mThreadAB;
	ThreadCheckCallLog mThreadCL;
	/**
	 * Set true at the start of every run and cleared by Cancel or by the empty-answer limit; while
	 * false, the worker skips the completion toast and the timestamp write.
	 */
	boolean show_final_message = true;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_numbers);

		// With the orientation locked, rotating the device does not recreate the activity, so the
		// dialog and worker references held in fields stay with this instance.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// With the empty default, any theme other than "Smart", including an unset preference,
		// keeps the layout's own background.
		String theme = prefs.getString("pref_theme", "");
		if (theme.equals("Smart")) {
			LinearLayout layout = this.findViewById(R.id.LinearLayout_checkNumber);
			layout.setBackgroundResource(R.drawable.smart_bg);
		}
		// onResume calls this again, so the labels refresh after returning from LocalDBView.
		checkUpdate();
		addListenerOnCheckCallLogButton();
		addListenerOnCheckAddressBookButton();
		addListenerViewLocalDB();

	}

	@Override
	protected void onResume() {
		super.onResume();
		checkUpdate();
	}

	public void checkUpdate() {
		// Each row becomes a single-entry map from description to date, so the loop below can find
		// a source's date by its resource string.
		ArrayList<Map<String, Object>> _list = new ArrayList<>();
		Cursor cur = null;
		try {
			final String[] projection = { "date", "description" };
			cur = getContentResolver().query(CarriersDescriptor.def.CONTENT_URI_CHECK, projection, null, null, null);
			while (cur.moveToNext()) {
				Map<String, Object> m = new HashMap<>();
				m.put(cur.getString(1), cur.getString(0));
				_list.add(m);
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		// These default texts remain only if no row's description equals the call_log or
		// address_book string.
		TextView tv1 = this.findViewById(R.id.textview_date1);
		tv1.setText("Проверка номеров из Журнала вызовов не выполнялась");
		TextView tv2 = this.findViewById(R.id.textview_date2);
		tv2.setText("Проверка номеров из Адресной книги не выполнялась");

		// If several rows share a description, the last one in cursor order decides the label.
		for (int i = 0; i < _list.size(); i++) {
			if (_list.get(i).get(getResources().getString(R.string.call_log)) != null){
				tv1.setText("Последняя проверка Журнала вызовов:\r\n"
						+ _list.get(i).get(getResources().getString(R.string.call_log)).toString());
				}
			if (_list.get(i).get(getResources().getString(R.string.address_book)) != null){
				tv2.setText("Последняя проверка Адресной книги:\r\n"
						+ _list.get(i).get(getResources().getString(R.string.address_book)).toString());
			}

		}

	}

	/**
	 * Upserts the current time for description where in CONTENT_URI_CHECK, then posts it to
	 * handler_update_textview. labelIndex chooses the label: 0 for the call log, 1 for the address
	 * book. Workers call this, so the TextView change goes through the handler and not directly.
	 */
	public void update_textview(String where, int labelIndex) {
		DateFormat dateFormat;
		// The same formatted text is both stored and shown, so checkUpdate later displays it
		// unchanged.
		dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
		Calendar cal = Calendar.getInstance();
		String dateAndTime = dateFormat.format(cal.getTime());

		Cursor cur = null;
		try {
			final String[] projection = { "date", "description" };
			cur = getBaseContext().getContentResolver().query(CarriersDescriptor.def.CONTENT_URI_CHECK, projection,
					"[description]=(?)", new String[] { where }, null);
			// A matching row means this source was checked before, so only its date is replaced;
			// otherwise a new row with both columns is inserted.
			if (cur.moveToNext()) {
				ContentValues values = new ContentValues();
				values.put("date", dateAndTime);

				getBaseContext().getContentResolver().update(CarriersDescriptor.def.CONTENT_URI_CHECK, values,
						"[description] = (?)", new String[] { where });
				cur.close();
			}
			else{
				ContentValues values = new ContentValues();
				values.put("date", dateAndTime);
				values.put("description", where);
				getBaseContext().getContentResolver().insert(CarriersDescriptor.def.CONTENT_URI_CHECK, values);				
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		Message _message = Message.obtain();
		_message.obj = dateAndTime;
		_message.arg1 = labelIndex;
		_message.setTarget(handler_update_textview);
		_message.sendToTarget();

	}
	
	/**
	 * Built during activity construction on the main thread, so the callback runs on the main
	 * looper. arg1 carries the absolute progress, not an increment.
	 */
	Handler handler_progress = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message msg) {
			runOnUiThread(new Runnable() {

				public void run() {
					progressBar.setProgress(msg.arg1);
				}

			});

			// Returning false lets the Handler's own handleMessage run afterwards, which is the
			// default no-op here.
			return false;
		}

	});
	/**
	 * arg1 holds a string resource id, end_thread or no_connection, and is shown as a short toast.
	 */
	Handler handler_finish = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message msg) {
			runOnUiThread(new Runnable() {

				public void run() {
					SuperToast
							.create(getBaseContext(), getResources().getString(msg.arg1), SuperToast.Duration.SHORT)
							.show();
				}

			});
			return false;
		}

	});

	/**
	 * arg1 selects the label (0 for the call log, 1 for the address book) and obj carries the
	 * timestamp text; any other index changes nothing.
	 */
	Handler handler_update_textview = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message msg) {
			runOnUiThread(new Runnable() {

				public void run() {
					int token = msg.arg1;
					TextView tv;
					switch (token) {
					case 0:
						tv = findViewById(R.id.textview_date1);
						tv.setText("Последняя проверка Журнала вызовов:\r\n" + msg.obj.toString());
						break;
					case 1:
						tv = findViewById(R.id.textview_date2);
						tv.setText("Последняя проверка Адресной книги:\r\n" + msg.obj.toString());
						break;
					default:
						break;
					}
				}
			});
			return false;
		}
	});
	
	/**
	 * Loads all phone entries before any lookup, so the progress maximum is the number of kept
	 * contacts. The contacts are then checked one at a time.
	 */
	public class ThreadCheckAddressBook extends Thread implements Runnable{

		@Override
		public void run() {
			show_final_message = true;
			ArrayList<Map<String, Object>> contact_info = new ArrayList<>();
			Cursor cursor = null;
			try {
				final String[] projection = { Phone.NUMBER,
						Phone.DISPLAY_NAME };
				cursor = getContentResolver().query(Phone.CONTENT_URI, projection, null, null, null);
				ArrayList<String> numbers = new ArrayList<>();
				while (cursor.moveToNext()) {
					String phoneNumber = Functions.ret(cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
					String display_name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
					// A number that Functions.ret leaves at 10 digits, or one starting with "78",
					// is skipped. A second contact with the same number is also dropped, so the
					// first display name is kept.
					if (phoneNumber.length() == 11
							&& phoneNumber.substring(0, 2).equals("79")
							&& (numbers.contains(phoneNumber) == false)) {
						Map<String, Object> p = new HashMap<>();
						p.put("phone", phoneNumber);
						p.put("FIO", display_name);
						contact_info.add(p);
						numbers.add(phoneNumber);
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// Цикл проверки
			int size = contact_info.size();
			progressBar.setMax(size);
			try {
				// Catching InterruptedException clears the flag, so interrupt() restores it and
				// the loop below does not start.
				sleep(1000);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
				interrupt();
			}
			int countOfClearStrings = 0;
			// Cancel and the no-connection branch of checkMnpAnswer interrupt this thread, which ends the loop.
			for (int i = 0; i < size && !isInterrupted(); i++) {
				String cur_number = contact_info.get(i).get("phone").toString();
				String name = contact_info.get(i).get("FIO").toString();
				Map<String, Object> mnpInput = new HashMap<>();
				mnpInput.put("NUMBER", cur_number);
				mnpInput.put("CONTEXT", getBaseContext());
				Media24Thread getMnpInfo;
				// Each lookup is a new thread that is joined at once, so numbers are checked
				// strictly in sequence. Interruption during join means Cancel arrived while
				// waiting.
				getMnpInfo = new Media24Thread(mnpInput);
				getMnpInfo.start();
				try {
					getMnpInfo.join();
				} catch (InterruptedException e) {
					interrupt();
					break;
				}
				ListModel _listModel_DataMnp = Functions.mnpRow(cur_number, getMnpInfo.getResult(), getBaseContext());
				// The empty-answer counter travels through checkMnpAnswer and comes back updated,
				// so consecutive empty answers are counted across contacts.
				countOfClearStrings = checkMnpAnswer(cur_number, _listModel_DataMnp, countOfClearStrings, this, name);
				progressValue = progressValue + 1;
				Message message = new Message();
				message.arg1 = progressValue;
				handler_progress.sendMessage(message);

			}

			try {
				// An interrupt here only shortens the pause and is swallowed; the dialog is still
				// dismissed.
				sleep(1000);
			} catch (InterruptedException e) {
			}
			progressBar.dismiss();
			// This holds only when neither Cancel nor the empty-answer limit cleared the flag;
			// label index 1 updates the address book line.
			if (show_final_message == true) {
				Message finalMessage = new Message();
				finalMessage.arg1 = R.string.end_thread;
				handler_finish.sendMessage(finalMessage);
				update_textview(getResources().getString(R.string.address_book), 1);
			}
		}
		
	}
	/**
	 * Streams the call log newest first. The progress maximum is the full row count, including
	 * repeats and non-matching numbers. Progress advances for every row, so the bar still reaches
	 * the end even though only unique "79" numbers are looked up.
	 */
	public class ThreadCheckCallLog extends Thread implements Runnable{

		@Override
		public void run() {
			show_final_message = true;
			ArrayList<String> numbers = new ArrayList<>();
			String[] callLogFields = { CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, };
			String sortOrder = CallLog.Calls.DATE + " DESC";
			Cursor cur = null;
			try {
				cur = getContentResolver().query(CallLog.Calls.CONTENT_URI, callLogFields, null, null, sortOrder);

				int size = cur.getCount();
				progressBar.setMax(size);
				try {
					sleep(1000);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
					interrupt();
				}
				int countOfClearStrings = 0;
				// Cancel and the no-connection branch of checkMnpAnswer interrupt this thread, which ends the loop.
				while (!isInterrupted() && cur.moveToNext()) {
					progressValue = progressValue + 1;
					Message message = new Message();
					message.arg1 = progressValue;
					handler_progress.sendMessage(message);
					String cur_number = cur.getString(cur.getColumnIndex(CallLog.Calls.NUMBER));
					String name = cur.getString(cur.getColumnIndex(CallLog.Calls.CACHED_NAME));
					cur_number = Functions.ret(cur_number);
					// Calls without a cached name get this placeholder, which checkMnpAnswer
					// stores as the MNP row's name.
					if (name == null)
						name = "Нет имени";
					if (cur_number.length() == 11 && cur_number.substring(0, 2).equals("79")
							&& (numbers.contains(cur_number) == false)) {
						Map<String, Object> mnpInput = new HashMap<>();
						mnpInput.put("NUMBER", cur_number);
						mnpInput.put("CONTEXT", getBaseContext());
						Media24Thread getMnpInfo;
						getMnpInfo = new Media24Thread(mnpInput);
						getMnpInfo.start();
						try {
							getMnpInfo.join();
						} catch (InterruptedException e) {
							interrupt();
							break;
						}
						ListModel _listModel_DataMnp = Functions.mnpRow(cur_number, getMnpInfo.getResult(), getBaseContext());
						countOfClearStrings = checkMnpAnswer(cur_number, _listModel_DataMnp, countOfClearStrings, this, name);

						// The number is recorded only after its lookup, so later calls from the
						// same number are skipped.
						numbers.add(cur_number);
					}

				}
			} finally {
				if (cur != null) {
					cur.close();
				}
			}
			try {
				sleep(1000);
			} catch (InterruptedException e) {
			}
			progressBar.dismiss();
			if (show_final_message == true) {
				Message finalMessage = new Message();
				finalMessage.arg1 = R.string.end_thread;
				handler_finish.sendMessage(finalMessage);
				update_textview(getResources().getString(R.string.call_log), 0);
			}
		}
		
	}
	
	/**
	 * Returns the updated count of consecutive empty lookups. A non-empty range resets it to 0.
	 * After emptyAnswerLimit (5) empty answers in a row, the network is treated as unavailable: the final
	 * message is suppressed, a no-connection toast is posted and checkThread is interrupted. For
	 * example, four empty answers and then a hit give 0 again.
	 */
	public int checkMnpAnswer(String cur_number, ListModel _listModel_DataMnp, int countOfClearStrings, Thread checkThread, String name) {
		// An empty range counts as an empty answer; any non-empty range resets the counter and
		// triggers the common lookup.
		if (_listModel_DataMnp.getRange().equals("") == false) {
			// Непустой ответ сбрасывает счётчик пустых строк
			countOfClearStrings = 0;
			String _string_DataCommon;
			Map<String, Object> input;
			input = new HashMap<>();
			// The common lookup receives the number with a leading "+", while the MNP table stores
			// it without one.
			input.put("NUMBER", "+" + cur_number);
			input.put("CONTEXT", getBaseContext());

			ThreadGetDataByNumber getCommonInfo;
			getCommonInfo = new ThreadGetDataByNumber(input);
			getCommonInfo.start();
			try {
				getCommonInfo.join();
			} catch (InterruptedException e1) {
				// The lookup has not finished; the interruption is kept so the caller's loop ends.
				checkThread.interrupt();
				return countOfClearStrings;
			}
			Map<String, Object> commonInfo = getCommonInfo.getData();
			_string_DataCommon = commonInfo.get("NumberInfo").toString();
			// Only answers other than no_data that contain at least one "\r\n" are compared. The
			// first line is tested for the MNP carrier name, ignoring case; if the name is found,
			// nothing is written.
			if (_string_DataCommon.equals(getResources().getString(R.string.no_data)) == false) {
				if (_string_DataCommon.contains("\r\n")) {
					String[] _local_data = _string_DataCommon.split("\r\n");
					if (_local_data[0].toLowerCase(Locale.getDefault())
							.contains(_listModel_DataMnp.getCarrier().toLowerCase(Locale.getDefault())) == false) {
						// MNP_DB from the common lookup chooses the action: 0 inserts a row, 1
						// updates the row with this number, and any other value writes nothing.
						final int mnpDbAction = (Integer) commonInfo.get("MNP_DB");
						ContentValues values_update = new ContentValues();
						ContentValues values_insert = new ContentValues();
						
						switch(mnpDbAction){
							case 0: 
								//Insert
								values_insert.put("name", name);
								values_insert.put("number", cur_number);
								values_insert.put("carrier", _listModel_DataMnp.getCarrier());
								values_insert.put("region", _listModel_DataMnp.getRegion());
								
								getBaseContext().getContentResolver().insert(CarriersDescriptor.def.CONTENT_URI_MNP, values_insert);
								break;
							case 1:
								//Update
								values_update.put("name", name);
								values_update.put("number", cur_number);
								values_update.put("carrier", _listModel_DataMnp.getCarrier());
								values_update.put("region", _listModel_DataMnp.getRegion());
								getBaseContext().getContentResolver().update(CarriersDescriptor.def.CONTENT_URI_MNP, values_update,
										"[number] = (?)", new String[] { cur_number });
								break;
						}
					}
				}
			}

		}
		else {
			countOfClearStrings = countOfClearStrings + 1;
			// Условие на выход в случае если все строки оказались пустыми
			if (countOfClearStrings >= emptyAnswerLimit)
			{
				// Clearing the flag before the interrupt makes the worker, once its loop stops,
				// skip the end_thread toast and the timestamp write. The no_connection toast is
				// therefore the only message shown.
				show_final_message = false;
				Message noConnectionMessage = new Message();
				noConnectionMessage.arg1 = R.string.no_connection;
				handler_finish.sendMessage(noConnectionMessage);
				checkThread.interrupt();
			}
		}
		return countOfClearStrings;
	}

	/**
	 * Opens LocalDBView, which shows the MNP table this activity fills.
	 */
	public void addListenerViewLocalDB() {
		btnView = findViewById(R.id.button_view_mnp_db);
		btnView.setOnClickListener(new OnClickListener() {
			

			public void onClick(View v) {
				Intent int_localDb = new Intent(getBaseContext(), LocalDBView.class);
				startActivity(int_localDb);
			}

		});

	}

	public void addListenerOnCheckAddressBookButton() {
		btnStartCheckAddressBook = findViewById(R.id.button_run_checking_addressBook);
		btnStartCheckAddressBook.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The dialog is shown before the worker starts, so the worker's setMax and dismiss
				// act on this new dialog.
				progressValue = 0;
				progressBar = new ProgressDialog(v.getContext());
				progressBar.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				progressBar.setTitle("Анализ Адресной книги");
				progressBar.setCancelable(false);
				progressBar.setMessage(
						"Выполняется проверка Адресной книги на предмет выявления номеров, сменивших оператора... (необходимо Интернет соединение)");
				progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressBar.setProgress(progressValue);
				progressBar.setButton(DialogInterface.BUTTON_NEUTRAL, "Отмена", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						// The flag is cleared before the interrupt, so the worker sees it false
						// once its loop stops.
						show_final_message = false;
						mThreadAB.interrupt();
						progressValue = 0;
						progressBar.setProgress(progressValue);
						SuperToast.create(getBaseContext(), "Операция прервана", SuperToast.Duration.SHORT).show();

					}
				});

				progressBar.show();

				mThreadAB = new ThreadCheckAddressBook();
				mThreadAB.start();

			}
		});
	}

	public void addListenerOnCheckCallLogButton() {
		btnStartCheckCallLog = findViewById(R.id.button_run_checking_callLog);
		btnStartCheckCallLog.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Resets the shared counter, since a previous scan may have left progressValue at
				// its final count.
				progressValue = 0;
				progressBar = new ProgressDialog(v.getContext());
				progressBar.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				progressBar.setTitle("Анализ Журнала вызовов");
				progressBar.setCancelable(false);
				progressBar.setMessage(
						"Выполняется проверка журнала вызовов на предмет выявления номеров, сменивших оператора... (необходимо Интернет соединение)");
				progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressBar.setProgress(progressValue);
				progressBar.setButton(DialogInterface.BUTTON_NEUTRAL, "Отмена", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						// Same order as the address-book cancel: clear the flag, interrupt, then
						// reset the bar.
						show_final_message = false;
						mThreadCL.interrupt();
						progressValue = 0;
						progressBar.setProgress(progressValue);
						SuperToast.create(getBaseContext(), "Операция прервана", SuperToast.Duration.SHORT).show();

					}
				});

				progressBar.show();

				mThreadCL = new ThreadCheckCallLog();
				mThreadCL.start();

			}
		});
	}

	/**
	 * Assigned in the addListener methods called from onCreate.
	 */
	Button btnView, btnStartCheckCallLog, btnStartCheckAddressBook;

}

/*
 * Shows the device call log, newest first, as a portrait list with an optional themed background,
 * and lets the user look up or redial any number in it. onCreate reads the default preferences and
 * then calls getCallLog. getCallLog turns each CallLog.Calls row into a map bound to a
 * SimpleAdapter and sets up two listeners. A tap normalises the row's number, runs
 * ThreadGetDataByNumber and shows its result without blocking the UI thread. A long press asks
 * before placing the call.
 */
package com.lorbetix.mobilecarrierspro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lorbetix.mobilecarriers.ThreadGetDataByNumber;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CallLogActivity extends Activity {

	// интерфейс для работы с настройками
	SharedPreferences prefs = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_log);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// prefs must be set before getCallLog, because the tap listener reads show_short_numbers
		// and region_code from it on every tap.
		prefs = PreferenceManager.getDefaultSharedPreferences(CallLogActivity.this);
		
		if ( prefs.getString("pref_theme", "").equals("Smart") ){
			LinearLayout layout = findViewById(R.id.LinearLayout_CallLog);
			layout.setBackgroundResource(R.drawable.smart_bg);
		}
		
		getCallLog();
	}

	//получить список вызовов
	public void getCallLog(){
		final String[] projection = new String[] { 
				CallLog.Calls._ID, CallLog.Calls.NUMBER,
				CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME,
				CallLog.Calls.DURATION, CallLog.Calls.DATE 
		};  
		// "date" is the CallLog.Calls.DATE column, so DESC puts the most recent call at the top of
		// the list.
		final String order = "date DESC";  

		Cursor cur = null;  
		ContentResolver cr = getContentResolver(); 

		ListView lvCallLog = findViewById(R.id.listView_call_log);

		String phNumber = ""; //номер
		String callType = ""; //тип вызова
		String callDate = ""; //дата
		String cached_name = ""; //имя
		String callDuration = ""; //длительность

		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

		try {  
			// The finally block closes the cursor even when a row throws while being parsed.
			cur = cr.query( CallLog.Calls.CONTENT_URI, projection, null, null, order);  
			while( cur.moveToNext()) { 

				phNumber = cur.getString( cur.getColumnIndex(CallLog.Calls.NUMBER) );
				callType = cur.getString( cur.getColumnIndex(CallLog.Calls.TYPE) );
				callDate = cur.getString( cur.getColumnIndex(CallLog.Calls.DATE) );
				cached_name = cur.getString( cur.getColumnIndex(CallLog.Calls.CACHED_NAME) );
				// A row with no cached contact name gets a fixed placeholder, so the name view is
				// never given null.
				if ( cached_name == null ){ cached_name = "Нет имени"; }

				// DATE holds epoch milliseconds as text, so it is parsed to a long before
				// formatting. The kk pattern gives hours 1 to 24, so a call at midnight shows as
				// 24:00:00.
				Date callDayTime = new Date(Long.valueOf(callDate));
				SimpleDateFormat simpleDateFormat=new SimpleDateFormat("dd MMMM yyyy kk:mm:ss", Locale.getDefault());
				String strTime = simpleDateFormat.format(callDayTime);
				callDuration = cur.getString( cur.getColumnIndex(CallLog.Calls.DURATION) );

				// хранение информации в Map
				Map <String, Object> m = new HashMap<String, Object>(); 
				// Only incoming, outgoing and missed calls get an icon; any other type leaves
				// "type" unset in the map.
				switch (Integer.parseInt(callType)){
					case CallLog.Calls.INCOMING_TYPE: m.put("type", R.drawable.incoming); break;
					case CallLog.Calls.OUTGOING_TYPE: m.put("type", R.drawable.outcoming); break;
					case CallLog.Calls.MISSED_TYPE: m.put("type", R.drawable.missed); break;
				}
				m.put("number", phNumber);
				m.put("cached_name", cached_name);
				m.put("cached_duration", "Длительность: " + callDuration + " сек");
				m.put("date", strTime);

				data.add(m);
			}  
		} finally {  
			if (cur != null) {  
				cur.close();  
			}  
		}  

		// массивы из которых берем данные для отображения    
		String[] from = { "number", "type", "cached_name", "cached_duration", "date" };  

		// массив с id компонентов
		int[] to = { R.id.phone_calls, R.id.type_call, R.id.cached_name_call, R.id.duration_call, R.id.date_call2 };  

		SimpleAdapter adapter = new SimpleAdapter(this, data,
				R.layout.list_layout_calls, from, to);  
		lvCallLog.setAdapter(adapter);  

		//долгое нажатие на элемент списка
		lvCallLog.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The row is a HashMap, so the number is cut from its toString text between
				// "number=" and ", cached". For example, "{..., number=+71234567890,
				// cached_name=...}" yields "+71234567890". The cut needs the cached entry to
				// follow number in that text.
				String rowText = parent.getItemAtPosition(position).toString();//получаем выбранный пункт
		        int st = rowText.indexOf("number=");
		        int fin = rowText.indexOf(", cached");
		        final String cnum = rowText.substring(st + "number=".length(), fin);
		        
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Intent.ACTION_CALL);
								intent.setData(Uri.parse("tel:" + cnum));
								startActivity(intent);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							    break;
						}
					}
				};

				// The positive button places the call at once through ACTION_CALL; the negative
				// button only closes the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(CallLogActivity.this);
				builder.setMessage("Позвонить на номер\r\n" + cnum + " ?")
					.setPositiveButton("Да", dialogClickListener)
					.setNegativeButton("Нет", dialogClickListener)
					.show();
				
				// Returning true consumes the long press, so the tap listener does not also run
				// for it.
				return true;
			}
		});
		
		//нажатие на элемент списка
		lvCallLog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				
				String rowText = parent.getItemAtPosition(position).toString();//получаем выбранный пункт
				int st = rowText.indexOf("number=");
				int fin = rowText.indexOf(", cached");
				final String cnum = rowText.substring(st + "number=".length(), fin);
				
				// The number goes through the same normalisation and short-number handling that
				// the call receiver applies to outgoing calls before its lookup.
				String right_number = Functions.ret(cnum);//приведение номера к нужному виду
				
				right_number = Functions.CheckShortNumber(right_number, 
							prefs.getBoolean("show_short_numbers", false), 
							prefs.getString("region_code", "")
						);
				
				Map<String, Object> input = new HashMap<String, Object>();
				// Unlike the receiver's lookups, the key here gets a leading "+" added to the
				// normalised number.
				input.put("NUMBER", "+" + right_number);
				input.put("CONTEXT", getBaseContext());
				
				//в тяжелые процессы вставляем потоки
				final ThreadGetDataByNumber getInfoThread = new ThreadGetDataByNumber(input);
				getInfoThread.start();
				
				// The wait for the lookup runs on its own thread, so the UI thread is not blocked; the
				// message is shown on the UI thread once the lookup has ended. An interrupt shows nothing.
				new Thread(new Runnable() {
					public void run() {
						try { getInfoThread.join(); } 
						catch (InterruptedException e) { return; }
						
						Map<String, Object> result = getInfoThread.getData();
						
						// The first line of the message is the number as it appears in the log,
						// and the lookup text follows below it.
						final String message = cnum + "\r\n" + result.get("NumberInfo").toString();
						
						//показать сообщение для пользователя
						runOnUiThread(new Runnable() {
							public void run() {
								// ShowMessage is reached only through runOnUiThread, because this
								// code runs on the waiting thread.
								Functions.ShowMessage(message, CallLogActivity.this, getBaseContext());
							}
						});
					}
				}).start();
			}
		});

	}//get call log end

}

/*
 * Searches carrier number ranges from the content provider as the user types, and can call the
 * typed number. Empty input lists the first 2000 rows of CONTENT_URI_9, while partial input lists
 * up to 500 overlapping ranges. A full 11-digit number starting with 79 gets matching ranges plus
 * a lookup run on Media24Thread. The TextWatcher's afterTextChanged is the single entry point: it
 * reloads the list through load and sets up the refresh/call button. For a full number, load
 * starts the lookup, and when it ends the UI thread stores its row in found and re-runs
 * afterTextChanged so that load shows it. found is written and read only on the UI thread.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lorbetix.mobilecarriers.Media24Thread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainSearchActivity extends Activity {
	
	ListView listview; 
	ImageButton butRefresh;
	EditText edittext;
	/**
	 * Kept in a field so the lookup callback in load can re-run afterTextChanged directly, without
	 * the text having to change.
	 */
	TextWatcher watcher;
	// The row of a lookup that has just ended, for the next load of its number; null otherwise.
	ListModel found = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_search);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String theme = prefs.getString("pref_theme", "");
		if(theme.equals("Smart")){
			LinearLayout layout = findViewById(R.id.LinearLayout_MainSearch);
			layout.setBackgroundResource(R.drawable.smart_bg);
		}
		
		listview = findViewById(R.id.listView1);
		listview.setDivider(new ColorDrawable(Color.DKGRAY));
        listview.setDividerHeight(1);
		
		butRefresh = findViewById(R.id.refresh_button);
	    
        edittext = findViewById(R.id.editText1);
       
	    edittext.addTextChangedListener(watcher = new TextWatcher(){
	    	public void  afterTextChanged(Editable s){
				 // The field text is passed through Functions.ret. The same call is used wherever
				 // the field is compared against a number, so all those checks agree.
				 String input = Functions.ret(edittext.getText().toString());
				 listview.setAdapter(load(input));
				 // Only an 11-character input starting with 79 counts as a full number; anything
				 // else hides the button below.
				 if ((input.length() == 11) && (input.substring(0,2).equals("79"))){
					 // One row means the list holds a single range row and no lookup row yet. The
					 // button then offers a refresh that runs load again, and it turns into a call
					 // button only if that reload yields exactly two rows.
					 if(listview.getCount() == 1){
						 butRefresh.setImageResource(R.drawable.refresh);
						 butRefresh.setVisibility(View.VISIBLE);
						 butRefresh.setOnClickListener(new View.OnClickListener(){
							public void onClick(View v){
								listview.setAdapter(load(Functions.ret(edittext.getText().toString())));
								if(listview.getCount() == 2){
									butRefresh.setImageResource(R.drawable.make_call);
						            butRefresh.setOnClickListener(new View.OnClickListener() {						                
						                public void onClick(View v) {					                	
						                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						                        @Override
						                        public void onClick(DialogInterface dialog, int which) {
						                            switch (which){
						                            case DialogInterface.BUTTON_POSITIVE:
						                            	makecall();					                               
						                                break;
						                            }
						                        }
						                    };
						                    AlertDialog.Builder builder = new AlertDialog.Builder(MainSearchActivity.this);
						                    String calling_number = edittext.getText().toString();
						                    if (calling_number.substring(0,1).equals("7")) 
						                    	calling_number = "+" + calling_number;
						                    builder.setMessage("Позвонить на номер\r\n" + calling_number + " ?")
						                            .setPositiveButton("Да", dialogClickListener)
						                            .setNegativeButton("Нет", dialogClickListener).show();
						                }
						            });
								}
							 }
						 });
					 }
					 else{
						 butRefresh.setImageResource(R.drawable.make_call);
			             butRefresh.setVisibility(View.VISIBLE);
			             butRefresh.setOnClickListener(new View.OnClickListener() {						                
			                public void onClick(View v) {					                	
			                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			                        @Override
			                        public void onClick(DialogInterface dialog, int which) {
			                            switch (which){
			                            case DialogInterface.BUTTON_POSITIVE:
			                            	makecall();					                               
			                                break;
			                            }
			                        }
			                    };
			                    AlertDialog.Builder builder = new AlertDialog.Builder(MainSearchActivity.this);
			                    String calling_number = edittext.getText().toString();
			                    if (calling_number.substring(0,1).equals("7")) 
			                    	calling_number = "+" + calling_number;
			                    builder.setMessage("Позвонить на номер\r\n" + calling_number + " ?")
			                            .setPositiveButton("Да", dialogClickListener)
			                            .setNegativeButton("Нет", dialogClickListener).show();
			                }
			            });
					 }	 
				 }
				 else if (butRefresh.getVisibility() == View.VISIBLE)butRefresh.setVisibility(View.GONE);
	    	}
	        public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
	        public void  onTextChanged(CharSequence s, int start, int before, int count){}
	    });
        // Setting the adapter directly does not fire the watcher, so the initial empty-input list
        // is loaded here.
        listview.setAdapter(load(""));
	}
	
	public void makecall(){
		String number = edittext.getText().toString();
		// Uses the raw field text rather than the Functions.ret output. A leading 7 gets a +
		// prefix, and the call starts at once through ACTION_CALL.
		if (number.substring(0,1).equals("7")) number = "+" + number;
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:" + number));
        startActivity(intent);	                		
    }
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The back key finishes the activity. Every other key returns false, whatever the
    	// superclass returned.
    	super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
				finish();
				return true;
                 default: return false;
        }
    }    
    
    /**
     * Chooses one of three queries by the form of the input and turns each cursor row into a
     * ListModel, reading columns by position in projection order (range, carrier, region). The
     * cursor is always closed before the adapter is built.
     */
    private CustomAdapter load(final String number){
	 	Cursor cursor = null;
		ArrayList <ListModel> rows = new ArrayList <ListModel> ();
    	try{
    		if(number.equals("")){
    			String[] projection = {"range","carrier","region"};
    	        cursor = getContentResolver().query(CarriersDescriptor.def.CONTENT_URI_9, 
    	        									projection, null, null, "_id asc limit 2000");
    	        while(cursor.moveToNext()){
    	        	ListModel item = new ListModel();
					item.setRange(cursor.getString(0));
					item.setCarrier(cursor.getString(1));
					item.setRegion(cursor.getString(2));
					rows.add(item);
    	        }
    		}
    		else if((number.length() == 11) && (number.substring(0,2).equals("79"))){    			
    			// found is taken and cleared in one step so that each lookup result is shown once.
    			// A later load of the same number, such as a refresh, starts a new lookup.
    			ListModel lookupRow = found;
    			found = null;
    			if (lookupRow == null) {
    				Map<String, Object> input = new HashMap<String, Object>();
    				input.put("NUMBER", number);
    				input.put("CONTEXT", getBaseContext());
    				final Media24Thread getInfoThread = new Media24Thread(input);
					getInfoThread.start();
					// The lookup is waited for off the UI thread. Once it ends, the UI thread loads the list
					// again with its row, as if the number had been typed again, if the field still holds
					// that number; an interrupt ends the wait without a row.
					new Thread(new Runnable() {
						public void run() {
							try {
								getInfoThread.join();
							} catch (InterruptedException e) {
								return;
							}
							// The row is built on the background thread, so Functions.mnpRow does
							// not run on the UI thread.
							final ListModel row = Functions.mnpRow(number, getInfoThread.getResult(), getBaseContext());
							runOnUiThread(new Runnable() {
								public void run() {
									// If the user has edited the field since the lookup began, the
									// result is dropped so it cannot show up under a different
									// number.
									if (number.equals(Functions.ret(edittext.getText().toString()))) {
										found = row;
										watcher.afterTextChanged(edittext.getText());
									}
								}
							});
						}
					}).start();
					// Gives the carrier check below an object to test while the lookup is still
					// running.
					lookupRow = new ListModel();
    			}
				
				// Only a lookup row with a non-empty carrier is added. It is added before the
				// range rows, so it appears first in the list.
				if(!lookupRow.getCarrier().equals("")){
					rows.add(lookupRow);
				}
				
    			String[] projection = {"range","carrier","region"};
    	        // Functions.returnUri picks the table for this number. The number is bound twice,
    	        // so a range matches when first <= number <= last.
    	        cursor = getContentResolver().query(Functions.returnUri(number), 
												    projection, 
												    "[first] <= (?) and [last] >= (?)", new String[]{number, number}, 
												    null);
    	        while(cursor.moveToNext()){
    	        	ListModel item = new ListModel();
					item.setRange(cursor.getString(0));
					item.setCarrier(cursor.getString(1));
					item.setRegion(cursor.getString(2));
					rows.add(item);
    	        }   			
    		}
    		else{
    			// Partial input becomes bounds [0] (low) and [1] (high). The clause first <= high
    			// and last >= low selects every range overlapping them, capped at 500.
    			String[] first_last = Functions.GetValues(number, number.length());
    			String[] projection = {"range","carrier","region"};
                cursor = getContentResolver().query(Functions.returnUri(first_last[0]), 
                		projection, 
                		"[first] <= (?) and [last] >= (?)", new String[]{first_last[1], first_last[0]}, 
                		"_id asc limit 500");
                while(cursor.moveToNext()){
                	ListModel item = new ListModel();
					item.setRange(cursor.getString(0));
					item.setCarrier(cursor.getString(1));
					item.setRegion(cursor.getString(2));
					rows.add(item);    		
                }
    		}
    	}
        finally{
            if (cursor!=null) cursor.close();
        }
		return new CustomAdapter(MainSearchActivity.this, rows, getResources());
    }
}

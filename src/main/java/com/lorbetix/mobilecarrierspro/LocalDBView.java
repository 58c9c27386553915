/*
 * Shows the rows of the table behind CONTENT_URI_MNP (name, number, carrier, region) as a list and
 * offers two actions on it. A long press on a row asks whether to call that row's number. The
 * delete button asks for confirmation before deleting from both the CONTENT_URI_MNP and
 * CONTENT_URI_CHECK tables. buildAdapter re-reads the provider into a fresh adapter each time it
 * is called: once in onCreate and again after either answer to the delete dialog.
 */
package com.lorbetix.mobilecarrierspro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.github.johnpersano.supertoasts.SuperToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LocalDBView extends Activity {

	/**
	 * Assigned in onCreate and read later by the delete dialog's handler, which refills the list
	 * after the dialog closes.
	 */
	ListView listview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_db_view);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// The listener is attached before listview is assigned. That order works because the
		// handler only touches listview when a dialog button is pressed, and by then onCreate has
		// finished.
		addButtonOnClickListener();

		listview = findViewById(R.id.listview_local_db);
		listview.setDivider(new ColorDrawable(Color.DKGRAY));
        listview.setDividerHeight(1);
        listview.setAdapter(buildAdapter());
        
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // Take the number from the item's row map
                String cnum = ((Map<String, Object>) parent.getItemAtPosition(position)).get("number").toString();

                // An 11-character number starting with 7 becomes +7 followed by the other ten
                // digits. Numbers of any other length, or starting with another digit such as 8,
                // are dialed as stored.
                if ((cnum.length() == 11) && (cnum.substring(0, 1).equals("7"))) cnum = "+" + cnum;
                // A final copy is needed because the anonymous dialog listener below captures it.
                final String number = cnum;
                
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // ACTION_CALL places the call at once instead of opening the dialer,
                            // so the app needs the CALL_PHONE permission.
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:" + number));
                            startActivity(intent);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(LocalDBView.this);
                builder.setMessage("Позвонить на номер\r\n" + number + " ?").setPositiveButton("Да", dialogClickListener)
                .setNegativeButton("Нет", dialogClickListener).show();
                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
            }
        });

	}
	
	public void addButtonOnClickListener(){
        Button bt = findViewById(R.id.delete_button);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                        	// Deletes the CONTENT_URI_MNP rows matched by the where clause,
                        	// meaning those whose number column is not 0. The next line does the
                        	// same on CONTENT_URI_CHECK, testing the description column instead.
                        	getContentResolver().delete(CarriersDescriptor.def.CONTENT_URI_MNP,"[number] != 0", null);
                        	getContentResolver().delete(CarriersDescriptor.def.CONTENT_URI_CHECK,"[description] != 0", null);
                            SuperToast.create(getBaseContext(), "Выполнено", SuperToast.Duration.VERY_SHORT).show();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        	SuperToast.create(getBaseContext(), "Отменено", SuperToast.Duration.VERY_SHORT).show();
                            break;
                        }
                        // Runs after either answer, so the list always reflects the provider's
                        // current contents once the dialog closes.
                        listview.setAdapter(buildAdapter());
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(LocalDBView.this);
                builder.setMessage("Локальная БД перенесённых номеров будет очищена. Продолжить?")
                        .setPositiveButton("Да", dialogClickListener)
                        .setNegativeButton("Нет", dialogClickListener).show();
            }
        });
    }
	
	/**
	 * Each cursor row becomes a HashMap keyed by the same names as the adapter's "from" array,
	 * which is how SimpleAdapter finds each value to bind. An empty table yields an empty list.
	 */
	private SimpleAdapter buildAdapter(){
		Cursor cursor = null;
		// Declared once outside the loop and overwritten for each row; every row gets its own new
		// map.
		String name = "", number = "", carrier = "", region = "";
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		try{
			
			String[] projection = {"name","number","carrier","region"};
	        cursor = getContentResolver().query(CarriersDescriptor.def.CONTENT_URI_MNP, 
	        									projection, null, null, null);
	        while(cursor.moveToNext()){
	        	name = cursor.getString(cursor.getColumnIndex("name"));
	        	number = cursor.getString(cursor.getColumnIndex("number"));
	        	carrier = cursor.getString(cursor.getColumnIndex("carrier"));
	        	region = cursor.getString(cursor.getColumnIndex("region"));
        		Map<String, Object> m = new HashMap<String, Object>();
    			m.put("name", name);
    			m.put("number", number);
    			m.put("carrier", carrier);
    			m.put("region", region);
    			data.add(m);
	        }
		}
        finally{
            // The finally block closes the cursor even if reading a column throws partway through.
            if (cursor!=null) cursor.close();
        }
    	// The "from" keys and "to" view ids pair up by position: name to fio, number to
    	// telephone_number, carrier to carrier_localDB, region to region_localDB.
    	return new SimpleAdapter(this, data, R.layout.list_layout_local_db,
				new String[] { "name", "number", "carrier", "region" }, new int[] { R.id.fio,
						R.id.telephone_number, R.id.carrier_localDB, R.id.region_localDB });
	}
}

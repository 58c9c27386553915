/*
 * Home screen. It chooses one of two layouts from the pref_theme preference and starts a different
 * activity from each button handler. It also runs the contact picker and sends the chosen
 * contact's phone numbers to FromContactActivity. The click handlers are public void methods
 * taking a View, the signature a layout's onClick attribute requires. onCreate stores the
 * application context in a static field, which getAppContext then returns to callers that have no
 * activity at hand.
 */
package com.lorbetix.mobilecarrierspro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lorbetix.mobilecarriers.ActivityPreference;
import com.lorbetix.mobilecarriers.ActivitySms;

import java.util.ArrayList;

public class MainActivity extends Activity {
	
	/**
	 * Request code sent with the contact picker and matched again in onActivityResult, so results
	 * from other requests are ignored.
	 */
	private static final int PICK_CONTACT_FROM_CONTACTS = 3;
	SharedPreferences prefs;
	/**
	 * Static so getAppContext can be called without an instance. It holds the application context
	 * rather than the activity, so it does not keep this screen alive, and it stays null until the
	 * first onCreate.
	 */
	private static Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The default is "Office". Any value other than Office or Smart leaves no content view
		// set.
		String theme = prefs.getString("pref_theme", "Office");
		if(theme.equals("Office")) setContentView(R.layout.layout_office);
		if(theme.equals("Smart")) setContentView(R.layout.layout_smart);
		
		context = getApplicationContext();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
	}
	
	@Override
	protected void onResume() {
		// Re-applying the layout on every resume shows a theme changed in settings once the user
		// comes back. Because the default here is "", a missing preference leaves the layout from
		// onCreate in place.
		String theme = prefs.getString("pref_theme", "");
		if(theme.equals("Office")) setContentView(R.layout.layout_office);
		if(theme.equals("Smart")) setContentView(R.layout.layout_smart);
		super.onResume();
	}
	
	/**
	 * Returns null if called before this activity's first onCreate.
	 */
	public static Context getAppContext() {
        return context;
    }
	
	//Обработчик нажатия кнопки mnp
	public void onClickMnpButton(View v) {
		Intent intent = new Intent(this, CheckNumbersActivity.class);
		startActivity(intent);
	}

	///////Обработчики нажатий на кнопки Дополнения \\\\\\\
	//Обработчик нажатия кнопки Полная база
	public void onClickMainSearch(View v){
		Intent intent = new Intent(this, MainSearchActivity.class);
		startActivity(intent);
	}
	
	//Обработчик нажатия кнопки Поиск по контакту
	public void onClickContactsSearch(View v){
		// ACTION_PICK on the contacts URI returns the chosen contact's URI in the result intent's
		// data.
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, PICK_CONTACT_FROM_CONTACTS);
	}
	
	public void onClickCallSearch(View v){
		Intent intent = new Intent(this, CallLogActivity.class);
		startActivity(intent);
	}
	
	public void onSmsSearch(View v){
		Intent intent = new Intent(this, ActivitySms.class);
		startActivity(intent);
	}
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
	    switch (reqCode) {
	      case (PICK_CONTACT_FROM_CONTACTS):
	        // A cancelled pick returns RESULT_CANCELED and is ignored. Other request codes do not
	        // match the switch and do nothing.
	        if (resultCode == Activity.RESULT_OK) {
	            ArrayList<String> CONTACT_LIST = new ArrayList<String> ();
	            
	            String name = "";
	            Uri contactData = data.getData();
	            Cursor mycur = null, pCur = null;
	            try{
	            	mycur = getContentResolver().query(contactData,null,null,null,null);
		            String id ="", current_number = "";
		            int hasPhoneNumber = 0;
		            
		            // If the contact query returns no row, id stays empty and hasPhoneNumber stays
		            // 0, so no phone query runs and the list stays empty.
		            if(mycur.moveToFirst()){
		            	id = mycur.getString(mycur.getColumnIndex(ContactsContract.Contacts._ID));
		            	name = mycur.getString(mycur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		            	// The HAS_PHONE_NUMBER column is read as a string and parsed, so "1"
		            	// counts as having numbers and "0" does not.
		            	hasPhoneNumber =
				                Integer.parseInt(mycur.getString(mycur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
		            }
		            mycur.close();
		            
		            if (hasPhoneNumber > 0) {
		                // The contact id is passed as a bound argument. Each matching phone row
		                // adds one number, so a contact with three phones yields three entries,
		                // and duplicates are kept.
		                pCur = getContentResolver().query(
		                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
		                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
		                        new String[] { id }, null);
		                while (pCur.moveToNext()) {
		                    current_number = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		                    CONTACT_LIST.add(current_number);
		                }
		                pCur.close();
		            }
		            else CONTACT_LIST.clear();
	            }
	            finally{
	            	// Closes any cursor still open because an exception skipped its explicit
	            	// close. The isClosed check stops a second close of a cursor already closed in
	            	// the try block.
	            	if (mycur != null && !mycur.isClosed()) {
	                    mycur.close();
	                }
	            	if (pCur != null && !pCur.isClosed()) {
	                    pCur.close();
	                }
	            }
	            
	            // Shows a message naming the contact when no number was found, whether the contact
	            // had none or the lookup returned no row.
	            if(CONTACT_LIST.isEmpty()){
	            	String message = "В данных контакта\r\n" + name + "\r\nнет телефонных номеров";
	            	Functions.ShowMessage(message, MainActivity.this, getApplicationContext());
	            }
	            else{
	            	//Передача массива туда
		            String numbers[] = new String[CONTACT_LIST.size()];
	                for(int i=0; i<CONTACT_LIST.size(); i++)
	                    numbers[i] = CONTACT_LIST.get(i);
	                Intent intent = new Intent(this, FromContactActivity.class);
	                intent.putExtra("CONTACT_LIST_ARRAY", numbers);
	                intent.putExtra("NAME", name);
	                startActivity(intent);
	            }
	        }
	        break;
	    }
	}
	///////Обработчики нажатий на кнопки Дополнения КОНЕЦ\\\\\\\	
	
	//Enable popup menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the two handled items; any other item id is passed to the superclass
        // and its answer is returned.
        boolean result = true;
     
        switch (item.getItemId()) {
        	case R.id.action_settings:
            	Intent settingsIntent = new Intent(this, ActivityPreference.class);
            	// Both the extra key and its value come from string resources, and
            	// ActivityPreference reads them from the intent.
            	settingsIntent.putExtra(getString(R.string.XML), getString(R.string.menu_settings_need_to_show));
				startActivity(settingsIntent);
                break;
            case R.id.about:
            	Intent aboutIntent = new Intent(this, About.class);
				startActivity(aboutIntent);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
	//End enable popup menu
}

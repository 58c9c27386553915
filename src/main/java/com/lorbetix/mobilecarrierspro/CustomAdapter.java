/*
 * Feeds a ListView with rows built from ListModel objects: one row per list element, or a single
 * placeholder row when the list is empty. getView reuses rows through ViewHolder tags and fills in
 * the range, carrier and region text. When exactly two models are given, the first is an MNP
 * answer, and its carrier is not found within the second model's carrier, the first row's button
 * is shown. Clicking that button queries the ported-numbers content provider for the number and
 * opens a dialog that inserts or updates that number's record. The NumberInfo field carries the
 * query result from the lookup to the choice of dialog.
 */
package com.lorbetix.mobilecarrierspro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperToast;

import java.util.ArrayList;
import java.util.Locale;

public class CustomAdapter extends BaseAdapter implements OnClickListener {
 
  /**
   * Supplies the inflater, the application context for the content resolver and toasts, and the
   * window for the confirmation dialogs.
   */
  private Activity activity;
  /**
   * Raw list whose elements getView casts to ListModel, so every element must be a ListModel.
   */
  private ArrayList data;
  /**
   * Each adapter keeps its own inflater, from the Activity given to its constructor.
   */
  private LayoutInflater inflater=null;
  public Resources res;
  /**
   * Model of the row most recently bound by getView; each call overwrites it, so the button
   * listener reads its own row from data instead.
   */
  ListModel tempValues=null;
  /**
   * Carrier and region from the last MNP lookup, joined by CRLF; an empty value selects the insert
   * dialog rather than the update dialog.
   */
  String NumberInfo="";
 
  /*************  CustomAdapter Constructor *****************/
  public CustomAdapter(Activity a, ArrayList d, Resources resLocal) {
 
    /********** Take passed values **********/
    activity = a;
    // The caller's list is kept as given, so later changes the caller makes to it are seen by
    // getCount and getView.
    data=d;
    res = resLocal;
 
    /***********  Layout inflater for the row layout **********************/
    inflater = ( LayoutInflater )activity.
                       getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 
  }
 
  /******** Number of rows: at least one, so the "no data" row is shown ************/
  public int getCount() {
    // For example, an empty list gives 1 and getView takes the placeholder branch for position 0;
    // a list of two gives 2.
    return data.size()<=0 ? 1 : data.size();
  }
 
  public Object getItem(int position) {
    // Returns the position itself, boxed as an Integer, not the ListModel at that position.
    return position;
  }
 
  public long getItemId(int position){
    return position;
  }
 
  /********* Create a holder Class to contain inflated xml file elements *********/
  public static class ViewHolder{
    public TextView string_range;
    public TextView string_carrier;
    public TextView string_region;
    public ImageButton my_ImageButton;
     
  }
 
  /****** Depends upon data size called for each row , Create each ListView row *****/
  public View getView(final int position, View convertView, ViewGroup parent) {    
       
    View vi = convertView;    
    ViewHolder holder;
     
    // The holder is made on a freshly inflated view and taken back from a recycled convertView;
    // text, the button and listeners are set on both.
    if(convertView==null){             
      /*******  Inflate list_layout.xml file for each row *******/
      vi = inflater.inflate(R.layout.list_layout, null);
       
      /****** View Holder Object to contain list_layout.xml file elements ******/
       
      holder = new ViewHolder();
      // These ids come from list_layout, the same layout and ids that FromContactActivity binds
      // through a SimpleAdapter.
      holder.string_range = vi.findViewById(R.id.range);
      holder.string_carrier = vi.findViewById(R.id.carrier);
      holder.string_region = vi.findViewById(R.id.region);
      holder.my_ImageButton = vi.findViewById(R.id.add_button);
       
      /************  Store holder in the view tag ************/
      vi.setTag( holder );
    }
    else
      holder=(ViewHolder)vi.getTag();

      // With no data, only the range text is set; carrier and region keep whatever the inflated or
      // recycled view already shows.
      if(data.size()<=0)
      {
        holder.string_range.setText("Нет данных");        
      }
      else
      {
        /***** Get each Model object from Arraylist ********/
        tempValues = ( ListModel ) data.get( position );

        /************  Set Model values in Holder elements ***********/
        holder.string_range.setText(tempValues.getRange());
        holder.string_carrier.setText( tempValues.getCarrier());
        holder.string_region.setText(tempValues.getRegion());
      
        // Offer saving to the local ported-numbers DB when the MNP carrier differs from the range carrier
        if(data.size()==2 && position==0) {
          // The second model is the one the MNP carrier is compared against.
          ListModel secondValues = (ListModel) data.get(1);
          // The accordingMnp marker is the text Functions.mnpRow appends to the number, so this
          // holds only for a row that comes from the MNP lookup.
          if(tempValues.getRange().contains(activity.getApplicationContext().getString(R.string.accordingMnp))){
            // One-way check in the default locale's lowercase: the button appears only when the
            // second carrier does not contain the first. For example, "abc" against "ABC north"
            // hides it, while "abc" against "xyz" shows it.
            if (!secondValues.getCarrier().toLowerCase(Locale.getDefault())
                .contains(tempValues.getCarrier().toLowerCase(Locale.getDefault()))){
      
              holder.my_ImageButton.setVisibility(View.VISIBLE);
              holder.my_ImageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {              
                  // Assumes the button is a direct child of the row root and the row is a direct
                  // child of the ListView.
                  View parentRow = (View) v.getParent();
                  ListView listView = (ListView) parentRow.getParent();
                  // The position is recomputed from the row's place in the list, not taken from
                  // getView's argument, which this local hides.
                  final int position = listView.getPositionForView(parentRow);
                  final ListModel t = (ListModel) data.get(position);
                  // The first 11 characters of the range are taken as the number, which cuts off
                  // the " " + accordingMnp suffix from an 11-digit number. A range shorter than 11
                  // characters makes substring throw.
                  final String number = t.getRange().substring(0, 11);
                  Cursor curs = null;
                  try {
                    String[] projection = {"carrier", "region"};
                    // Reads only the carrier and region columns of the entry whose number equals
                    // the lookup key.
                    curs = activity.getApplicationContext().getContentResolver().
                        query(CarriersDescriptor.def.CONTENT_URI_MNP, projection, "[number] = (?)", new String[]{number}, null);
                    if (curs.moveToFirst()) {
                       NumberInfo = curs.getString(0) + "\r\n" + curs.getString(1);                   
                    }
                  } finally {
                    // The cursor is closed in finally, so it is released even if reading it
                    // throws.
                    if (curs != null) {
                      curs.close();
                    }
                  }
                  if(NumberInfo.equals("")){
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                          case DialogInterface.BUTTON_POSITIVE:
                            // Each write stores a fixed placeholder name together with the number
                            // and the row's carrier and region.
                            ContentValues values = new ContentValues();
                            values.put("name", "Нет имени");
                            values.put("number", number);
                            values.put("carrier", t.getCarrier());
                            values.put("region", t.getRegion());
                            // Adds a new entry to the MNP table for a number that the lookup did
                            // not find.
                            activity.getApplicationContext().getContentResolver().insert(CarriersDescriptor.def.CONTENT_URI_MNP, values);                    
                            SuperToast.create(activity.getApplicationContext(), "Данные внесены в БД",
                                SuperToast.Duration.VERY_SHORT).show();
                            break;
                          case DialogInterface.BUTTON_NEGATIVE:
                            SuperToast.create(activity.getApplicationContext(), "Отменено",
                                SuperToast.Duration.VERY_SHORT).show();
                            break;
                        }
                      }
                    };
                    // The builder takes the Activity rather than the application context, because
                    // a dialog needs an activity window.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("Внести информацию по данному номеру в локальную БД перенесённых номеров?").setPositiveButton("Да", dialogClickListener)
                        .setNegativeButton("Нет", dialogClickListener).show();
      
                  }
                  else{
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                          case DialogInterface.BUTTON_POSITIVE:
                            ContentValues values = new ContentValues();
                            values.put("name", "Нет имени");
                            values.put("number", number);
                            values.put("carrier", t.getCarrier());
                            values.put("region", t.getRegion());
                            // Overwrites every MNP entry whose number column matches, keeping the
                            // same selection as the lookup query.
                            activity.getApplicationContext().getContentResolver().update(CarriersDescriptor.def.CONTENT_URI_MNP,values,"[number] = (?)",new String[]{number});                    
                            SuperToast.create(activity.getApplicationContext(), "Обновлено",
                                SuperToast.Duration.VERY_SHORT).show();
                            break;
                          case DialogInterface.BUTTON_NEGATIVE:
                            SuperToast.create(activity.getApplicationContext(), "Отменено",
                                SuperToast.Duration.VERY_SHORT).show();
                            break;
                        }
                      }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // The prompt shows the number and the stored carrier and region before it asks
                    // whether to update them.
                    builder.setMessage("Номер " + number + " уже содержится в локальной БД:" +"\r\n"+ NumberInfo+"\r\n"+"Обновить данные?").setPositiveButton("Да", dialogClickListener)
                        .setNegativeButton("Нет", dialogClickListener).show();
      
                  }
                }
              });
            }
          }
        }
        // Set for every non-placeholder row; the listener it creates has an empty onClick.
        vi.setOnClickListener(new OnItemClickListener( position )); 
      }
    return vi;
  }
   
  @Override
  public void onClick(View v) {
    // The adapter's own OnClickListener method only writes a verbose log line.
    Log.v("CustomAdapter", "=====Row button clicked");    
  }
     
  /********* Called when Item click in ListView ************/
  private class OnItemClickListener  implements OnClickListener {           
    OnItemClickListener(int position){
    }
    @Override
    public void onClick(View arg0) {                  
    }
  }
 
}

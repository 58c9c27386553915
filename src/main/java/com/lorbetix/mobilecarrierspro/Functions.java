/*
 * Static helpers shared by the screens. They normalize dialled numbers, pick the content provider
 * URI from a number's leading digits, and build the lower and upper bounds of a number range. They
 * also map carrier names to icon drawables, turn an MNP lookup state into a ListModel row, and
 * show a toast with an optional carrier icon.
 */
package com.lorbetix.mobilecarrierspro;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;
import com.lorbetix.mobilecarriers.CarrierUtils;

import java.util.Locale;

public class Functions {
  
  public static Uri returnUri(String number){
    // CONTENT_URI_9 is the default, so an empty number resolves to it.
    Uri retUri = CarriersDescriptor.def.CONTENT_URI_9;  
    String case_pattern="";
    if(number.length()>0) {      
      // After a leading 7, the second digit chooses the table, for example "7495…" gives
      // CONTENT_URI_4. A lone "7" or an unlisted second digit keeps CONTENT_URI_9, and any other
      // first digit gives CONTENT_URI_INO.
      if(number.substring(0, 1).equals("7")){
        if (number.length()>1)  
          case_pattern = number.substring(1,2);        
        if (case_pattern.equals("9"))
          retUri = CarriersDescriptor.def.CONTENT_URI_9;
        else if (case_pattern.equals("4"))
          retUri = CarriersDescriptor.def.CONTENT_URI_4;
        else if (case_pattern.equals("8"))
          retUri = CarriersDescriptor.def.CONTENT_URI_8;
        else if (case_pattern.equals("3"))
          retUri = CarriersDescriptor.def.CONTENT_URI_3;
        else if (case_pattern.equals("7"))
          retUri = CarriersDescriptor.def.CONTENT_URI_INO;        
          }
        else
          retUri = CarriersDescriptor.def.CONTENT_URI_INO;
    }
    
    return retUri;
  }

  /**
   * Prefixes id_region only when the number is under 11 characters, showShortNumbers is on and
   * id_region is non-empty.
   */
  public static String CheckShortNumber(String number,Boolean showShortNumbers,String id_region){
    // For example, "1234" with the option on and id_region "495" becomes "4951234"; an
    // 11-character number is never prefixed.
    if(number.length()<11){
      if(showShortNumbers){
        if (!id_region.equals(""))
          number = id_region+number;        
      }      
    }
    return number;
  }
  
  public static String ret(String s){
    String s1="";
    if(s!=null){
      // \W removes every character that is not a letter, digit or underscore, so "+7 (900) 1"
      // becomes "79001".
      s1 = s.replaceAll("\\W", "");  
      if (s1.length()>0) {  
        // A leading 8 is replaced by 7: "89001234567" becomes "79001234567", and "8" alone becomes
        // "7".
        if(s1.substring(0, 1).equals("8")){
          if(s1.length()==1){
            s1="7";
          }
          else{
            s1= "7"+s1.substring(1,s1.length());
          }      
        }  
      }
      else s1="";
    }
    // A null input returns "", as does input that contains nothing but stripped characters.
    return s1;
  } 
    
  public static String[] GetValues(String number,int length){
    // Both entries start as the number; zeros are appended to the first and nines to the second,
    // giving the lowest and highest numbers with that prefix.
    String[] result = new String[]{number,number};
    int p = 0;
    int i = 0;
    // The number must not be empty. The target length p is 12 for a leading 3 or 9 and 11
    // otherwise.
    if(number.substring(0, 1).equals("3") || number.substring(0,1).equals("9"))
      p=12;
    else
      p=11;
    // For example, number "7900" with length 4 and p 11 appends 7 digits, giving "79000000000" and
    // "79009999999". When length is at least p, nothing is appended.
    for(i=0;i<p - length;i++){
      result[0] += "0";
      result[1] += "9";
    }
    return result;
  }
  
  public static int returnIconCarrier(String carrier, Context context){
    int result = -1;
    // Matching is a lowercase substring test in the default locale, and the first match in this
    // order wins.
    String carrier1 = carrier.toLowerCase(Locale.getDefault());
    
    if(carrier1.contains("асвт"))
      result = R.drawable.icon_asvt;
    else if(carrier1.contains("билайн"))
      result = R.drawable.icon_beeline;
    else if(carrier1.contains("белтелеком"))
      result = R.drawable.icon_beltelecom;
    else if(carrier1.contains("глобал телеком"))
      result = R.drawable.icon_global_telecom;
    else if(carrier1.contains("казахтелеком"))
      result = R.drawable.icon_kazakhtelecom;
    else if(carrier1.contains("мегафон"))
      result = R.drawable.icon_megafon;
    else if(carrier1.contains("мотив"))
      result = R.drawable.icon_motiv;
    else if(carrier1.contains("мтс") || carrier1.contains("ums"))
      result = R.drawable.icon_mts;
    else if(carrier1.contains("мтт"))
      result = R.drawable.icon_mtt;    
    else if(carrier1.contains("perfectum mobile"))
      result = R.drawable.icon_perfectum_mobile;
    else if(carrier1.contains("ростелеком"))
      result = R.drawable.icon_rst;
    else if(carrier1.contains("скай-1800") || carrier1.contains("скай линк"))
      result = R.drawable.icon_skylink;
    else if(carrier1.contains("смартс"))
      result = R.drawable.icon_smarts;
    else if(carrier1.contains("tele2"))
      result = R.drawable.icon_tele2;
    else if(carrier1.contains("транстелеком"))
      result = R.drawable.icon_ttk;
    else if(carrier1.contains("ucell"))
      result = R.drawable.icon_ucell;
    else if(carrier1.contains("uzmobile"))
      result = R.drawable.icon_uzmobile;
    else if(carrier1.contains("velcom"))
      result = R.drawable.icon_velcom;
    else if(carrier1.contains("yota"))
      result = R.drawable.icon_yota;
    else if(carrier1.equals(context.getResources().getString(R.string.welcome_message).toLowerCase(Locale.getDefault())))
      result = R.drawable.icon_welcome;   
    // -1 means no icon matched.
    return result;
  }
  
  /**
   * The Media24Thread answer for a number as a result row: range is the number with the
   * accordingMnp note, then carrier and region. No carrier, or an unknown one, gives an empty row.
   */
  public static ListModel mnpRow(String number, CarrierUtils.ContactState state, Context context){
    ListModel row = new ListModel();
    // An empty title or the unknown title leaves all three fields as the empty strings ListModel
    // starts with.
    if(!state.getTitle().equals("") && !state.getTitle().equals(context.getString(R.string.unknown))){
      row.setRange(number + " " + context.getString(R.string.accordingMnp));
      row.setCarrier(state.getTitle());
      row.setRegion(state.getSubtitle());
    }
    return row;
  }

  public static void ShowMessage(String message, Activity activity,Context context){
    // A button toast whose close icon lets the user dismiss it early.
    SuperActivityToast superActivityToast = new SuperActivityToast(activity, SuperToast.Type.BUTTON, Style.getStyle(Style.PURPLE, SuperToast.Animations.FLYIN));
    superActivityToast.setDuration(SuperToast.Duration.SHORT);
    superActivityToast.setText(message);
    superActivityToast.setTextSize(18);
    superActivityToast.setButtonIcon(R.drawable.close, "");
    // The whole message text is searched, so any message that mentions a carrier name gets that
    // carrier's icon.
    int iconId = returnIconCarrier(message,context);
    if (iconId != -1) {
      superActivityToast.setIcon(iconId, SuperToast.IconPosition.LEFT);
    }
    superActivityToast.setTouchToDismiss(true);
    superActivityToast.show();
  }
  
  
}

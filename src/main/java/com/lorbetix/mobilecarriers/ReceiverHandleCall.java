package com.lorbetix.mobilecarriers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.lorbetix.mobilecarrierspro.R;

import java.util.HashMap;
import java.util.Map;

//определение номера и оператора
public class ReceiverHandleCall extends BroadcastReceiver {
    /**
     * Kept across broadcasts for the life of the process. It remembers whether the latest call
     * began as outgoing or as ringing, so a later OFFHOOK can tell the two apart.
     */
    private static String currentState = "";

    /**
     * True while an outgoing call is held for the card's Yes / No buttons; the No button clears it.
     */
    private static boolean active = false;

    static void setActive(boolean isActive) {
        active = isActive;
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
		// интерфейс для работы с настройками
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		//1. исходящий вызов:
		if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL))
		{
			// отображать при исходящих?
			if ( prefs.getBoolean("outcoming", true) ){
				
				// получить текущее состояние
				currentState = intent.getAction();
						
				//извлекаем номер телефона
				String outgoingNumber = intent.getExtras().getString( Intent.EXTRA_PHONE_NUMBER );
				// The number is normalized before the emptiness check. Only outgoing numbers also
				// get the short-number check.
				outgoingNumber = Functions.ret(outgoingNumber);//приведение номера к нужному виду
						
				//если номер не пустой
				if ( !outgoingNumber.equals("") )
				{
					// The call the card's Yes button placed again goes through; its card is still shown.
					if ( active && prefs.getBoolean("proof_call", false) ) {
						setActive(false);
						StickyCardOverlay.setProofCall(prefs, false);
						return;
					}
					String lookupNumber = Functions.CheckShortNumber(outgoingNumber, 
							prefs.getBoolean("show_short_numbers", false), 
							prefs.getString("region_code", "")
						);
					
					Map<String, Object> input = new HashMap<String, Object>();
					input.put("NUMBER", lookupNumber);
					input.put("CONTEXT", context);
						
					//в тяжелые процессы вставляем потоки
					ThreadGetDataByNumber getInfoThread = new ThreadGetDataByNumber(input);
					getInfoThread.start();
					
					// The receiver waits here for the lookup to finish before it decides whether
					// to show anything.
					try { getInfoThread.join(); } 
					catch (InterruptedException e) { }
					
					Map<String, Object> result = getInfoThread.getData();
					
					String outgoingInfo = result.get("NumberInfo").toString();
					
					// если полученная информация не пустая
					if ( !outgoingInfo.equals(context.getResources().getString(R.string.no_data)) )
					{
						// With "ask" on, the call is held until the card's Yes button places it again.
						if ( prefs.getBoolean("ask", false) ) {
							setResultData(null);
							setActive(true);
						}
						StickyCardOverlay.getInstance().show(context, prefs, outgoingInfo, true, outgoingNumber, result.get("MNP_DB").equals(1), prefs.getBoolean("ask", false));
					}
				}
			}
		}
		//2. входящий:
		else if(intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
		 {
			// For PHONE_STATE, the call state arrives as a string extra.
			String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
						
			//2.1 телефон звонит (вызов начат)
			if ( phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING) ){
				
				// получить текущее состояние
				// Set before the incoming setting is checked, so it is recorded even when incoming
				// display is off.
				currentState = intent.getAction();
				
				//извлекаем номер телефона
				String incomingNumber = intent.getStringExtra( TelephonyManager.EXTRA_INCOMING_NUMBER ); 
				// отображать входящие? A call the blocker ends (black_list_enabled) gets no card.
				if ( !CallBlockUtils.shouldBlockCall(incomingNumber, context, prefs) && prefs.getBoolean("incoming", true) ){
					incomingNumber = Functions.ret(incomingNumber);//приведение номера к нужному виду
					
					//если номер не пустой
					if (!incomingNumber.equals(""))
	                {
						Map<String, Object> input = new HashMap<String, Object>();
						input.put("NUMBER", incomingNumber);
						input.put("CONTEXT", context);
						
						//в тяжелые процессы вставляем потоки
						ThreadGetDataByNumber getInfoThread = new ThreadGetDataByNumber(input);
						getInfoThread.start();
						
						try { getInfoThread.join(); } 
						catch (InterruptedException e) { }
						
						Map<String, Object> result = getInfoThread.getData();
						
						String incomingInfo = result.get("NumberInfo").toString();
						
						// если полученная информация не пустая
						if ( !incomingInfo.equals(context.getResources().getString(R.string.no_data)) )
						StickyCardOverlay.getInstance().show(context, prefs, incomingInfo, true, incomingNumber, result.get("MNP_DB").equals(1), false);
	                }
				}
			}
			else 
				//2.2 трубка снята (вызов активен)
				if ( phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) ){
					//нужно чтобы можно было закрыть окно сразу после дозвона
					if ( !currentState.equals(Intent.ACTION_NEW_OUTGOING_CALL) )
						StickyCardOverlay.getInstance().dismiss(context);
				}
				else
					//2.3 вызов завершен (трубка возвращена)
					if ( phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE) )
					{	          
						// Going idle always removes the card, whichever direction the call had.
						StickyCardOverlay.getInstance().dismiss(context);
					}
		  }
	}
}

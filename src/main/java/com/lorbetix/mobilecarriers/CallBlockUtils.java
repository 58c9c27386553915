/*
 * Decides whether an incoming call should be blocked, ends it, and records it. shouldBlockCall
 * reads the on/off switch from the PREFERENCE store and the block mode from the passed
 * preferences. It then checks the number against black- or white-list rows from CHECK_URI, or
 * against contacts. On a block it calls endIncomingCall, and only when that returns true does
 * logBlockedCall run; logBlockedCall inserts a row at BLOCK_URI and then calls
 * showBlockedNotification. hasCallPermissions reports whether overlay and phone permissions are
 * granted for the running Android version, and lookupNumberInfo runs a NumberLookupThread and
 * waits for its result.
 */
package com.lorbetix.mobilecarriers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.text.TextUtils;

import com.lorbetix.mobilecarrierspro.R;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CallBlockUtils {

    /**
     * The required grants grow with the Android version. From M it needs overlay drawing and
     * READ_PHONE_STATE, from O also PROCESS_OUTGOING_CALLS, and from P also READ_CALL_LOG. Below M
     * it returns true without checking anything. For example, an O device passes without
     * READ_CALL_LOG.
     */
    public static boolean hasCallPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                return false;
            }
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if (context.checkSelfPermission(Manifest.permission.PROCESS_OUTGOING_CALLS)
                    != PackageManager.PERMISSION_GRANTED) {
               return false;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (context.checkSelfPermission(Manifest.permission.READ_CALL_LOG)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true once an end request was issued without error. On P and later this goes through
     * TelecomManager.endCall when ANSWER_PHONE_CALLS is granted; the boolean that endCall returns
     * is not used. Below P it goes through reflection on the phone service. It returns false when
     * the permission is missing, the telecom service is null, or reflection throws.
     */
    @SuppressLint("PrivateApi")
    public static boolean endIncomingCall(Context context){
        boolean callEnded = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission.ANSWER_PHONE_CALLS") == PackageManager.PERMISSION_GRANTED) {
                TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                if (tm != null && androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission.ANSWER_PHONE_CALLS") == PackageManager.PERMISSION_GRANTED) {
                    tm.endCall();
                    return true;
                }
            }
        } else {
            try {
                // TelecomManager.endCall exists only from P, so below P the internal ITelephony
                // interface is loaded by class name. Its first nested class is taken as the stub
                // that supplies asInterface.
                Class<?> c = Class.forName("com.android.internal.telephony.ITelephony");
                Class<?> stubClass = c.getClasses()[0];
                Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
                Class<?> serviceManagerNativeClass = Class.forName("android.os.ServiceManagerNative");

                Method getService = serviceManagerClass.getMethod("getService", String.class);
                Method tempInterfaceMethod = serviceManagerNativeClass.getMethod("asInterface", IBinder.class);

                // A local Binder is passed to ServiceManagerNative.asInterface to get an object on
                // which getService is then invoked with the name phone.
                Binder tmpBinder = new Binder();
                tmpBinder.attachInterface(null, "fake");

                Object serviceManagerObject = tempInterfaceMethod.invoke(null, tmpBinder);
                IBinder retbinder = (IBinder) getService.invoke(serviceManagerObject, "phone");
                Method serviceMethod = stubClass.getMethod("asInterface", IBinder.class);

                // The stub's asInterface wraps the returned phone binder as an ITelephony object,
                // and endCall is invoked on it with no arguments.
                Object telephonyObject = serviceMethod.invoke(null, retbinder);
                Method telephonyEndCall = c.getMethod("endCall");
                telephonyEndCall.invoke(telephonyObject);

                return true;
            } catch (Exception e) {
                // Any reflection failure lands here: a missing class or method, denied access, or
                // an exception inside endCall. The stack trace is printed and the method falls
                // through to return false.
                e.printStackTrace();
            }
        }
        return callEnded;
    }

    /**
     * A null or empty number is logged as the private-number text with an
     * unknown name. Otherwise the contact is looked up, and "NO_CONTACT_INFORMATION" becomes the
     * unknown-name text.
     */
    public static void logBlockedCall(String number, Context context, SharedPreferences preferences){
        // The timestamp is taken once and used for both the stored row and the notification text.
        // It uses the default locale and the yyyy-MM-dd HH:mm:ss pattern.
        String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        String contactName;
        if(TextUtils.isEmpty(number)){
            number = context.getString(R.string.private_number);
            contactName = context.getString(R.string.neizvestno);
        } else {
            contactName = CarrierUtils.getContactName(number, context);
            if(contactName.equals("NO_CONTACT_INFORMATION")) {contactName = context.getString(R.string.neizvestno); }
        }

        // A failed insert is swallowed, so the notification is still shown even when no log row
        // was written.
        try {
            ContentValues values = new ContentValues();
            values.put("contact_name", contactName);
            values.put("number", number);
            values.put("date", currentDate);

            context.getContentResolver().insert(CarriersContract.PathUris.BLOCK_URI, values);
        } catch (Exception ex) {

        }
        showBlockedNotification(number, contactName, currentDate, preferences, context);
    }

    /**
     * The returned map always holds the string keys numberInfo and in_mnp_db. Both are empty for
     * an empty number or when anything in the lookup throws. That includes a missing key in the
     * thread result, because toString on null fails and the catch then overwrites both keys.
     */
    public static Map<String, Object> lookupNumberInfo(String number, Context context, SharedPreferences preferences) {
        Map<String, Object> returnedValues = new HashMap<>();

        if (!TextUtils.isEmpty(number)) {
            try {
                // Before the lookup, the number goes through addPlusPrefix. It passes the
                // show_short_numbers flag (default false) and region_code (default empty) from the
                // given preferences.
                String separatedNumber = CarrierUtils.addPlusPrefix(number, preferences.getBoolean("show_short_numbers", false), preferences.getString("region_code",""));

                Map<String, Object> lookupThreadParameters = new HashMap<String, Object>();
                lookupThreadParameters.put("NUMBER", separatedNumber);
                lookupThreadParameters.put("CONTEXT", context);

                // The lookup runs on its own thread, but join blocks this call until the thread
                // finishes, so the caller waits for the result. An interrupt during join is
                // ignored and getResult is read anyway.
                NumberLookupThread lookupThread = new NumberLookupThread(lookupThreadParameters);
                lookupThread.start();
                try {
                    lookupThread.join();
                } catch (InterruptedException ex) {

                }
                Map<String, Object> threadResult = lookupThread.getResult();
                returnedValues.put("in_mnp_db", threadResult.get("MNP_DB").toString());
                returnedValues.put("numberInfo", threadResult.get("NumberInfo").toString());
            } catch (Exception ex) {
                returnedValues.put("numberInfo", "");
                returnedValues.put("in_mnp_db", "");
            }
        } else {
            returnedValues.put("numberInfo", "");
            returnedValues.put("in_mnp_db", "");
        }

        return returnedValues;
    }

    /**
     * Returns whether the call was judged blockable. As a side effect it tries to end the call and
     * logs it when ending succeeded; the returned value does not depend on whether ending worked.
     * The master switch black_list_enabled comes from the PREFERENCE store, not from the passed
     * preferences, and when it is off the result is false.
     */
    public static boolean shouldBlockCall(String number, Context context, SharedPreferences preferences){
        boolean shouldBlockCall = false;
        SharedPreferences prefs  = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        boolean block = prefs.getBoolean("black_list_enabled", false);
        if(block) {
            // An empty or hidden number is blocked when block_private_calls is on, and otherwise
            // only in block-all mode. The list and contact modes never block it.
            if(TextUtils.isEmpty(number)){
                if(preferences.getBoolean("block_private_calls", false)) {
                    shouldBlockCall = true;
                    if(endIncomingCall(context)) { logBlockedCall(number, context, preferences);}
                } else if (preferences.getString("b_mode", context.getString(R.string.block_black_list)).equals(context.getString(R.string.block_all_calls))) {
                    shouldBlockCall = true;
                    if(endIncomingCall(context)) { logBlockedCall(number, context, preferences); }
                }
            } else {
                // b_mode defaults to the black-list text, and each mode is recognised by comparing
                // it with a localized string resource. A stored value matching none of them runs
                // no branch and returns false.
                String blockModeValue = preferences.getString("b_mode", context.getString(R.string.block_black_list));
                String[] projection;
                boolean blackListMode = blockModeValue.equals(context.getString(R.string.block_black_list));
                boolean allowWhiteListMode = blockModeValue.equals(context.getString(R.string.allow_only_white_list));
                boolean allowWhiteListAndContactsMode = blockModeValue.equals(context.getString(R.string.allow_white_list_and_contacts));
                boolean allowOnlyContactsMode = blockModeValue.equals(context.getString(R.string.allow_only_contacts));
                boolean blockAllMode = blockModeValue.equals(context.getString(R.string.block_all_calls));
                boolean mixedMode = blockModeValue.equals(context.getString(R.string.block_black_list_but_allow_white_list_and_contacts));

                // CHECK_URI rows whose description equals BLACKLISTNUMBERS hold a list entry in
                // their date column. Only the text before the first newline is used, and it is
                // tested as a prefix of the normalized number. For example, an entry 38164 matches
                // a number that normalizes to 381641234567, so one entry covers a whole range.
                if (blackListMode) {
                    projection = new String[]{"date"};
                    Cursor blackListCursor = null;
                    try {
                        String normalizedNumber = CarrierUtils.normalizePhone(number);
                        blackListCursor = context.getContentResolver().query(CarriersContract.PathUris.CHECK_URI,
                                projection,
                                "[description]=(?)",
                                new String[]{context.getResources().getString(R.string.BLACKLISTNUMBERS)},
                                null);

                        while (blackListCursor != null && blackListCursor.moveToNext()) {
                            String baseNumber = blackListCursor.getString(blackListCursor.getColumnIndex("date")).split("\n")[0];
                            if (normalizedNumber.startsWith(baseNumber)) {
                                shouldBlockCall = true;
                                if(endIncomingCall(context)) { logBlockedCall(number, context, preferences);}
                                // The loop stops at the first match, so the call is ended and
                                // logged only once.
                                break;
                            }
                        }
                    } finally {
                        // The cursor is closed on every exit, including when normalizing the
                        // number or reading a row throws.
                        if (blackListCursor != null) {
                            blackListCursor.close();
                        }
                    }
                } else if (allowWhiteListMode) {
                    // White-list mode inverts the test: the call is blocked only when no
                    // white-list prefix matches. An empty white list therefore blocks every
                    // non-empty number.
                    projection = new String[]{"date"};
                    Cursor whiteListCartier = null;
                    try {
                        whiteListCartier = context.getContentResolver().query(CarriersContract.PathUris.CHECK_URI, projection, "[description]=(?)", new String[]{context.getResources().getString(R.string.WHITELISTNUMBERS)}, null);
                        String normalizedNumber = CarrierUtils.normalizePhone(number);
                        boolean inWhiteList = false;
                        while (whiteListCartier != null && whiteListCartier.moveToNext()) {
                            String baseNumber = whiteListCartier.getString(whiteListCartier.getColumnIndex("date")).split("\n")[0];
                            if (normalizedNumber.startsWith(baseNumber)) {
                                inWhiteList = true;
                                break;
                            }
                        }
                        if (!inWhiteList) {
                            shouldBlockCall = true;
                            if(endIncomingCall(context)) { logBlockedCall(number, context, preferences);}
                        }
                    } finally {
                        if (whiteListCartier != null) {
                            whiteListCartier.close();
                        }
                    }
                } else if (allowWhiteListAndContactsMode) {
                    // A number found in contacts is let through without reading the white list.
                    // The contact lookup signals a miss with the text NO_CONTACT_INFORMATION.
                    boolean foundInContacts = false;
                    if (!CarrierUtils.getContactName(number, context).equals("NO_CONTACT_INFORMATION")) {
                        foundInContacts = true;
                    }

                    if(!foundInContacts) {
                        projection = new String[]{"date"};
                        Cursor whiteListCartier = null;
                        try {
                            whiteListCartier = context.getContentResolver().query(CarriersContract.PathUris.CHECK_URI, projection, "[description]=(?)", new String[]{context.getResources().getString(R.string.WHITELISTNUMBERS)}, null);
                            String normalizedNumber = CarrierUtils.normalizePhone(number);
                            boolean inWhiteList = false;
                            while (whiteListCartier != null && whiteListCartier.moveToNext()) {
                                String baseNumber = whiteListCartier.getString(whiteListCartier.getColumnIndex("date")).split("\n")[0];
                                if (normalizedNumber.startsWith(baseNumber)) {
                                    inWhiteList = true;
                                    break;
                                }
                            }
                            if (!inWhiteList) {
                                shouldBlockCall = true;
                                if(endIncomingCall(context)) { logBlockedCall(number, context, preferences);}
                            }
                        } finally {
                            if (whiteListCartier != null) {
                                whiteListCartier.close();
                            }
                        }
                    }
                } else if(allowOnlyContactsMode) {
                    // Only the contact lookup decides here; neither list is read.
                    boolean foundInContacts = false;
                    if (!CarrierUtils.getContactName(number, context).equals("NO_CONTACT_INFORMATION")) {
                        foundInContacts = true;
                    }

                    if(!foundInContacts){
                        shouldBlockCall = true;
                        if(endIncomingCall(context)) { logBlockedCall(number, context, preferences);}
                    }

                } else if (blockAllMode) {
                    // Block-all mode blocks every non-empty number without any lookup.
                    shouldBlockCall = true;
                    if(endIncomingCall(context)) { logBlockedCall(number, context, preferences);}
                } else if (mixedMode) {
                    // Mixed mode checks in order. A black-list prefix match blocks the call, even
                    // for a saved contact. Otherwise a contact is allowed. Otherwise the number is
                    // blocked unless it matches a white-list prefix. For example, a contact whose
                    // number starts with a black-listed prefix is still blocked.
                    projection = new String[]{"date"};
                    Cursor blackListCursor = null;
                    try {
                        blackListCursor = context.getContentResolver().query(CarriersContract.PathUris.CHECK_URI,
                                projection,
                                "[description]=(?)",
                                new String[] { context.getResources().getString(R.string.BLACKLISTNUMBERS) },
                                null);

                        String normalizedNumber = CarrierUtils.normalizePhone(number);
                        boolean inBlackList = false;
                        while (blackListCursor != null && blackListCursor.moveToNext()) {
                            String baseNumber = blackListCursor.getString(blackListCursor.getColumnIndex("date")).split("\n")[0];
                            if (normalizedNumber.startsWith(baseNumber)) {
                                inBlackList = true;
                                break;
                            }
                        }

                        if (inBlackList) {
                            shouldBlockCall = true;
                            if(endIncomingCall(context)) { logBlockedCall(number, context, preferences);}
                        } else {
                            boolean foundInContacts = false;
                            if (!CarrierUtils.getContactName(number, context).equals("NO_CONTACT_INFORMATION")) {
                                foundInContacts = true;
                            }

                            if(!foundInContacts) {
                                projection = new String[]{"date"};
                                // The white-list cursor is opened inside the black-list try, and
                                // each has its own finally, so both are closed.
                                Cursor whiteListCartier = null;
                                try {
                                    whiteListCartier = context.getContentResolver().query(CarriersContract.PathUris.CHECK_URI,
                                            projection,
                                            "[description]=(?)",
                                            new String[] { context.getResources().getString(R.string.WHITELISTNUMBERS) },
                                            null);

                                    String normalizedWhiteNumber = CarrierUtils.normalizePhone(number);
                                    boolean inWhiteList = false;
                                    while (whiteListCartier != null && whiteListCartier.moveToNext()) {
                                        String whiteBaseNumber = whiteListCartier.getString(whiteListCartier.getColumnIndex("date")).split("\n")[0];
                                        if (normalizedWhiteNumber.startsWith(whiteBaseNumber)) {
                                            inWhiteList = true;
                                            break;
                                        }
                                    }
                                    if (!inWhiteList) {
                                        shouldBlockCall = true;
                                        if(endIncomingCall(context)) { logBlockedCall(number, context, preferences);}
                                    }
                                } finally {
                                    if (whiteListCartier != null) {
                                        whiteListCartier.close();
                                    }
                                }

                            }
                        }

                    } finally {
                        if (blackListCursor != null) {
                            blackListCursor.close();
                        }
                    }
                }
            }
        }
        return shouldBlockCall;
    }

    /**
     * Does nothing when block_notification is false; it defaults to true. Each call posts under
     * the fixed id 841, so a newer blocked call replaces the earlier notification instead of
     * adding another. Any exception is swallowed.
     */
    public static void showBlockedNotification(String number, String name, String currentDate, SharedPreferences preferences, Context context) {
        boolean notification = preferences.getBoolean("block_notification", true);
        if (notification) {
            try {
                Notification blockedNotification;

                // From O a notification needs a channel, so the high-importance channel is created
                // on every call before posting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Create the NotificationChannel
                    NotificationChannel mChannel = new NotificationChannel("com.example.mobilecarriers.blocked", "Call blocker", NotificationManager.IMPORTANCE_HIGH);
                    mChannel.enableLights(true);
                    mChannel.setLightColor(Color.BLUE);
                    mChannel.setShowBadge(false);
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (mNotificationManager != null) {
                        mNotificationManager.createNotificationChannel(mChannel);
                    }

                }

                // The title is R.string.blocked formatted with the number. The text is the
                // timestamp, plus the name when one is known.
                androidx.core.app.NotificationCompat.Builder blockBuilder = new androidx.core.app.NotificationCompat.Builder(context, "com.example.mobilecarriers.blocked");
                blockBuilder.setContentTitle(current_blocked_calls_title(number, context));
                blockBuilder.setContentText(current_blocked_calls_text(currentDate, name, context));
                blockBuilder.setSmallIcon(R.drawable.ic_verified_user_white);
                blockBuilder.setAutoCancel(true);
                blockedNotification = blockBuilder.build();

                // Tapping opens ActivityBlocker. CLEAR_TOP together with SINGLE_TOP reuses an
                // instance already at the top instead of stacking a new one.
                Intent intent = new Intent(context, ActivityBlocker.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                blockedNotification.contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if(mNotificationManager != null) {
                    mNotificationManager.notify(841, blockedNotification);
                }
            } catch (Exception r) {}
        }
    }

    private static String current_blocked_calls_title(String numberIn, Context context){
        return context.getString(R.string.blocked, numberIn) ;
    }

    /**
     * Leaves the name out when it equals the R.string.neizvestno text, so such callers show only
     * the timestamp.
     */
    private static String current_blocked_calls_text(String currentDate, String name, Context context){
        return name.equals(context.getString(R.string.neizvestno)) ? currentDate : currentDate + " " + name;
    }
}

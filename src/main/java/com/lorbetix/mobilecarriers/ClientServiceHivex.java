/*
 * Runs the Hivex positioning client inside a service driven by command strings. Callers use
 * sendCommand, or validateServiceStart, which reads the stored preferences, to deliver START,
 * START_FOREGROUND or STOP in an intent. onStartCommand combines that command with the preferences
 * to decide whether a foreground notification is shown and whether positioning runs. While
 * running, a repeating alarm to WakeUpReceiver stays scheduled; stopping cancels it and ends the
 * service. The client is bound in onCreate and unbound in onDestroy.
 */
package com.lorbetix.mobilecarriers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import androidx.core.app.NotificationCompat;

import com.hivex.client.HivexClient;
import com.hivex.smartposition.SmartPosition;
import com.lorbetix.mobilecarrierspro.R;

public class ClientServiceHivex extends Service {
    /**
     * Preference key for the position mode; its value is compared against the three mode string
     * resources.
     */
    static final String MODE = "MODE";

    private HivexClient mClient;

    // Starts the service if location collection is enabled in preferences
    public static void validateServiceStart(Context aContext) {
        SharedPreferences cPreference = aContext.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);

        boolean bStarted = cPreference.getBoolean(ActivityMainDrawer.HIVEX_LOCATION, false);
        // A missing key means foreground here, while onStartCommand reads the same key with a
        // default of false.
        boolean bForeground = cPreference.getBoolean("FOREGROUND", true);

        if (bStarted) {
            if (bForeground) {
                // Start as foreground service
                sendCommand(aContext, "START_FOREGROUND");
            } else {
                // Start as background service
                sendCommand(aContext, "START");
            }
        }
    }

    public static void sendCommand(Context aContext, String aCmd) {
        Intent cIntent = new Intent(aContext, ClientServiceHivex.class);
        cIntent.putExtra("CMD", aCmd);
        // startService delivers the command to onStartCommand, creating the service first if it is
        // not yet running.
        aContext.startService(cIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: returning null means clients cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        mClient = new HivexClient(this);
        mClient.bindService();
    }

    @Override
    public int onStartCommand(Intent aIntent, int flags, int startId) {
        // Becomes START_NOT_STICKY when the service stops itself, so the system does not restart
        // it.
        int iRet = START_STICKY;          // Keeps the service running

        SharedPreferences cPreference = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        boolean bStarted = cPreference.getBoolean(ActivityMainDrawer.HIVEX_LOCATION, false);
        boolean bForeground = cPreference.getBoolean("FOREGROUND", false);

        // A null intent arrives when the system restarts the sticky service, and then only the
        // preferences decide. A command overrides the preferences for this call only and is not
        // saved.
        if (aIntent != null) {
            String CMD = aIntent.getStringExtra("CMD");

            if (CMD != null && CMD.equals("START")) {
                bStarted = true;
                bForeground = false;
            }

            if (CMD != null && CMD.equals("START_FOREGROUND")) {
                bStarted = true;
                bForeground = true;
            }

            if (CMD != null && CMD.equals("STOP")) {
                bStarted = false;
                bForeground = false;
            }
        }

        if (bForeground) {
            // From Android O a foreground notification needs an existing channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null)
                    manager.createNotificationChannel(new NotificationChannel("com.example.mobilecarriers.hivex", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }
            Notification notification = new NotificationCompat.Builder(this, "com.example.mobilecarriers.hivex")
                    .setContentTitle(getString(R.string.app_name))
                    .setTicker(getString(R.string.service_start))
                    .setContentText(getString(R.string.service_statistic))
                    .setSmallIcon(R.drawable.ic_network_check_white_48dp).build();
            startForeground(101, notification);
        } else {
            // Removing foreground state also removes the notification, for example on START after
            // an earlier START_FOREGROUND.
            stopForeground(true);
        }

        if (bStarted) {
            // Create repeating alarm
            setRepeatingAlarm(this,true);
            // Mode and start are applied only when positioning is not already running, so a
            // repeated START changes only the foreground state.
            if (!mClient.isServiceRunning()) {

                // Defaults to balanced; a stored value matching none of the three resources leaves
                // the client's mode as it was.
                String mode = cPreference.getString(MODE, getString(R.string.mode_balanced));


                if (mode.equals(getString(R.string.mode_low)))
                    mClient.setPositionMode(SmartPosition.Mode.LOW_POWER);

                if (mode.equals(getString(R.string.mode_balanced)))
                    mClient.setPositionMode(SmartPosition.Mode.BALANCED);

                if (mode.equals(getString(R.string.mode_high)))
                    mClient.setPositionMode(SmartPosition.Mode.HIGH_ACCURACY);

                // Start positioning
                mClient.startPositioning();
            }
        } else {
            // Cancel pending intents and stop Position service
            setRepeatingAlarm(this,false);
            mClient.stopPositioning();

            // Quit service
            iRet = START_NOT_STICKY;
            // Runs after stopPositioning; onDestroy then unbinds the client.
            stopSelf();
        }

        return iRet;
    }

    /**
     * Creating true schedules the alarm and false cancels it. Both use request
     * code 100 and the same intent, so they address the same alarm.
     */
    static void setRepeatingAlarm(Context context, boolean creating) {
        Intent intent = new Intent(context, WakeUpReceiver.class);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request code, so
        // rescheduling on each start keeps a single alarm.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 100, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (creating) {
            // Fires at once, then every 1000 * 60 * 5 = 300000 ms (five minutes), waking the
            // device if it is asleep.
            alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),1000 * 60 * 5, pIntent);
        } else alarm.cancel(pIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with bindService in onCreate.
        mClient.unbindService();
    }
}

/*
 * Runs Hivex positioning as a foreground service and keeps it alive with a repeating wake-up
 * alarm. Callers start it through sendCommand with START_FOREGROUND or STOP, and
 * validateServiceStart resends the start command only when the saved HIVEX_LOCATION flag is true.
 * onCreate binds the HivexClient. onStartCommand decides on or off from the saved flag and the
 * command: on shows the notification, schedules the alarm and starts positioning in the saved
 * mode; off removes the notification, cancels the alarm, stops positioning and stops the service.
 * onDestroy unbinds the client.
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

/**
 * Foreground service that starts and stops Hivex positioning.
 */
public class ServiceClientHivex extends Service {
    /**
     * Preference key whose value is compared with the mode_low, mode_balanced and mode_high
     * strings. mode_balanced is used when nothing is saved.
     */
    static final String MODE = "MODE"; //режим позиционирования
    private HivexClient mClient;

    /**
     * Does nothing when the flag is false, so it never stops a running service.
     */
    public static void validateServiceStart(Context aContext) {
        SharedPreferences cPreference = aContext.getSharedPreferences("PREFERENCE", MODE_PRIVATE);
        boolean bStarted = cPreference.getBoolean(ActivityMainDrawer.HIVEX_LOCATION, false);
        if (bStarted)
            sendCommand(aContext, "START_FOREGROUND");
    }

    public static void sendCommand(Context aContext, String aCmd) {
        Intent cIntent = new Intent(aContext, ServiceClientHivex.class);
        cIntent.putExtra("CMD", aCmd);
        // From Android O the service has to be started with startForegroundService. STOP goes
        // through startService, because the stopping service never calls startForeground.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || aCmd.equals("STOP"))
            aContext.startService(cIntent);
        else
            aContext.startForegroundService(cIntent);
    }

    public void onCreate() {
        this.mClient = new HivexClient(this);
        this.mClient.bindService();
    }

    /**
     * The saved flag is the default, and a command overrides it only for this call without writing
     * it back. A null intent or an unknown command keeps the saved value.
     */
    public int onStartCommand(Intent aIntent, int flags, int startId) {
        boolean bStarted;
        // START_STICKY lets the system recreate the service after it is killed, and the recreated
        // service then receives a null intent.
        int result = Service.START_STICKY;
        SharedPreferences cPreference = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
        bStarted = cPreference.getBoolean(ActivityMainDrawer.HIVEX_LOCATION, false);
        if (aIntent != null) {
            String CMD = aIntent.getStringExtra("CMD");
            if (CMD != null) {
                if (CMD.equals("START_FOREGROUND")) {
                    bStarted = true;
                }
                if (CMD.equals("STOP")) {
                    bStarted = false;
                }
            }

        }

        //Создание уведомления
        if (bStarted) {
            Intent activityIntent = new Intent(this, ActivityMapHivex.class);
            PendingIntent pendingIntent = PendingIntent
                    .getActivity(this,
                            0,
                            activityIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            Notification notification;
            // From Android O a foreground notification needs an existing channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Creating a channel with an id that already exists does not add a second channel,
                // so this can safely repeat on every start.
                if (manager != null)
                    manager.createNotificationChannel(new NotificationChannel("com.example.mobilecarriers.hivex", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }
            // This channel id has to match the one created above for the notification to show from
            // Android O.
            notification = new NotificationCompat.Builder(this, "com.example.mobilecarriers.hivex")
                    .setContentTitle(this.getString(R.string.app_name))
                    .setTicker(this.getString(R.string.service_start))
                    .setContentText(this.getString(R.string.service_statistic))
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_network_check_white_48dp)
                    .build();
            // This call is needed soon after startForegroundService, or the system ends the app.
            // The notification id must be non-zero.
            this.startForeground(101, notification);

        } else {
            stopForeground(true);
        }

//Включение запуска по будильнику

        if (bStarted) {
            //включаем периодический рестарт хайвекса
            setRepeatingAlarm(this, true);
            //стартуем сервис хайвекса
            if (!this.mClient.isServiceRunning()) {
                // If the saved value matches none of the three mode strings, setPositionMode is
                // not called and the client keeps its current mode.
                String mode = cPreference.getString(MODE, getString(R.string.mode_balanced));
                //Если в настройках сохранен режим  LOW_POWER
                if (mode.equals(getString(R.string.mode_low)))
                    mClient.setPositionMode(SmartPosition.Mode.LOW_POWER);
                //Если в настройках сохранен режим  BALANCED
                if (mode.equals(getString(R.string.mode_balanced)))
                    mClient.setPositionMode(SmartPosition.Mode.BALANCED);
                //Если в настройках сохранен режим HIGH_ACCURACY
                if (mode.equals(getString(R.string.mode_high)))
                    mClient.setPositionMode(SmartPosition.Mode.HIGH_ACCURACY);

                // The isServiceRunning check means a repeated start command leaves a running
                // session alone instead of restarting it.
                mClient.startPositioning();
            }
        } else {
            //отключаем рестарт хайвекса
            setRepeatingAlarm(this, false);
            //останавливаем хайвекс
            mClient.stopPositioning();
            // stopSelf together with START_NOT_STICKY keeps the system from recreating the service
            // once it has been switched off.
            this.stopSelf();
            result = Service.START_NOT_STICKY;
        }

        return result;
    }

    /**
     * creating=true schedules the alarm and false cancels it. Both build the
     * same request code 100 and intent, so cancel finds the scheduled one. It fires at once and
     * then every 5*60*1000 = 300000 ms (5 min), waking the device.
     */
    static void setRepeatingAlarm(Context context, boolean creating) {
        Intent intent = new Intent(context, WakeUpReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 100, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (creating)
            alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 5 * 60 * 1000, pIntent);
        else
            alarm.cancel(pIntent);
    }

    /**
     * Pairs with bindService in onCreate, so the client stays bound for the service's whole
     * lifetime.
     */
    public void onDestroy() {
        super.onDestroy();
        this.mClient.unbindService();
    }

    /**
     * Returns null because the service is only started, never bound.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }


}

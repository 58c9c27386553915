/*
 * Builds and caches one low-importance notification in a static field, so every call after the
 * first returns the same object. getWorkingNotificationId returns the fixed id 1094 kept alongside
 * it. The notification's channel id must match the channel created on O and later, or the platform
 * would not show it.
 */
package com.lorbetix.mobilecarriers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.lorbetix.mobilecarrierspro.R;

public class WorkingNotification {
    private static int WORKING_NOTIFICATION_ID = 1094;
    private static Notification workingNotification;

    public static Notification getWorkingNotification(Context context){
        // Only the first call builds the notification. Later calls ignore the passed context and
        // return the cached object, so the channel is also created at most once per process.
        if(workingNotification == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel("com.example.mobilecarriers.working", "Mobile worker", NotificationManager.IMPORTANCE_LOW);
                mChannel.enableLights(false);
                mChannel.setShowBadge(false);
                mChannel.enableVibration(false);
                // VISIBILITY_SECRET keeps the notification off the secure lock screen.
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    mNotificationManager.createNotificationChannel(mChannel);
                }
            }

            NotificationCompat.Builder workingBuilder = new NotificationCompat.Builder(context, "com.example.mobilecarriers.working");
            workingBuilder.setTicker(context.getString(R.string.service_start));
            workingBuilder.setContentText(context.getString(R.string.detection_work));
            workingBuilder.setSmallIcon(R.drawable.ic_perm_phone_msg_white_48dp);
            // PRIORITY_LOW governs placement before O, where channel importance does not apply.
            workingBuilder.setPriority(NotificationCompat.PRIORITY_LOW);

            workingNotification = workingBuilder.build();

            // Tapping opens ActivityMainDrawer, reusing an instance already at the top of its
            // task.
            Intent intent = new Intent(context, ActivityMainDrawer.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            workingNotification.contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        }
        return workingNotification;
    }

    public static int getWorkingNotificationId(){
        return WorkingNotification.WORKING_NOTIFICATION_ID;
    }
}

/*
 * Keeps a foreground service running whenever the WORKING flag in the PREFERENCE shared
 * preferences is true. syncServiceState compares that flag with isServiceRunning and starts or
 * stops the service to match. onCreate puts the service in the foreground with the notification
 * from WorkingNotification, and START_STICKY asks the system to recreate it after it is killed.
 */
package com.lorbetix.mobilecarriers;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

public class ServiceOfWorking extends Service
{
	public static void syncServiceState(Context context)
	{
        SharedPreferences sharedPreference = context.getSharedPreferences("PREFERENCE",MODE_PRIVATE);

		boolean working = sharedPreference.getBoolean("WORKING",false);
        Intent intent = new Intent(context, ServiceOfWorking.class);
		boolean running = isServiceRunning(context, ServiceOfWorking.class);

		if (working)
		{
			// startForegroundService requires the service to call startForeground shortly after
			// starting, which onCreate does.
			if (!running)
                ContextCompat.startForegroundService(context, intent);
		}
		else if (running) {
            context.stopService(intent);
        }
    }

	//Для живучести сервиса
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return START_STICKY; 
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
        startForeground(WorkingNotification.getWorkingNotificationId(),
                WorkingNotification.getWorkingNotification(this));
    }
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	public static boolean isServiceRunning(Context context, Class<?> serviceClass)
	{
		ActivityManager activitymanager = (ActivityManager)context.getSystemService(
				ACTIVITY_SERVICE);
			
	    for (ActivityManager.RunningServiceInfo runningservice : activitymanager.getRunningServices(Integer.MAX_VALUE))
	    {
	      if (!serviceClass.getName().equals(runningservice.service.getClassName())) {
	    	  
	        continue;
	      }
	      // Only the first entry with a matching class name counts, and only when it runs in the
	      // foreground; a background instance reports false.
	      return (runningservice.foreground);
	    }
	    return false;
	 }
}

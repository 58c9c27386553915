package com.lorbetix.mobilecarriers;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application class (named in the manifest); holds the application context for code
 * that has none at hand.
 */
public class ApplicationContext extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }

    public static Context getContext() {
        return context;
    }
}

// Stand-in for Firebase Crash Reporting (com.google.firebase.crash.FirebaseCrash): nothing is sent;
// messages and reports are only written to the log.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    public static void logcat(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public static void report(Throwable throwable) {
        Log.e(TAG, "report", throwable);
    }
}

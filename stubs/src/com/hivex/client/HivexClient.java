// Stand-in for the Hivex location SDK (com.hivex.client.HivexClient), not served. The SDK's
// positioning service is one per process, so its state (running, mode) is shared by all clients;
// each client only knows whether it is bound. No position is taken or sent.
package com.hivex.client;

import android.content.Context;
import android.util.Log;

import com.hivex.smartposition.SmartPosition;

public class HivexClient {
    private static final String TAG = "HivexClient";
    private static boolean running = false;
    private static SmartPosition.Mode mode = SmartPosition.Mode.BALANCED;

    private final Context context;
    private boolean bound = false;

    public HivexClient(Context context) {
        this.context = context;
    }

    public void bindService() {
        bound = true;
        Log.i(TAG, "bound " + context.getPackageName());
    }

    public void unbindService() {
        bound = false;
        Log.i(TAG, "unbound " + context.getPackageName());
    }

    public boolean isServiceRunning() {
        synchronized (HivexClient.class) {
            return running;
        }
    }

    public void setPositionMode(SmartPosition.Mode newMode) {
        synchronized (HivexClient.class) {
            mode = newMode;
        }
        Log.i(TAG, "mode " + newMode);
    }

    private static SmartPosition.Mode getPositionMode() {
        synchronized (HivexClient.class) {
            return mode;
        }
    }

    public void startPositioning() {
        synchronized (HivexClient.class) {
            running = true;
        }
        Log.i(TAG, "positioning started, mode " + getPositionMode() + (bound ? "" : ", client not bound"));
    }

    public void stopPositioning() {
        synchronized (HivexClient.class) {
            running = false;
        }
        Log.i(TAG, "positioning stopped");
    }
}

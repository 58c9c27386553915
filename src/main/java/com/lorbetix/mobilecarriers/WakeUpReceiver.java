package com.lorbetix.mobilecarriers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver of the 5-minute alarm that ServiceClientHivex and ClientServiceHivex set while
 * positioning is on: starts the location service again when the HIVEX_LOCATION preference says so.
 */
public class WakeUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ServiceClientHivex.validateServiceStart(context);
    }
}

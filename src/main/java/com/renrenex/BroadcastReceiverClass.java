/*
 * Starts XMPPService on any broadcast this receiver gets, unless ExtraClass reports it already
 * running, and logs each received action.
 */
package com.renrenex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BroadcastReceiverClass extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ExtraClass.console("broadcast => " + intent.getAction());
        if (!ExtraClass.isMyServiceRunning(XMPPService.class)) {
            Intent myIntent = new Intent(context, XMPPService.class);
            context.startService(myIntent);
        }

    }
}

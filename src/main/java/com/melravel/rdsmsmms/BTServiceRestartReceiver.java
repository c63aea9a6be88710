package com.melravel.rdsmsmms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melravel.rdsmsmms.log.Logg;

/**
 * Relaunches BTAndroidPcService when it broadcasts BT_ANDROID_PC_SERVICE_RESTART_INTENT on being
 * destroyed or removed with its task.
 */
public class BTServiceRestartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logg.d("Service stopped, restart it");
        new BTProcessMainClass().launchService(context);
    }
}

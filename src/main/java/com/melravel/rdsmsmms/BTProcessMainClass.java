/*
 * Called by MainActivity when it is created and by BTServiceRestartReceiver after the service
 * stops, so both paths start the service in the same way.
 */
package com.melravel.rdsmsmms;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.melravel.rdsmsmms.log.Logg;

/**
 * Starts BTAndroidPcService, as a foreground service from Android 8 on.
 */
public class BTProcessMainClass {

    public void launchService(Context context) {
        Logg.d("Launch BTAndroidPcService");
        Intent intent = new Intent(context, BTAndroidPcService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A service started this way must call startForeground soon after, as Android
            // requires.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}

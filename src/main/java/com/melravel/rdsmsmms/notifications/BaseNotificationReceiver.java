/*
 * Base class for broadcast receivers that may need to light the screen. It offers a helper that
 * wakes the device and holds a full wake lock for a fixed 5000 ms.
 */
package com.melravel.rdsmsmms.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.PowerManager;

import com.melravel.rdsmsmms.log.Logg;

public abstract class BaseNotificationReceiver extends BroadcastReceiver {

    protected static final int FULL_WAKELOCK_TIMEOUT = 5000;

    protected void fullWakelockWithTimeout(Context aContext) {
        Logg.d(BaseNotificationReceiver.class.getSimpleName() + ": Light up screen with full wake lock. Timeout: " + FULL_WAKELOCK_TIMEOUT + "ms");

        PowerManager pManager;
        PowerManager.WakeLock mWakeLock;
        pManager = (PowerManager) aContext.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at once. ON_AFTER_RELEASE keeps it on a little
        // after release. The timed acquire releases the lock by itself after FULL_WAKELOCK_TIMEOUT
        // ms, so no release call follows.
        mWakeLock = pManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, BaseNotificationReceiver.class.getName());
        mWakeLock.acquire(FULL_WAKELOCK_TIMEOUT);
    }
}

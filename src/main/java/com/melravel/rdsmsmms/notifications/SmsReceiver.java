/*
 * Receives an incoming SMS broadcast and logs it. It then copies all the extras into an intent
 * that starts MessageReceiveService, so the PDUs are decoded and forwarded off the main thread.
 */
package com.melravel.rdsmsmms.notifications;

import android.content.Context;
import android.content.Intent;

import com.melravel.rdsmsmms.log.Logg;

public class SmsReceiver extends BaseNotificationReceiver {

    @Override
    public void onReceive(Context aContext, Intent intent) {
        Logg.d(SmsReceiver.class.getSimpleName()
                + ": New SMS message received. Showing SMS notifications.");
        Intent smsServiceIntent = new Intent(aContext, MessageReceiveService.class);
        smsServiceIntent.putExtras(intent);
        aContext.startService(smsServiceIntent);
    }
}

/*
 * Receives an SMS delivery broadcast and copies all its extras, including the PDUs, into an intent
 * that starts MessageReceiveService. That service parses and forwards the message off the main
 * thread.
 */
package com.melravel.rdsmsmms.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsDeliverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context aContext, Intent anIntent) {
        Intent smsServiceIntent = new Intent(aContext, MessageReceiveService.class);
        smsServiceIntent.putExtras(anIntent);
        aContext.startService(smsServiceIntent);
   }
}

/*
 * Broadcast receiver that only writes a debug log line when its broadcast arrives; the intent
 * contents are not read.
 */
package com.melravel.rdsmsmms.mms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melravel.rdsmsmms.log.Logg;

public class MmsDownloadedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
		Logg.d("MmsDownloadedReceiver: MMS downloaded!");
    }

}

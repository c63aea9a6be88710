/*
 * Callbacks on the messaging library's MmsReceivedReceiver for received MMS results: errors and
 * the byte-array receipt are logged, and the URI-based receipt does nothing.
 */
package com.melravel.rdsmsmms.mms;

import android.content.Context;
import android.net.Uri;

import com.melravel.rdsmsmms.log.Logg;
import com.klinker.android.send_message.MmsReceivedReceiver;

public class MmsReceiveResultReceiver extends MmsReceivedReceiver {

	protected static final int FULL_WAKELOCK_TIMEOUT = 5000;
	
	@Override
	public void onError(final Context context, final String message) {
		Logg.d("MmsReceiveResultReceiver: onError: "+message);
		
	}

	@Override
	public void onMessageReceived(final Context context, final Uri uri) {
	}

	public void onMessageReceived(final Context context, final byte[] response) {
        Logg.d("MmsReceiveResultReceiver - onMessageReceived");
	}

}

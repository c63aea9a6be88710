package com.melravel.rdsmsmms.sms.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Log;

import java.util.ArrayList;

class SmsDefaultSender  extends SmsSender {
	@Override
	protected void onSend(String recipient) {
		// The attempt number is the count of recorded results plus one.
		Log.d("smsmms",String.format("[SmsSender] Send to %s the #%s time",recipient,getSendStatus().getTimesSend(recipient)+1));
		if (isFeedbackEnabled()) {
			sendAndWait(recipient);
		} else {
			send(recipient);
		}
		Log.d("smsmms","[SmsSender] onSend return");
	}
	private void send(String recipient) {
		SmsManager smsMgr = SmsManager.getDefault();
		// divideMessage splits the text into parts that each fit one SMS, and they are sent as one
		// multipart message.
		ArrayList<String> parts = smsMgr.divideMessage(getMessege());
		smsMgr.sendMultipartTextMessage(recipient, null, parts, null, null);
	}
	private void sendAndWait(String recipient) {
		SmsManager smsMgr = SmsManager.getDefault();
		ArrayList<String> parts = smsMgr.divideMessage(getMessege());
		smsMgr.sendMultipartTextMessage(recipient, null, parts, getPendingIntents(recipient, parts.size()), null);
		waitForeReceive();
	}
	private ArrayList<PendingIntent> getPendingIntents(String recipient, int steps) {		
		ArrayList<PendingIntent> intents = new ArrayList<PendingIntent>();
		// With no listeners the list stays empty, so no sent broadcasts are requested.
		if (getListenerCount() > 0) {
			for (int i = 0; i < steps; i++) {
				intents.add(getIntent(getContext(), recipient));
			}
		} 
		return intents;
	}
	/**
	 * Each broadcast carries the recipient in the NUMBER extra. The request code is taken
	 * from the recipient, as extras do not tell PendingIntents apart, so a send to another number
	 * while one is pending does not get that one's PendingIntent.
	 */
	private static PendingIntent getIntent(Context context, String recipient) {
		Intent sentIntent = new Intent(SENT_ACTION);
		sentIntent.putExtra(NUMBER, recipient);
		return PendingIntent.getBroadcast(context, recipient.hashCode(), sentIntent, PendingIntent.FLAG_ONE_SHOT);
	}
}

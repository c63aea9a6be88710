/*
 * Test sender that sends nothing. Without feedback it only logs. With feedback, it starts a thread
 * that waits three seconds and then reports the next scripted result code to the ReceiveBuffer,
 * while the calling thread goes on to waitForeReceive.
 */
package com.melravel.rdsmsmms.sms.util;

import android.app.Activity;
import android.util.Log;

class SmsMockSender extends SmsSender {
	/**
	 * Scripted result codes, used in order, one per feedback send, starting over after the last.
	 * RESULT_FIRST_USER becomes Error in SendStatus.
	 */
	private int mResultCodes[] = new int[] {Activity.RESULT_OK,
			Activity.RESULT_OK,			
			Activity.RESULT_FIRST_USER,
			Activity.RESULT_OK,
			Activity.RESULT_OK,			
			Activity.RESULT_FIRST_USER,
			Activity.RESULT_FIRST_USER,
			Activity.RESULT_FIRST_USER,
			Activity.RESULT_FIRST_USER,
			Activity.RESULT_FIRST_USER,
			Activity.RESULT_FIRST_USER,
			Activity.RESULT_FIRST_USER,
			Activity.RESULT_FIRST_USER,
			Activity.RESULT_FIRST_USER,
			Activity.RESULT_OK,	
			};
	/**
	 * Counts feedback sends. The sixth send takes index 5 and reports RESULT_FIRST_USER, and with
	 * 15 codes the sixteenth send wraps to index 0.
	 */
	private int mMochSendIndex = 0;
	@Override
	protected void onSend(final String recipient) {
		if (!isFeedbackEnabled()) {
			Log.d("smsmms", String.format("[SmsSender] MOCK SENDING TO: %s,%s MSG:%s", recipient, recipient, getMessege()));
			return;
		}
		
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(3000, 0);
					getReceiveBuffer().onAnswere(recipient,mResultCodes[mMochSendIndex++ % mResultCodes.length]);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}					
			}
		});
		Log.d("smsmms", String.format("[SmsSender] MOCK SENDING TO: %s,%s MSG:%s", recipient, recipient, getMessege()));
		thread.start();
		// Called after start, so the answering thread is already running when the caller reaches
		// this point.
		waitForeReceive();
	}
}

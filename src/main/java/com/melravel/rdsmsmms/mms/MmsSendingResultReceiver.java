/*
 * Reports failed MMS sends through Logg.a. Activity.RESULT_OK is -1, so any result code of 0 or
 * above is reported, such as 0 for a cancel.
 */
package com.melravel.rdsmsmms.mms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.melravel.rdsmsmms.log.Logg;
import com.klinker.android.send_message.MmsSentReceiver;

public class MmsSendingResultReceiver extends MmsSentReceiver {
	
	private final static String CONTENT_URI = "content_uri";
	private final static String FILE_PATH = "file_path";

	@Override
	public void onMessageStatusUpdated(final Context context, final Intent intent, final int resultCode) {
		if (resultCode > Activity.RESULT_OK)
			Logg.a("MMS Error: "+Integer.toString(resultCode));
	}

}

/*
 * Turns an OutgoingMms into one library Message and sends it on a new background thread through
 * the system sending path, so sendMms returns at once and reports no outcome. Only the single
 * recipient from getRecipient is used.
 */
package com.melravel.rdsmsmms.mms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.melravel.rdsmsmms.log.Logg;
import com.melravel.rdsmsmms.mms.model.ContentPart;
import com.melravel.rdsmsmms.mms.model.ImagePart;
import com.melravel.rdsmsmms.mms.model.OutgoingMms;
import com.melravel.rdsmsmms.mms.model.TextPart;
import com.melravel.rdsmsmms.util.ImageUtil;
import com.melravel.rdsmsmms.util.StringsUtil;
import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;

import java.io.File;

public class MmsSender {

	public static void sendMms(final OutgoingMms outMms, final Context context) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Settings sendSettings = new Settings();
				sendSettings.setUseSystemSending(true);
				Transaction sendTransaction = new Transaction(context, sendSettings);

				String recipient = outMms.getRecipient();	// TODO: Support for multiple recipients!!!
				
				String text = "";
				String imagePath = "";
				// Each match overwrites the earlier value, so the last text part and the last
				// image part win, and other part kinds are ignored.
				for (ContentPart part : outMms.getParts()) {
					if (part instanceof ImagePart) {
						imagePath = ((ImagePart) part).getImgFilePath();
					} else if (part instanceof TextPart) {
						text = ((TextPart) part).getText();
					}
				}
				Message message = new Message(text, recipient);
				if (!StringsUtil.isNullOrEmpty(imagePath)) {
					// File.length returns 0 for a missing file as well as an empty one, so both
					// are logged and the message is sent without an image.
					long fileLength = new File(imagePath).length();
					if (fileLength > 0) {
						Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
						// Only files over 1 MiB (1,048,576 bytes) are scaled with ImageUtil to 720
						// by 1280. An undecodable file gives a null bitmap, and the message is
						// then sent as text only.
						if (bitmap != null && fileLength > 1024*1024) {
							bitmap = ImageUtil.scaleBitmap(bitmap, 720, 1280);
						}
						if (bitmap != null) {
							message.setImage(bitmap);
						}
					} else {
						Logg.d("No image sent as part of message, either empty or to large: "+imagePath);
					}
				}
				sendTransaction.sendNewMessage(message, Transaction.NO_THREAD_ID);
			}
		}).start();
	}

	public static void reSendMms(final Uri uri, final Context context) {
	}
	
}

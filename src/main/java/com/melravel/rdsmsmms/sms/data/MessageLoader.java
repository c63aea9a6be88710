/*
 * Reads SMS and MMS records from the Android telephony content providers and turns them into
 * message objects, lookups and images. getMessagesFromThisBox gathers text rows and then
 * multimedia rows for one box into a single list, which it sorts newest first. The other public
 * methods resolve single values. Address lookups chain through canonical-address and thread
 * cursors, and MMS text and images are read from the rows of a message's parts. Every query closes
 * its cursor in a finally block, and when a query returns no row the method falls back to a
 * default of -1, 0, "" or null.
 */
package com.melravel.rdsmsmms.sms.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.melravel.rdsmsmms.log.Logg;
import com.melravel.rdsmsmms.sms.util.MessagesCursorCreator;
import com.melravel.rdsmsmms.sms.util.MessagesDataUtil;
import com.melravel.rdsmsmms.sms.util.SmsUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MessageLoader {

	/**
	 * With onlyMmsMessages set, only multimedia rows are added. The resulting list is never null,
	 * and it is empty when both queries return nothing.
	 */
	public static List<IMessage> getMessagesFromThisBox(Context context, int box, boolean onlyMmsMessages) {
		List<IMessage> messages = new ArrayList<IMessage>();
		if (onlyMmsMessages == false) {
			loadSmsToList(messages, context, box);
		}
		// Multimedia drafts are only loaded on KitKat and later
		if (SmsUtil.isKitKatDeviceAtLeast() || box != Message.DRAFTS) { 
			loadMmsToList(messages, context, box);
		}
		
		// Sort messages, newest first
		Collections.sort(messages, new Comparator<IMessage>() {
			@Override
			public int compare(IMessage lhs, IMessage rhs) {
				long lhsDateMillis = lhs.getDateInMillis();
				long rhsDateMillis = rhs.getDateInMillis();
				return (lhsDateMillis > rhsDateMillis) ? -1 : (lhsDateMillis == rhsDateMillis) ? 0 : 1;
			};
		});
		
		return messages;
	}
	
	
	/**
	 * The factory is built once over the cursor, and create() is called once after each
	 * moveToNext. When no cursor is returned the factory still gets a null cursor, but the loop
	 * adds nothing.
	 */
	private static void loadMmsToList(List<IMessage> messages, Context context, int box) {
		MessagesCursorCreator cursorCreator = new MessagesCursorCreator(context);
		Cursor c = null;
		try {
			c = cursorCreator.getMmsCursorForBox(box);
			MessageFactory factory = new MessageFactory(context, c, Message.MessageContent.Multimedia, box);
			while (c != null && c.moveToNext()) {
				messages.add(factory.create());
			}
		} finally {
			if (c != null) c.close();
		}
	}

	/**
	 * This works like loadMmsToList but uses the SMS cursor and Text content, so text rows are
	 * added to the list ahead of multimedia rows.
	 */
	private static void loadSmsToList(List<IMessage> messages, Context context, int box) {
		MessagesCursorCreator cursorCreator = new MessagesCursorCreator(context);
		Cursor c = null;
		try {
			c = cursorCreator.getSmsCursorForBox(box);
			MessageFactory factory = new MessageFactory(context, c, Message.MessageContent.Text, box);
			while (c != null && c.moveToNext()) {
				messages.add(factory.create());
			}
		} finally {
			if (c != null) c.close();
		}
	}
	
	public static String getRecipientAddressForThisThread(long threadId, Context context) {
		long recipientId = getRecipientIdFromThread(threadId, context);
		return getAddressFromRecipientId(recipientId, context);
	}

	/**
	 * When no draft row carries this exact address, the address is trimmed and resolved to a
	 * recipient id, then to a thread id, then to that thread's draft. In that fallback the list
	 * always holds one entry, and the entry is -1 when any step finds no row.
	 */
	public static List<Long> getDraftIdsForThisAddress(String address, Context context) {
		List<Long> drafts = getDraftsFromAddress(address, context);
		if (drafts.size() == 0) {
			long threadId = getThreadIdFromAddress(address.trim(), context);
			drafts = new ArrayList<Long>();
			drafts.add(getDraftFromThreadId(threadId, context));
		}
		return drafts;
	}

	/**
	 * If several drafts share the thread, the last row read wins. The result is -1 when there is
	 * none.
	 */
	private static long getDraftFromThreadId(long threadId, Context context) {
		Uri uri = Uri.parse("content://sms/draft");
		String[] projection = new String[] { "_id" };
		String selection = "thread_id = " + threadId;
		
		long draftId = -1;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, projection, selection, null, null);
			while (c != null && c.moveToNext()) {
				draftId = c.getLong(c.getColumnIndexOrThrow("_id"));
			}
		} finally {
			if (c != null) c.close();
		}
		
		return draftId;
	}
	
	private static List<Long> getDraftsFromAddress(String address, Context context) {
		Uri uri = Uri.parse("content://sms/draft");
		String[] projection = new String[] { "_id" };
		String selection = "address=?";
		
		List<Long> drafts = new ArrayList<Long>();
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, projection, selection, new String[] { address }, null);
			while (c != null && c.moveToNext()) {
				drafts.add(c.getLong(c.getColumnIndexOrThrow("_id")));
			}
		} finally {
			if (c != null) c.close();
		}
		return drafts;
	}

	private static long getThreadIdFromAddress(String address, Context context) {
		long recipientId = getRecipientIdFromAddress(address, context);
		return getThreadIdFromRecipientId(recipientId, context);
	}
	
	/**
	 * This returns the _id of the last matching canonical-address row, or -1 when there is no
	 * match, which then gives a thread id of -1 in getThreadIdFromRecipientId.
	 */
	private static long getRecipientIdFromAddress(String address, Context context) {
		MessagesCursorCreator cursorCreator = new MessagesCursorCreator(context);
		Cursor c = null;
		long recipientId = -1;
		try {
			c = cursorCreator.getCanonicalAddressesCursor(address);
			while(c != null && c.moveToNext()) {
					recipientId = c.getLong(c.getColumnIndexOrThrow("_id")); 
			}
		} finally {
			if (c != null) c.close();
		}
		return recipientId;
	}
	
	/**
	 * This returns "" when no canonical-address row matches the id.
	 */
	private static String getAddressFromRecipientId(long recipientId, Context context) {
		MessagesCursorCreator cursorCreator = new MessagesCursorCreator(context);
		Cursor c = null;
		String address = "";
		try {
			c = cursorCreator.getCanonicalAddressesCursor(recipientId);
			while(c != null && c.moveToNext()) {
					address = c.getString(c.getColumnIndexOrThrow("address")); 
			}
		} finally {
			if (c != null) c.close();
		}
		return address;
	}
	
	private static long getThreadIdFromRecipientId(long recId, Context context) {
		MessagesCursorCreator cursorCreator = new MessagesCursorCreator(context);
		Cursor c = null;
		long threadId = -1;
		try {
			c = cursorCreator.getThreadCursorForRecipientId(recId);
			while(c != null && c.moveToNext()) {
					threadId = c.getLong(c.getColumnIndexOrThrow("_id")); 
			}
		} finally {
			if (c != null) c.close();
		}
		return threadId;
	}

	/**
	 * Unlike the other id lookups, this defaults to 0 rather than -1 when the thread has no row,
	 * and the value is then passed on to getAddressFromRecipientId.
	 */
	private static long getRecipientIdFromThread(long threadId, Context context) {
		MessagesCursorCreator cursorCreator = new MessagesCursorCreator(context);
		Cursor c = null;
		long recipientId = 0;
		try {
			c = cursorCreator.getThreadCursorForId(threadId);
			while(c != null && c.moveToNext()) {
					recipientId = c.getLong(c.getColumnIndexOrThrow("recipient_ids")); 
			}
		} finally {
			if (c != null) c.close();
		}
		return recipientId;
	}

	public static String getMmsAddressForId(long mmsId, Context context, int box) {
		// Received messages take the sender's address, the others the recipient's
		int addressType = (box == Message.INBOX || box == Message.UNREAD) ? MessagesDataUtil.MMS_SENDER_ADDRESS_TYPE : MessagesDataUtil.MMS_RECIPIENT_ADDRESS_TYPE;

		MessagesCursorCreator cursorCreator = new MessagesCursorCreator(context);
		Cursor c = null;
		String address = "";
		try {
			c = cursorCreator.getMmsAddressUriForId(mmsId);
			// An MMS address cursor can hold rows of several types. Only rows of the chosen type
			// count, and the last such row wins.
			while(c != null && c.moveToNext()) {
				int type = c.getInt(c.getColumnIndexOrThrow("type"));
				if (type == addressType) {
					address = c.getString(c.getColumnIndexOrThrow("address")); 
				}
			}
		} finally {
			if (c != null) c.close();
		}
		return address;
	}

	/**
	 * The text of the last part with content type text/plain is kept. The result is "" when the
	 * message has no such part.
	 */
	public static String getMmsTextBody(long messageId, Context context) {
		MessagesCursorCreator cursorCreator = new MessagesCursorCreator(context);
		Cursor c = null;
		String body = "";
		try {
			c = cursorCreator.getMmsPartCursorForMessageId(messageId);
			while (c != null && c.moveToNext()) {
				String contentType = c.getString(c.getColumnIndex("ct"));
				if (contentType.equalsIgnoreCase("text/plain")) {
					body = c.getString(c.getColumnIndexOrThrow("text"));
				}
			}
		} finally {
			if (c != null) c.close();
		}
		return body;
	}

	/**
	 * Each part whose type matches an image type is decoded. The break only leaves the loop over
	 * types, so later parts are still read and the bitmap of the last image part is returned.
	 */
	public static Bitmap getMmsImageContent(long id, Context context) {
		Cursor c = null;
		Bitmap imageContent = null;
		try {
			c = new MessagesCursorCreator(context).getMmsPartCursorForMessageId(id);
			while (c != null && c.moveToNext()) {
				String contentType = c.getString(c.getColumnIndex("ct"));
				for (String imageType : MessagesDataUtil.IMAGE_MIME_TYPES) {
					if (contentType.equalsIgnoreCase(imageType)) {
						imageContent = getMmsImage(c.getString(c.getColumnIndexOrThrow("_id")), context);
						break;
					}
				}
			}
		} finally {
			if (c != null) c.close();
		}
		return imageContent;
	}
	
	/**
	 * This returns the URI of the first image part, and the finally block still closes the cursor
	 * on that early return. It returns null when no part is an image.
	 */
	public static Uri getMmsImageUri(long id, Context context) {
		Cursor c = null;
		try {
			c = new MessagesCursorCreator(context).getMmsPartCursorForMessageId(id);
			while (c != null && c.moveToNext()) {
				String contentType = c.getString(c.getColumnIndex("ct"));
				for (String imageType : MessagesDataUtil.IMAGE_MIME_TYPES) {
					if (contentType.equalsIgnoreCase(imageType)) {
						return Uri.parse(MessageFormat.format("content://mms/part/{0}", c.getString(c.getColumnIndexOrThrow("_id"))));
					}
				}
			}
		} finally {
			if (c != null) c.close();
		}
		return null;
	}

	/**
	 * openInputStream signals a missing part with FileNotFoundException, an IOException, which is
	 * logged here, so the method returns null. Data that BitmapFactory cannot decode also gives
	 * null, and errors when closing the stream are ignored.
	 */
	private static Bitmap getMmsImage(String id, Context context) {
		Uri uri = Uri.parse(MessageFormat.format("content://mms/part/{0}", id));
		Bitmap bitmap = null;
		InputStream is = null;
		try {
			is = context.getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			Logg.d("MessageLoader: Image content could not be decoded to bitmap");
		} finally {
			if (is != null) {
				try { is.close(); }
				catch (IOException ioe) { }
			}
		}
		return bitmap;
	}
	
}

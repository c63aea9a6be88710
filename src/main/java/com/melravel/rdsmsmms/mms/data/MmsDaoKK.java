/*
 * Stores and reads MMS messages through the Android telephony content provider. Saving first looks
 * up the conversation thread for the recipient number, then inserts the message row into the
 * chosen box and takes the new row id from the result. It then inserts the address rows under
 * mms/<id>/addr and each part under mms/<id>/part, writing the part bytes to the URI that each
 * part insert returns. Reading queries the header, part and address tables for one message and
 * hands the three cursors to MmsPduWrapper. The update methods each change one column of an
 * existing message row.
 */
package com.melravel.rdsmsmms.mms.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.melravel.rdsmsmms.log.Logg;
import com.melravel.rdsmsmms.mms.model.MmsPduWrapper;

import java.util.Map;

/**
 * MMS Data Access Object (DAO) for Android KitKat (KK).
 * 
 * The MMS message is built through content values that are stored in the
 * telephony content provider.
 */

public class MmsDaoKK extends MmsDaoBase {
	
	public static final String ADDRESS_TBL = "addr";
	/**
	 * Written to the Telephony.Mms.STATUS column by setUnstartedState.
	 */
	private static final int STATE_UNSTARTED = 0x80;
	private static final String RECIPIENT = "recipient";
	private static final String THREAD_ID = "threadID";
	private static final String PART = "part";
	private Context mContext;
	
	protected MmsDaoKK(Context context) {
		mContext = context;
	}

	public static Uri getUriForPartWithId(long partId) {
		Uri.Builder partUri = Telephony.Mms.CONTENT_URI.buildUpon();
		partUri.appendPath(PART);
        partUri.appendPath(Long.toString(partId));
        return partUri.build();
	}

	@Override
	public Uri saveMmsToInbox(MmsPduWrapper aMmsPdu) {
		return saveMms(Telephony.Mms.Inbox.CONTENT_URI, aMmsPdu);
	}

	@Override
	public Uri saveMmsToOutbox(MmsPduWrapper aMmsPdu) {
		return saveMms(Telephony.Mms.Outbox.CONTENT_URI, aMmsPdu);
	}

	@Override
	public MmsPduWrapper getMmsPduWithUri(Uri messageUri) {
		Cursor messageCursor = null;
		Cursor partsCursor = null;
		Cursor addrCursor = null;
		try {
			// Get the MMS header values
			messageCursor = query(messageUri, null, null, null, null, getContext());

			// Get the MMS parts for this MMS PDU
			long messageDbId = ContentUris.parseId(messageUri);
			Uri.Builder partUri = Telephony.Mms.CONTENT_URI.buildUpon();
			partUri.appendPath(Long.toString(messageDbId));
			partUri.appendPath(PART);
			partsCursor = query(partUri.build(), null, null, null, null, getContext());
			
			// Get the addresses for this MMS message
			Uri.Builder addrUri = Telephony.Mms.CONTENT_URI.buildUpon();
			addrUri.appendPath(Long.toString(messageDbId));
			addrUri.appendPath(ADDRESS_TBL);
			addrCursor = query(addrUri.build(), null, null, null, null, getContext());

			// All three cursors are closed in the finally block right after this returns, so the
			// wrapper must read what it needs in its constructor.
			return new MmsPduWrapper(messageCursor, partsCursor, addrCursor);
			
		} finally {
			if (messageCursor != null) messageCursor.close();
			if (partsCursor != null) partsCursor.close();
			if (addrCursor != null) addrCursor.close();
		}
	}
	
	@Override
	public void setUnstartedState(Uri aMmsUri) {
    	ContentValues contentValues = new ContentValues();
    	contentValues.put(Telephony.Mms.STATUS, STATE_UNSTARTED);
    	update(aMmsUri, contentValues, null, null, mContext);
	}
	
	@Override
	public Context getContext() {
		return mContext;
	}
	
	private Uri saveMms(Uri boxContentUri, MmsPduWrapper mms) {
		// The thread id is set on the wrapper before its message content values are read for the
		// insert; if no thread is found, getThreadId throws and nothing is inserted.
		mms.setDbThreadId(getThreadId(mms.getNumber(), getContext()));
		Uri messageUri = saveMessageAndSetId(boxContentUri, mms, getContext());
		// A refused message insert stops here with null, so no address or part rows are written.
		if (messageUri == null) return null;
		// The address and part URIs are built from the message id set by saveMessageAndSetId, so
		// these steps must come after it.
		saveAddr(mms, getContext());
		
		for (Map.Entry<ContentValues, byte[]> entry : mms.getPartsContents().entrySet()) {
			savePart(mms.getMessageDbId(), entry.getKey(), entry.getValue(), getContext());
		}
		return messageUri;
	}
	
	private static void savePart(long messageId, ContentValues contentVal, byte[] partData, Context context) {
		Uri.Builder partUri = Telephony.Mms.CONTENT_URI.buildUpon();
		partUri.appendPath(Long.toString(messageId));
		partUri.appendPath(PART);

		Uri partResultUri = insert(partUri.build(), contentVal, context);

		// The part row stays even when no bytes are written: an insert that returns null or an
		// empty byte array both skip the write.
		if (partResultUri != null && hasDataToWrite(partData)) {
			writeBytesToUri(partResultUri, partData, context);
		}
	}
	
	private static boolean hasDataToWrite(byte[] partData) {
		// The part data must be non-null.
		return partData.length > 0;
	}
	
	private static Uri saveMessageAndSetId(Uri boxContentUri, MmsPduWrapper mms, Context context) {
		Uri msgResultUri = insert(boxContentUri, mms.getMessageContentValues(), context);
		// The new row id taken from the insert result becomes the id used for the address and part
		// URIs. A refused insert gives null and no id.
		if (msgResultUri != null) mms.setDbMessageId(ContentUris.parseId(msgResultUri));
		return msgResultUri;
	}

	private static void saveAddr(MmsPduWrapper mms, Context context) {
		Uri.Builder messageUri = Telephony.Mms.CONTENT_URI.buildUpon();
		messageUri.appendPath(Long.toString(mms.getMessageDbId()));
		messageUri.appendPath(ADDRESS_TBL);
		Uri resultUri = messageUri.build();
		for (ContentValues contentVal : mms.getAddresContentValues()) {
			insert(resultUri, contentVal, context);
		}
	}
	
	private static long getThreadId(String number, Context context) {
		// This -1 is never returned, because an empty result throws through logAndCrasch.
		long threadId = -1L;
		Uri.Builder conversationUri= Telephony.MmsSms.CONTENT_URI.buildUpon();
		conversationUri.appendPath(THREAD_ID);
		conversationUri.appendQueryParameter(RECIPIENT, number);
		Cursor cursor = null;
		try {
			cursor = query(conversationUri.build(), null, null, null, null, context);
			if (cursor.moveToFirst()) {
				threadId = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.MmsSms._ID));
				Logg.d("MmsDaoKK: Thread id found "+threadId);
			} else {
				Logg.logAndCrasch("MmsDaoKK: No thread found!");
			}
			return threadId;
		} finally {
			if (cursor!=null) cursor.close();
		}
	}

	/**
	 * After a MMS message has been downloaded, the response status is set to the
	 * one that was received as a response to the get.req. 
	 * @param aMmsMessage
	 */
	@Override
	public void updateResponseStatus(Uri aMmsMessage, int aResponseStatus) {
		ContentValues contentVal = new ContentValues();
		contentVal.put(Telephony.Mms.RESPONSE_STATUS, aResponseStatus);
		update(aMmsMessage, contentVal, null, null, getContext());
	}

	/**
	 * Update the message ID of the MMS message
	 * @param aMmsMessage
	 * @param anId
	 */
	@Override
	public void updateMessageId(Uri aMmsMessage, int anId) {
		ContentValues mmsId = new ContentValues();
        // The id is stored in the MESSAGE_ID column of the message row.
        mmsId.put(Telephony.Mms.MESSAGE_ID, anId );
        update(aMmsMessage, mmsId, null, null, getContext());
	}
	
	@Override
	public Uri moveToSent(Uri aMmsMessage) {
		ContentValues values = new ContentValues();
		values.put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_SENT);
		update(aMmsMessage, values, null, null, getContext());
		// Only the box column changes, so the message keeps its URI, and this method returns null
		// in every case.
		return null;
	}

}

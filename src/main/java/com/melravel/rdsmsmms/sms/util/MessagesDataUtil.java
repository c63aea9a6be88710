/*
 * Holds the provider URIs, column names and selection strings shared by the SMS and MMS queries.
 * Its static counters open one or two cursors on the telephony providers, read getCount(), and
 * close the cursors in a finally block even when a later query throws. Counts that span both kinds
 * of message add an SMS box to the matching MMS box. Selections take the form "column=?", with
 * their values bound through selectionArgs.
 */
package com.melravel.rdsmsmms.sms.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class MessagesDataUtil {
    // SMS
    public static final String SMS_URI_STRING = "content://sms/";

    public static final String ID_COLUMN = "_id";

    public static final String ADRESS_COLUMN = "address";

    public static final String BODY_COLUMN = "body";

    public static final String DATE_COLUMN = "date";

    public static final String READ_COLUMN = "read";

    public static final String TYPE_COLUMN = "type";

    public static final String SEEN_COLUMN = "seen";

    public static final String THREAD_ID_COLUMN = "thread_id";

    public static final String PROTOCOL_COLUMN = "protocol";

    public static final String SERVICE_CENTER_COLUMN = "service_center";

    /**
     * Bound-argument selections: the single ? is filled from a one-element selectionArgs array, so
     * READ_SELECTION with {"0"} picks unread rows.
     */
    public static final String ADRESS_SELECTION = ADRESS_COLUMN + "=?";

    public static final String READ_SELECTION = READ_COLUMN + "=?";

    public static final String TYPE_SELECTION = TYPE_COLUMN + "=?";

    public static final String CANONICAL_ADDRESSES_URI_STRING = "content://mms-sms/canonical-addresses";

    public static final String RECIPIENT_ID_COLUMN = "recipient_ids";

    public static final String SMS_ALL_URI_STRING = "content://sms/all";

    public static final String SMS_INBOX_URI_STRING = SMS_URI_STRING + "inbox";

    public static final String SMS_SENT_URI_STRING = SMS_URI_STRING + "sent";

    public static final String SMS_DRAFT_URI_STRING = SMS_URI_STRING + "draft";

    /**
     * Value of the read column for a message not yet read; getUnreadMessagesCount passes it as the
     * argument of READ_SELECTION.
     */
    public static final int SMS_UNREAD = 0;

    /**
     * Box codes used as the box argument of MessagesCursorCreator's box queries; DRAFT_TYPE is
     * also the type value matched in getDraftMessagesCount.
     */
    public static final int INBOX_TYPE = 1;

    public static final int SENT_TYPE = 2;

    public static final int DRAFT_TYPE = 3;

    // MMS
    public static final String MMS_URI_STRING = "content://mms/";

    public static final String MMS_INBOX_URI_STRING = MMS_URI_STRING + "inbox";

    public static final String MMS_SENT_URI_STRING = MMS_URI_STRING + "sent";

    // The MMS provider names its drafts box "drafts", unlike the SMS provider's "draft".
    public static final String MMS_DRAFT_URI_STRING = MMS_URI_STRING + "drafts";

    public static final String MMS_OUTBOX_URI_STRING = MMS_URI_STRING + "outbox";

    public static final String MMS_PART_URI_STRING = "content://mms/part";

    public static final String MMS_ADDRESS_PART_URI_STRING = "content://mms/%d/addr";

    /**
     * Carries a {0} placeholder, which String.format leaves untouched; MessageFormat.format is the
     * call that fills it.
     */
    public static final String MMS_FORMAT_PART_URI_STRING = "content://mms/part/{0}";
    
    public static final String[] IMAGE_MIME_TYPES = new String[] { "image/jpeg", "image/bmp", "image/gif", "image/jpg", "image/png" };

    public static final String TEXT_MIME_TYPE = "text/plain";

    public static final String MMS_MESSAGE_ID_COLUMN = "mid";

    public static final String MMS_TEXT_COLUMN = "text";
    
    public static final String MMS_CONTENT_TYPE_COLUMN = "ct";

    /**
     * Selects the part rows that belong to one MMS, keyed by its mid column.
     */
    public static final String MMS_ID_SELECTION = MMS_MESSAGE_ID_COLUMN + "=?";

    public static final String MMS_SUBJECT_COLUMN = "sub";

    public static final String MMS_MESSAGE_TYPE = "m_type";

    public static final String SPECIFIC_THREAD_URI_STRING = "content://mms-sms/conversations/";

    public static final int MMS_SENDER_ADDRESS_TYPE = 0x89;

    public static final int MMS_RECIPIENT_ADDRESS_TYPE = 0x97;
    
	public static final int MMS_NOTIFICATION_IND_TYPE = 130;
	
	/**
	 * Conversation list URI with the simple=true query parameter; MessagesCursorCreator reads _id
	 * and recipient_ids from it.
	 */
	public static final String THREAD_URI_STRING = "content://mms-sms/conversations?simple=true";
	
	
	/**
	 * Counts the SMS draft-box rows whose type column equals DRAFT_TYPE, bound as "3". Only one
	 * column is projected, since only the row count is used.
	 */
	public static int getDraftMessagesCount(Context context){
		Cursor cursor = null;
		try {
			Uri smsDraftUri = Uri.parse(MessagesDataUtil.SMS_DRAFT_URI_STRING);
			
			String[] projection = new String[] {MessagesDataUtil.TYPE_COLUMN};
			String[] selectionArgs = new String[] {String.valueOf(MessagesDataUtil.DRAFT_TYPE)};
			cursor = context.getContentResolver().query(smsDraftUri, projection, MessagesDataUtil.TYPE_SELECTION, selectionArgs, null);
			int num = cursor.getCount();
			return num;
		    }finally {
		        if (cursor != null) {
		            cursor.close();
		        }
		    }
	}
	/**
	 * Sums the unread rows of the SMS inbox and the MMS inbox, each filtered with read = 0 through
	 * the same projection and arguments; for example, 2 unread SMS and 1 unread MMS return 3. Both
	 * cursors are closed in finally whichever query fails.
	 */
	public static int getUnreadMessagesCount(Context context){
		Cursor c1 = null;
		Cursor c2 = null;
		try {
			Uri smsInboxUri = Uri.parse(MessagesDataUtil.SMS_INBOX_URI_STRING);
			String[] projection = new String[] { MessagesDataUtil.READ_COLUMN };
			String[] selectionArgs = new String[] { String.valueOf(MessagesDataUtil.SMS_UNREAD) };

			int num = 0;
			c1 = context.getContentResolver().query(smsInboxUri, projection, MessagesDataUtil.READ_SELECTION, selectionArgs, null);
			num += c1.getCount();

			Uri mmsInboxUri = Uri.parse(MessagesDataUtil.MMS_INBOX_URI_STRING);
			c2 = context.getContentResolver().query(mmsInboxUri, projection, MessagesDataUtil.READ_SELECTION, selectionArgs, null);
			num += c2.getCount();
			return num;
		}finally {
	        if (c1 != null) {
	            c1.close();
	        }
	        if (c2 != null) {
	        	c2.close();
	        }
	    }
	}
	/**
	 * Total rows in the SMS and MMS inboxes, unfiltered and with all columns.
	 */
	public static int getInboxMessagesCount(Context context){
		Cursor c1 = null;
		Cursor c2 = null;
		try {
			Uri smsInboxUri = Uri.parse(MessagesDataUtil.SMS_INBOX_URI_STRING);
			int num = 0;
			c1 = context.getContentResolver().query(smsInboxUri, null, null, null, null);
			num += c1.getCount();

			Uri mmsInboxUri = Uri.parse(MessagesDataUtil.MMS_INBOX_URI_STRING);
			c2 = context.getContentResolver().query(mmsInboxUri, null, null, null, null);
			num += c2.getCount();
			return num;
		    }finally {
		        if (c1 != null) {
		            c1.close();
		        }
		        if (c2 != null) {
		        	c2.close();
		        }
		    }
	}
	/**
	 * Total rows in the SMS and MMS sent boxes; the empty selectionArgs array goes with a null
	 * selection, so nothing is filtered.
	 */
	public static int getSentMessagesCount(Context context){
		Cursor c1 = null;
		Cursor c2 = null;
		try {
			Uri smsInboxUri = Uri.parse(MessagesDataUtil.SMS_SENT_URI_STRING);
			int num = 0;
			String[] selectionArgs = new String[0];
			c1 = context.getContentResolver().query(smsInboxUri, null, null, selectionArgs, null);
			num += c1.getCount();

			Uri mmsInboxUri = Uri.parse(MessagesDataUtil.MMS_SENT_URI_STRING);
			c2 = context.getContentResolver().query(mmsInboxUri, null, null, selectionArgs, null);
			num += c2.getCount();
			return num;
		    }finally {
		        if (c1 != null) {
		            c1.close();
		        }
		        if (c2 != null) {
		        	c2.close();
		        }
		    }
	}
}

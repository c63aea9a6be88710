/*
 * SMS-only set of provider URIs, column names and selections, with two counters that each open a
 * cursor, read getCount() and close it in finally. The unread count covers only the SMS inbox,
 * unlike MessagesDataUtil.getUnreadMessagesCount, which adds unread MMS.
 */
package com.melravel.rdsmsmms.sms.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class SmsDataUtil {
	//SMS
    public static final String SMS_URI_STRING = "content://sms/";
    public static final String ID_COLUMN = "_id";
    public static final String ADRESS_COLUMN = "address";
    public static final String DATE_COLUMN = "date";
    public static final String BODY_COLUMN = "body";
    public static final String READ_COLUMN = "read";
    /**
     * Filled with SMS_UNREAD, bound as "0", to match unread rows.
     */
    public static final String READ_SELECTION = SmsDataUtil.READ_COLUMN+"=?";
    public static final String TYPE_COLUMN = "type";
    public static final String TYPE_SELECTION = SmsDataUtil.TYPE_COLUMN+"=?";
    public static final String SEEN_COLUMN = "seen";
    public static final String THREAD_ID_COLUMN = "thread_id";
    public static final String PROTOCOL_COLUMN = "protocol";
    public static final String SERVICE_CENTER_COLUMN = "service_center";

    public static final String ADRESS_SELECTION = ADRESS_COLUMN + "=?";
    public static final String CANONICAL_ADDRESSES_URI_STRING = "content://mms-sms/canonical-addresses";
    public static final String RECIPIENT_ID_COLUMN = "recipient_ids";
    public static final String THREAD_URI_STRING = "content://mms-sms/conversations?simple=true";

    public static final String ALL_SMS_URI_STRING = "content://sms/all";
    public static final String INBOX_URI_STRING = SMS_URI_STRING + "inbox";
    public static final String SENT_URI_STRING = SMS_URI_STRING + "sent";
    public static final String DRAFT_URI_STRING = SMS_URI_STRING + "draft";

    public static final int SMS_UNREAD = 0;
	public static final int INBOX_TYPE = 1;
    public static final int SENT_TYPE = 2;
    public static final int DRAFT_TYPE = 3;
    /**
     * Counts the draft-box rows whose type equals DRAFT_TYPE, passed as the string "3"; the single
     * projected column is enough because only the row count is used.
     */
    public static int getDraftMessagesCount(Context context){
    	Cursor cursor = null;
    	try {
		Uri smsDraftUri = Uri.parse(SmsDataUtil.DRAFT_URI_STRING);
		
		String[] projection = new String[] { SmsDataUtil.TYPE_COLUMN };
		String[] selectionArgs = new String[] {String.valueOf(SmsDataUtil.DRAFT_TYPE)};
		cursor = context.getContentResolver().query(smsDraftUri, projection, SmsDataUtil.TYPE_SELECTION, selectionArgs, null);
		int num = cursor.getCount();
		return num;
	    }finally {
	        if (cursor != null) {
	            cursor.close();
	        }
	    }
    }
	/**
	 * Counts rows of the SMS inbox with read = 0; the cursor is closed in finally whether or not
	 * getCount runs.
	 */
	public static int getUnreadMessagesCount(Context context){
		Cursor cursor = null;
		try {
			Uri smsInboxUri = Uri.parse(SmsDataUtil.INBOX_URI_STRING);
			String[] projection = new String[] { SmsDataUtil.READ_COLUMN };
			String[] selectionArgs = new String[] {String.valueOf(SmsDataUtil.SMS_UNREAD)};
			cursor = context.getContentResolver().query(smsInboxUri, projection, SmsDataUtil.READ_SELECTION, selectionArgs, null);
			return cursor.getCount();
		}finally {
			if (cursor != null) {
				cursor.close();
			}
	    }
    }
}

package com.melravel.rdsmsmms.sms.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.melravel.rdsmsmms.notifications.SmsStatusBarNotifications;

public class TextMessage extends Message {

	private static final long serialVersionUID = 1968454865602133670L;

	private long mThreadId;
	
	public TextMessage() {
	}

	/**
	 * The box is set before anything else because the draft check below depends on it. The date
	 * column is taken as milliseconds with no scaling, unlike the MMS date in seconds.
	 */
	public TextMessage(Context context, Cursor c) {
		setBoxFromThisDbType(c.getInt(c.getColumnIndexOrThrow("type")));
		setId(c.getLong(c.getColumnIndexOrThrow("_id")));
		if (getBox() == DRAFTS) {
			setAddressForDraft(c, context);
		} else {
			setAddress(c.getString(c.getColumnIndexOrThrow("address")));
		}
		setBody(c.getString(c.getColumnIndexOrThrow("body")));
		setDateInMillis(c.getLong(c.getColumnIndexOrThrow("date")));
		setUnread(c.getInt(c.getColumnIndexOrThrow("read")) == 0);
		mThreadId = c.getLong(c.getColumnIndexOrThrow("thread_id"));
	}

	/**
	 * Notifications are refreshed after the update so that they reflect the new read state.
	 */
	public void saveReadStatus(Context context) {
		ContentValues values = new ContentValues();
        values.put("read", !isUnread());
        values.put("seen", !isUnread());
        String where = "_id=" + getId();
        Uri uri = Uri.parse("content://sms/");
		context.getContentResolver().update(uri, values, where, null);
		SmsStatusBarNotifications.updateNotifications(context, false);
	}

	public boolean delete(Context context) {
		// true means the delete was issued.
		if (getId() != NOT_SAVED_ID) {
			Uri uri = Uri.parse("content://sms/" + getId());
			context.getContentResolver().delete(uri, null, null);
			return true;
		}
		return false;
	}
	
	public Uri getUri() {
		return Uri.parse("content://sms/" + getId());
	}

	public long getThreadId() {
		return mThreadId;
	}
	
	public Bitmap getImagePart(Context context) {
		return null;
	}

	public String getSubject() {
		return null;
	}
	
	public void setSubject(String subject) {
	}

	@Override
	public boolean isMultimediaMessage() {
		return false;
	}

	@Override
	public boolean isRetrieved() {
		return true;
	}

	@Override
	public byte[] getImagePartAsByteArray() {
		return null;
	}
}

/*
 * Builds one Message from the stored context and cursor. The content type picks TextMessage or
 * MultimediaMessage, and only MultimediaMessage is given the box type.
 */
package com.melravel.rdsmsmms.sms.data;

import android.content.Context;
import android.database.Cursor;

public class MessageFactory {
	
	private Message.MessageContent mMessageContentType;
	private int mBoxType = Message.INBOX;
	private Context mContext;
	private Cursor mCursor;
	
	public MessageFactory(Context context, Cursor cursor, Message.MessageContent messageContentType, int boxType) {
		mContext = context;
		mCursor = cursor;
		mMessageContentType = messageContentType;
		mBoxType = boxType;
	}
	
	public Message create() {
		// The content type must be non-null, because switching on a null enum throws
		// NullPointerException. The default branch serves no current enum value.
		switch (mMessageContentType) {
		case Text:
			return new TextMessage(mContext, mCursor);
		case Multimedia:
			return new MultimediaMessage(mContext, mCursor, mBoxType);
		default:
			return new TextMessage(mContext, mCursor);
		}
	}
}

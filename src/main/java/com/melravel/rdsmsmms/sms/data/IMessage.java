package com.melravel.rdsmsmms.sms.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.Serializable;

/**
 * Contract for a stored SMS or MMS message. It covers plain accessors for address, contact, body,
 * dates, box and ids, and Context-taking operations for display text, speech, images, contact
 * lookup, deletion and read status. Because it extends Serializable, implementations must keep
 * their fields serializable.
 */
public interface IMessage extends Serializable {
	public String getAddress();

	public String getContact();

	public String getSubject();

	public String getText();

	public void setSubject(String subject);

	public void setContact(String contact);

	public void setAddress(String address);

	public void setBody(String body);

	public long getDateInMillis();

	public void setDateInMillis(long dateInMillis);

	public long getId();

	public void setId(long id);

	public String getMessageId();

	public void setMessageId(String id);

	public int getBox();

	public void setBox(int box);

	public long getThreadId();

	/**
	 * Message implements this as at most the first 40 characters of the body.
	 */
	public String getPreview();

	/**
	 * In Message this becomes true once setContact has been called, even with null.
	 */
	public boolean isContactLoaded();

	public boolean isRetrieved();

	public boolean isMultimediaMessage();

	public boolean canBeAnswered();

	public boolean isUnread();

	public void setUnread(boolean unread);

	public void markAsRead();

	public Uri getUri();

	public String getDateString(Context context);

	public long getDate();

	public String getSpeakText(Context context);

	public Bitmap getImagePart(Context applicationContext);
	
	public byte[] getImagePartAsByteArray();

	public void cleanUpDraft(Context context);

	public boolean syncLoadContactInfo(Context context);

	public String getBody();

	public boolean delete(Context context);

	public void saveReadStatus(Context context);

	public String getInternationalFormatAddress();
	
	public String getImageUri();

}

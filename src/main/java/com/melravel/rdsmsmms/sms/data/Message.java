/*
 * Abstract base for messages that holds the shared fields: body, address, contact name, date, box
 * type, database id, message id and unread flag. From these it derives display text, a short
 * preview, speech text and an internationally formatted number. The box constants double as
 * database type values, and setBoxFromThisDbType and getDbType translate between the two.
 */
package com.melravel.rdsmsmms.sms.data;

import android.content.Context;
import android.database.Cursor;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.melravel.rdsmsmms.sms.util.SmsUtil;
import com.melravel.rdsmsmms.util.StringsUtil;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.io.Serializable;
import java.util.Locale;

public abstract class Message implements IMessage, Serializable {
	private static final long serialVersionUID = 6859349564136038777L;

	/**
	 * Box numbers that are also stored as database types. UNREAD has no database counterpart and
	 * maps to DRAFTS in both directions.
	 */
	public static final int INBOX = 1;
	public static final int SENT = 2;
	public static final int DRAFTS = 3;
	public static final int UNREAD = 4;
	/**
	 * Marks a message that has no database id yet; mId starts with this value.
	 */
	protected static final int NOT_SAVED_ID = -1;

	private static final int PREVIEW_LENGTH = 40;

	public enum MessageContent {Text, Multimedia};
	
	private String mBody;

	private String mContact;

	private String mAddress;

	private long mDateInMillis;

	private int mBoxType;

	private boolean mIsContactLoaded;

	private long mId = NOT_SAVED_ID;

	private String mMessageId = "";

	private boolean mUnread;

	public String getAddress() {
		return mAddress;
	}

	public long getDate() {
		return mDateInMillis;
	}

	public int getBox() {
		return mBoxType;
	}

	public long getId() {
		return mId;
	}

	public String getMessageId() {
		return mMessageId;
	}

	public void setId(long id) {
		mId = id;
	}

	public void setMessageId(String id) {
		mMessageId = id;
	}

	public void setBox(int boxType) {
		this.mBoxType = boxType;
	}

	/**
	 * Any type other than 1 to 3, including UNREAD (4), becomes DRAFTS.
	 */
	protected void setBoxFromThisDbType(int type) {
		switch (type) {
		case INBOX:
			this.mBoxType = INBOX;
			break;
		case SENT:
			this.mBoxType = SENT;
			break;
		case DRAFTS:
			this.mBoxType = DRAFTS;
			break;
		default:
			this.mBoxType = DRAFTS;
			break;
		}
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public void setBody(String body) {
		mBody = body;
	}

	public String getBody() {
		return mBody;
	}

	/**
	 * Prefers the contact name and falls back to the raw address. The result is null when neither
	 * is set.
	 */
	public String getText() {
		if (mContact != null) {
			return mContact;
		}
		return mAddress;
	}

	public void setContact(String contact) {
		mContact = contact;
		// The loaded flag is set whatever value is passed, null included.
		mIsContactLoaded = true;
	}
	
	public boolean isContactLoaded() {
		return mIsContactLoaded;
	}

	/**
	 * Inverse of setBoxFromThisDbType: any box other than INBOX or SENT is written as DRAFTS.
	 */
	protected int getDbType() {
		if (mBoxType == INBOX) {
			return INBOX;
		} else if (mBoxType == SENT) {
			return SENT;
		} else {
			return DRAFTS;
		}
	}

	public String getPreview() {
		// The body must be non-null. Example: a 50-character body gives its first 40 characters,
		// and a 40-character body is returned whole.
		return mBody.length() >= PREVIEW_LENGTH ? mBody.substring(0, PREVIEW_LENGTH) : mBody;
	}

	public boolean canBeAnswered() {
		// True only for a non-empty address that PhoneNumberUtils accepts as a global phone
		// number.
		return !StringsUtil.isNullOrEmpty(mAddress) ? PhoneNumberUtils.isGlobalPhoneNumber(mAddress) : false;
	}

	public long getDateInMillis() {
		return mDateInMillis;
	}

	public void setDateInMillis(long dateInMillis) {
		mDateInMillis = dateInMillis;
	}

	public String getContact() {
		return mContact;
	}

	public boolean isUnread() {
		return mUnread;
	}

	public void setUnread(boolean unread) {
		mUnread = unread;
	}

	public void markAsRead() {
		mUnread = false;
	}

	protected void setAddressForDraft(Cursor c, Context context) {
		String address = c.getString(c.getColumnIndexOrThrow("address"));
		if(StringsUtil.isNullOrEmpty(address)) {
			c.getLong(c.getColumnIndexOrThrow("thread_id"));
		}
		setAddress(address);
	}

	public boolean syncLoadContactInfo(Context context) {
		if(StringsUtil.isNullOrEmpty(mAddress)) {
			return false;
		}
		if(mContact != null) {
			return  true;
		} else {
			return false;
		}
	}

	public void cleanUpDraft(Context context) {
		StringsUtil.isNullOrEmpty(getAddress());
	}

	/**
	 * Parses with the default locale's country as the region and formats in INTERNATIONAL style.
	 * If parsing fails, the input is kept. In either case all spaces are removed, so "+1
	 * 202-555-0100" becomes "+1202-555-0100".
	 */
	private static String formatToInternatiolPhoneNumber(String number) {
		String countryCode = Locale.getDefault().getCountry();
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		PhoneNumber phoneNumber = null;
		try {
			phoneNumber = phoneUtil.parseAndKeepRawInput(number,countryCode);
			number = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
		} catch (NumberParseException e) {
			Log.w("smsmms","Message: Could not parse SMS phone number to International format");
		}
		return number.replace(" ", "");
	}
	
	public String getInternationalFormatAddress() {
		return formatToInternatiolPhoneNumber(getAddress());
	}

	public String getDateString(Context context) {
		return SmsUtil.getSmsMmsDateString(mDateInMillis, context);
	}

	/**
	 * Builds the name or spaced-out number, then the date string, then the preview, separated by
	 * single spaces. When the contact is null, the address must be non-null.
	 */
	public String getSpeakText(Context context) {
		StringBuilder sb = new StringBuilder();
		if (mContact == null) {
			// Space out every character so the number is read digit by digit
			sb.append(mAddress.replace("", " "));
		} else {
			sb.append(mContact);
		}
		sb.append(" ").append(getDateString(context)).append(" ").append(getPreview());
		
		return sb.toString();
	}
	
	public String getImageUri() {
		return null;
	}

}

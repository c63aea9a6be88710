package com.melravel.rdsmsmms.sms.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.melravel.rdsmsmms.log.Logg;
import com.melravel.rdsmsmms.mms.model.ContentPart;
import com.melravel.rdsmsmms.mms.model.ImagePart;
import com.melravel.rdsmsmms.mms.model.MmsPduWrapper;
import com.melravel.rdsmsmms.mms.model.TextPart;
import com.melravel.rdsmsmms.sms.util.MessagesDataUtil;
import com.melravel.rdsmsmms.util.ImageUtil;
import com.melravel.rdsmsmms.util.StringsUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class MultimediaMessage extends Message {

	private static final long serialVersionUID = -8990648618078969836L;
	
	private String mSubject;
	private int mMessageType;
	private String mImageUri;
	private long mThreadId;
	
	private byte[] mImageByteArray = null;

	/**
	 * The box is set first because loadAddress picks the sender or recipient address by box, and
	 * the id is loaded before the two lookups that query by it.
	 */
	public MultimediaMessage(Context context, Cursor c, int box) {
		setBox(box);
		loadIdAndInitialValues(c);
		loadAddress(context);
		loadTextPart(context);
	}
	
	public MultimediaMessage(Context context, MmsPduWrapper wrapper, int box) {
		setBox(box);
		ContentValues contentValues = wrapper.getMessageContentValues();
		
		setDateInMillis(contentValues.getAsLong("date_sent"));
		setUnread(true);
		setSubject("");
		mMessageType = contentValues.getAsInteger("m_type");
		mThreadId = contentValues.getAsLong("thread_id");
		// The message id must be set before the parts loop, because storeImage names its folder
		// after it. Of several parts, the last text part and the last stored image path win. An
		// image that fails to store leaves the path "".
		setMessageId(contentValues.getAsString("m_id"));
		setAddress(wrapper.getNumber());
		String textBody = "";
		
		List<ContentPart> partsList = wrapper.getPartsList();
		if (partsList != null && partsList.size() > 0) {
			for (ContentPart part : partsList) {
				if (part instanceof TextPart) {
					textBody = ((TextPart)part).getText();
				} else if (part instanceof ImagePart) {
					mImageUri = storeImage(((ImagePart)part).getData(context));
				}
			}
		}
		
		setBody(textBody);
	}
	
	public MultimediaMessage(String messageId, String to, String msgBody, String imagePartUri) {
		mMessageType = 0;
		setMessageId(messageId);
		setAddress(to);
		setBody(msgBody);
		mImageUri = imagePartUri;
		
		// The file is re-encoded as PNG so its bytes can be handed out without a provider lookup.
		// PNG ignores the quality of 100. The bitmap is recycled once copied. A missing or
		// non-image file decodes to null and leaves no bytes.
		if (StringsUtil.isNullOrEmpty(imagePartUri) == false) {
			Bitmap b = BitmapFactory.decodeFile(imagePartUri);
			if (b != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				b.compress(Bitmap.CompressFormat.PNG, 100, stream);
				mImageByteArray = stream.toByteArray();
				b.recycle();
			}
		}
		
	}

	/**
	 * The bytes are written unchanged into a new temp file, named with a to_pc prefix and a .png
	 * suffix, in /sdcard/temp/<msgId>/. The method returns the file's absolute path, or "" after
	 * logging when the id check or any write fails.
	 */
	private String storeImage(byte[] data) {
		try {
			String msgId = getMessageId();
			if (!isStorageDirectoryInTempFolder(msgId)) {
				throw new IOException("Message id does not name a folder in the temp folder: " + msgId);
			}
			String dir = getStorageDirectory(msgId);			
			File tempFile = File.createTempFile("to_pc", ".png", new File(dir));
			try (FileOutputStream fos = new FileOutputStream(tempFile)) {
				fos.write(data);
			}
			
			Logg.d("Bitmap written to " + tempFile);
			
			return tempFile.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			Logg.exception(e);
		}
		return "";
	}

	/**
	 * Both paths are made canonical so that ".." and symlinks are resolved before the comparison.
	 * For example, "abc" resolves to /sdcard/temp/abc, whose parent is the root, so the result is
	 * true. "../x" resolves to /sdcard/x and "a/b" to /sdcard/temp/a/b, and both give false.
	 */
	private static boolean isStorageDirectoryInTempFolder(String msgId) throws IOException {
		File root = new File("/sdcard/temp/").getCanonicalFile();
		File dir = new File(root, String.valueOf(msgId)).getCanonicalFile();
		return root.equals(dir) || root.equals(dir.getParentFile());
	}

	String getStorageDirectory(String msgId) {
		String path = "/sdcard/temp/" + msgId + "/";
		File dir = new File(path);
		// mkdirs also creates a missing temp folder, and its result is ignored. If the folder still
		// cannot be made, createTempFile throws and storeImage returns "".
		dir.mkdirs();
		return path;
	}

	private void loadAddress(Context context) {
		setAddress(MessageLoader.getMmsAddressForId(getId(), context, getBox()));
	}

	private void loadTextPart(Context context) {
		setBody(MessageLoader.getMmsTextBody(getId(), context));
	}

	private void loadIdAndInitialValues(Cursor c) {
		setId(c.getLong(c.getColumnIndexOrThrow("_id")));
		// The MMS date column is in seconds
		setDateInMillis(c.getLong(c.getColumnIndexOrThrow("date")) * 1000L);
		setUnread(c.getInt(c.getColumnIndexOrThrow("read")) == 0);
		setSubject(c.getString(c.getColumnIndexOrThrow("sub")));
		mMessageType = c.getInt(c.getColumnIndexOrThrow("m_type"));
		mThreadId = c.getLong(c.getColumnIndexOrThrow("thread_id"));
	}

	public String getSubject() {
		return mSubject;
	}

	public void setSubject(String subject) {
		mSubject = subject;
	}
	
	/**
	 * read and seen are both set from the unread flag, and only the row with this id is updated.
	 */
	public void saveReadStatus(Context context) {
		ContentValues values = new ContentValues();
		values.put("read", !isUnread());
		values.put("seen", !isUnread());
		String where = "_id=" + getId();
		Uri uri = Uri.parse("content://mms/");
		context.getContentResolver().update(uri, values, where, null);
	}
	
	public boolean delete(Context context) {
		// true means the delete was issued, not that a row was removed.
		if (getId() != NOT_SAVED_ID) {
			Uri uri = Uri.parse("content://mms/" + getId());
			context.getContentResolver().delete(uri, null, null);
			return true;
		}
		return false;
	}
	
	/**
	 * Bytes decoded in the path-based constructor take priority. Otherwise the image is read from
	 * the provider by id.
	 */
	public Bitmap getImagePart(Context context) {
		if (mImageByteArray != null) {
			return ImageUtil.getBitmap(mImageByteArray);
		}
		return MessageLoader.getMmsImageContent(getId(), context);
	}
	
	@Override
	public byte[] getImagePartAsByteArray() {
		return mImageByteArray;
	}

	public String getImageUri() {
		return mImageUri;
	}
	
	public boolean isRetrieved() {
		// A notification indication's content has not been downloaded yet
		return mMessageType != MessagesDataUtil.MMS_NOTIFICATION_IND_TYPE;
	}
	
	public boolean isMultimediaMessage() {
		return true;
	}

	public Uri getUri() {
		return Uri.parse("content://mms/" + getId());
	}

	public long getThreadId() {
		return mThreadId;
	}
	
}

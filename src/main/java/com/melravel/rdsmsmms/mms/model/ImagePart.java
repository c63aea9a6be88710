package com.melravel.rdsmsmms.mms.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;

import com.melravel.rdsmsmms.log.Logg;
import com.melravel.rdsmsmms.util.ImageUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * ImagePart records information of an image and returns the content bytes.
 */
public class ImagePart extends ContentPart {

	private static final int STANDARD_IMG_COMPRESSION_QUALITY = 95;
	private static final int MINIMUM_IMG_COMPRESSION_QUALITY = 50;
	private static final int MAX_SIZE = 302200;
	private static final int MAX_HEIGHT = 480;
	private static final int MAX_WIDTH = 640;
	private static final long serialVersionUID = -5400435783462606216L;
	
	private String mImgFilePath;
	// Kept as a String because android.net.Uri is not Serializable.
	private String mContentUri;
	private byte[] mContentByte = null;
	
	/**
	 * Constructor
	 * 
	 * @param imageFilePath Path of the image file
	 */
	public ImagePart(String imageFilePath) {
		this.mImgFilePath = imageFilePath;
	}

	/**
	 * Constructor
	 * 
	 * @param imageUri Uri of the image file
	 */
	public ImagePart(Uri imageUri) {
		this.mContentUri = imageUri.toString();
	}

	/**
	 * Constructor
	 * 
	 * @param content Image content bytes
	 */
	public ImagePart(byte[] content) {
		this.mContentByte = content;
	}

	@Override
	public byte[] getData(Context context) { 
		// Bytes given to the constructor are returned as is, with no scaling or recompression.
		if (mContentByte != null)
			return mContentByte;

		Bitmap bitmap = ImageUtil.getBitmap(mImgFilePath != null ? mImgFilePath : mContentUri, context, MAX_WIDTH, MAX_HEIGHT);
		ByteArrayOutputStream byteArrayOutputStream = null;
		
		try {
			
			byteArrayOutputStream = new ByteArrayOutputStream();
			bitmap.compress(CompressFormat.JPEG, STANDARD_IMG_COMPRESSION_QUALITY, byteArrayOutputStream);
			int size = byteArrayOutputStream.size();
			Logg.d("ImagePart: Image file size = " + size + " after first compression attempt");
			// There is only one retry, so the result may still exceed MAX_SIZE.
			if (size > MAX_SIZE) {
				// Scale the quality down in proportion to how far the size exceeds the limit
				int newQ = STANDARD_IMG_COMPRESSION_QUALITY * MAX_SIZE / size;
				// For example, a size of 604400 gives 95*302200/604400 = 47, which is raised to
				// the floor of 50.
				newQ = Math.max(newQ, MINIMUM_IMG_COMPRESSION_QUALITY);
				Logg.d("ImagePart: Compress 2nd time with quality = " + newQ);

				// A fresh stream keeps the first attempt's bytes out of the result.
				byteArrayOutputStream = new ByteArrayOutputStream();
				bitmap.compress(CompressFormat.JPEG, newQ, byteArrayOutputStream);
				size = byteArrayOutputStream.size();
				Logg.d("ImagePart: Image file size = " + size + " after second compression attempt");
			}
			
			return byteArrayOutputStream.toByteArray();
		} finally {
			// The bitmap is recycled once compressed and must not be used afterwards.
			if (bitmap != null)
				bitmap.recycle();
			if (byteArrayOutputStream != null) {
				try {
					byteArrayOutputStream.close();
				} catch (IOException e) {}
			}
		}
	}

	/**
	 * Get image uri
	 */
	public Uri getImgUri() {
		return mContentUri != null ? Uri.parse(mContentUri) : null;
	}

	/**
	 * Get image file path
	 */
	public String getImgFilePath() {
		return mImgFilePath;
	}
}

/*
 * Shared base for the MMS data access objects. Its static helpers wrap ContentResolver insert,
 * update and query with a debug log before and after each call, and writeBytesToUri streams raw
 * part data into a provider URI. createDao always returns an MmsDaoKK, which builds its provider
 * work on these helpers.
 */
package com.melravel.rdsmsmms.mms.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.melravel.rdsmsmms.log.Logg;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public abstract class MmsDaoBase implements MmsDao {

	public static MmsDaoBase createDao(Context context) {
		return new MmsDaoKK(context);
	}
	
	/**
	 * Do insert in resolver and log the result.
	 * @param uri
	 * @param contentValues
	 * @return the result uri.
	 */
	protected static Uri insert(Uri uri, ContentValues contentValues, Context context) {
		Logg.d("MmsDaoBase: insert(" + uri + ", " + contentValues + ")");
		// Returns the provider's result unchanged, which can be null when the row is refused.
		Uri result = context.getContentResolver().insert(uri, contentValues);
		Logg.d("MmsDaoBase: insertc done with result + " + result);
		return result;
	}

	protected static int update(Uri uri, ContentValues contentValues, String where, String[] selectionArgs, Context context) {
		Logg.d("MmsDaoBase: update(" + uri + ", " + contentValues  + ", where " + where + ", args "+ selectionArgs + ")");
		int numberOfUpdates = context.getContentResolver().update(uri, contentValues, where, selectionArgs);
		Logg.d("MmsDaoBase: update done with result " + numberOfUpdates);
		return numberOfUpdates;
	}

	protected static Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, Context context) {
		Logg.d("MmsDaoBase: query(" + uri + ", " + projection + ", " + selection + ", " + selectionArgs + ", " + sortOrder + ")");
		Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
		// The caller owns the returned cursor and must close it; the count is read only for the
		// log.
		Logg.d("MmsDaoBase: query done with " + cursor.getCount() + " results");
		return cursor;
	}

	protected static void writeBytesToUri(Uri uri, byte[] data, Context context) {
		Logg.d("MmsDaoBase: Writing data for part to uri = " + uri.toString());
		OutputStream os = null;
		try {
			// Any open or write failure ends in logAndCrasch, which throws a RuntimeException; the
			// finally block still closes the stream as that exception leaves.
			os = context.getContentResolver().openOutputStream(uri);
			os.write(data);
		} catch (FileNotFoundException e) {
			Logg.logAndCrasch("MmsDaoBase: caused a FileNotFoundException", e);
		} catch (IOException e) {
			Logg.logAndCrasch("MmsDaoBase: caused a IOException", e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					// A close failure is only logged, so no exception reaches the caller for it.
					Logg.d("MmsDaoBase: Could not close OutputStream while sasving data part.");
				}
			}
		}
	}

	@Override
	public void deleteUri(Uri uri) {
		ContentResolver cr = getContext().getContentResolver();
		// Nothing is returned, and the deleted row count is only logged, so a count of 0 for an
		// unknown URI passes without notice.
		int rows = cr.delete(uri, null, null);
		Logg.d("MmsDaoBase: Deleted " + uri.toString() + " with result " + rows);
	}
	
}

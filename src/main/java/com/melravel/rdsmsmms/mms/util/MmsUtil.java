/*
 * Static helpers for MMS handling. They convert strings to and from bytes in the MMS charset
 * (UTF-8, MIBenum 106) or ISO-8859-1. They also convert between second and millisecond timestamps,
 * and copy an image from a content Uri into a messaging folder under the SD card path. Both UTF-8
 * conversions read their charset name from getMmsCharsetMimeName.
 */
package com.melravel.rdsmsmms.mms.util;

import android.content.Context;
import android.net.Uri;

import com.melravel.rdsmsmms.log.Logg;
import com.melravel.rdsmsmms.util.SmsMmsUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

public class MmsUtil {

    private static final String MESSAGING_PATH = "/messaging";

    /**
     * A null array makes the String constructor throw NullPointerException, and that case returns
     * null. If the charset name were rejected, the empty string would be returned.
     */
    public static String toUTF8String(byte[] data) {
        String str = "";
        try {
            str = new String(data, getMmsCharsetMimeName());
        } catch (NullPointerException e) {
            return null;
        } catch (UnsupportedEncodingException ignore) {
        }
        return str;
    }

    public static byte[] toUTF8Bytes(String aString) {
        byte[] bytes = new byte[0];
        try {
            // If the charset name is rejected, the exception is swallowed and an empty array is
            // returned.
            bytes = aString.getBytes(getMmsCharsetMimeName());
        } catch (UnsupportedEncodingException ignore) {
        }
        return bytes;
    }

    public static long getMmsDate() {
        // MMS dates are whole seconds. Integer division drops the remainder, so 1234567 ms gives
        // 1234.
        return System.currentTimeMillis() / 1000;
    }

    public static long fromMmsTime(long mmsTime) {
        // The inverse of getMmsDate, except for the dropped milliseconds: 1234 s gives 1234000 ms.
        return mmsTime * 1000;
    }

    public static byte[] toISOBytes(String aString) {
        return aString.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Opens the Uri through the content resolver and copies its bytes into a new .jpg file named
     * by getNewImageFullPath. Returns true on success, and logs and returns false if opening or
     * copying throws.
     */
    public static boolean saveImageToReceivedFolder(Uri srcSavedImageUri, Context context) {
        try {
            InputStream imageIs = context.getContentResolver().openInputStream(srcSavedImageUri);
            File imageFile = new File(getNewImageFullPath());
            FileUtils.copyInputStreamToFile(imageIs, imageFile);
            forceUpdateMediaLibrary(context);
            return true;
        } catch (FileNotFoundException e) {
            Logg.exception(e);
            return false;
        } catch (IOException e) {
            Logg.exception(e);
            return false;
        }
    }

    // MIBenum of UTF-8
    public static int getMmsCharset() {
        return 106;
    }

    public static String getMmsCharsetMimeName() {
        return "utf-8";
    }

    public static String getMessagingPath() {
        return SmsMmsUtil.getSdCardPath() + MESSAGING_PATH;
    }

    private static String getNewImageFullPath() {
        // Names the file after the current millisecond time, for example getMessagingPath() +
        // "/1700000000000.jpg".
        return getMessagingPath() + "/" + System.currentTimeMillis() + ".jpg";
    }

    private static void forceUpdateMediaLibrary(Context context) {
    }
}

package com.melravel.rdsmsmms;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;
import com.melravel.rdsmsmms.stubs.SmsServiceStub;
import com.melravel.rdsmsmms.stubs.TelephonyProviderStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Puts the telephony stand-ins in place for a test, with the app as the default SMS app, and
 * writes messages into the provider as a phone would hold them.
 */
public class TestTelephony {

    /** Registers the stand-ins and returns SmsManager's shadow with its last sends cleared. */
    public static ShadowSmsManager install() {
        Robolectric.setupContentProvider(TelephonyProviderStub.class, "sms;mms;mms-sms");
        ShadowServiceManager.addBinderService("isms", ISms.class, new SmsServiceStub());
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
        ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
        smsManager.clearLastSentMultipartTextMessageParams();
        smsManager.clearLastSentMultimediaMessageParams();
        return smsManager;
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** An SMS in a box (inbox, sent, draft); the date is in milliseconds. */
    public static long insertSms(String box, String address, String body, long date, boolean read) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("read", read ? 1 : 0);
        return ContentUris.parseId(resolver().insert(Uri.parse("content://sms/" + box), values));
    }

    /** An unread MMS in the inbox from a sender, with a text part and an image part; the date is in seconds. */
    public static long insertMms(String from, String text, byte[] image, long date, String contentLocation)
            throws IOException {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("ct_l", contentLocation);
        values.put("m_type", 132);
        long id = ContentUris.parseId(resolver().insert(Uri.parse("content://mms/inbox"), values));
        values = new ContentValues();
        values.put("address", from);
        values.put("type", 137);
        resolver().insert(Uri.parse("content://mms/" + id + "/addr"), values);
        values = new ContentValues();
        values.put("ct", "text/plain");
        values.put("text", text);
        resolver().insert(Uri.parse("content://mms/" + id + "/part"), values);
        values = new ContentValues();
        values.put("ct", "image/png");
        Uri imagePart = resolver().insert(Uri.parse("content://mms/" + id + "/part"), values);
        try (OutputStream out = resolver().openOutputStream(imagePart)) {
            out.write(image);
        }
        return id;
    }
}

/*
 * Inserts SMS rows into the system SMS provider's sent, draft and inbox URIs, each with address,
 * date, body and a type constant from MessagesDataUtil. save picks the target from the message's
 * box and dates the row with the message's own date. Incoming radio messages are stored from the
 * raw SmsMessage fields by a separate method that uses the current time.
 */
package com.melravel.rdsmsmms.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.telephony.SmsMessage;

import com.melravel.rdsmsmms.sms.data.IMessage;
import com.melravel.rdsmsmms.sms.data.Message;
import com.melravel.rdsmsmms.sms.util.MessagesDataUtil;

public class SmsSaver {

    public static void saveToSent(Context c, IMessage msg, long msgTime) {
        final Uri uri = Uri.parse("content://sms/sent");
        final ContentValues values = new ContentValues();
        values.put("address", msg.getAddress());
        values.put("date", msgTime);
        values.put("body", msg.getBody());
        values.put("type", MessagesDataUtil.SENT_TYPE);
        c.getContentResolver().insert(uri, values);
    }

    /**
     * Only drafts store the international-format address; the other boxes store getAddress as is.
     */
    public static void saveToDrafts(Context c, IMessage msg, long msgTime) {
        final Uri uri = Uri.parse("content://sms/draft");
        final ContentValues values = new ContentValues();
        values.put("address", msg.getInternationalFormatAddress());
        values.put("date", msgTime);
        values.put("body", msg.getBody());
        values.put("type", MessagesDataUtil.DRAFT_TYPE);
        c.getContentResolver().insert(uri, values);
    }

    /**
     * Stored as already read and seen; returns the URI the provider gives for the new row.
     */
    public static Uri saveToInbox(Context c, IMessage msg, long msgTime) {
        Uri uri;
        uri = Uri.parse("content://sms/inbox");
        final ContentValues values = new ContentValues();
        values.put("address", msg.getAddress());
        values.put("date", msgTime);
        values.put("body", msg.getBody());
        values.put("type", MessagesDataUtil.INBOX_TYPE);
        values.put("read", 1);
        values.put("seen", 1);
        return c.getContentResolver().insert(uri, values);

    }

    /**
     * Same inbox URI and type as saveToInbox, but read and seen are 0, so the message counts as
     * new.
     */
    public static void savetoUnread(Context c, IMessage msg, long msgTime) {
        final Uri uri = Uri.parse("content://sms/inbox");
        final ContentValues values = new ContentValues();
        values.put("address", msg.getAddress());
        values.put("date", msgTime);
        values.put("body", msg.getBody());
        values.put("type", MessagesDataUtil.INBOX_TYPE);
        values.put("read", 0);
        values.put("seen", 0);
        c.getContentResolver().insert(uri, values);
    }

    /**
     * UNREAD is stored as an unread inbox row with type 1, not as type 4. Any other box value
     * saves nothing.
     */
    public static void save(Context c, IMessage msg) {
        // Every branch passes the message's own date as the stored date.
        switch (msg.getBox()) {
            case Message.INBOX:
                saveToInbox(c, msg, msg.getDate());
                break;
            case Message.DRAFTS:
                saveToDrafts(c, msg, msg.getDate());
                break;
            case Message.SENT:
                saveToSent(c, msg, msg.getDate());
                break;
            case Message.UNREAD:
                savetoUnread(c, msg, msg.getDate());
                break;
        }
    }

    /**
     * Dated with the current device time rather than a time from the message, and no type column
     * is set. It records the protocol identifier and service center of the received message; the
     * body comes from the caller.
     */
    public static void saveIncomingSms(final Context context, final SmsMessage message, final String messageBody) {
        final ContentValues values = new ContentValues();
        values.put("address", message.getDisplayOriginatingAddress());
        values.put("date", System.currentTimeMillis());
        values.put("body", messageBody);
        values.put("protocol", message.getProtocolIdentifier());
        values.put("read", 0);
        values.put("seen", 0);
        values.put("service_center", message.getServiceCenterAddress());

        final Uri uri = Uri.parse("content://sms/inbox");
        context.getContentResolver().insert(uri, values);
    }
}

/*
 * Writes SMS rows into the system SMS content provider. Each helper builds a ContentValues with
 * address, date and body and inserts it under the sent, draft or inbox path. save picks the helper
 * from a message's box and uses the message's own date. saveIncomingSms stores a received
 * SmsMessage with the current time.
 */
package com.melravel.rdsmsmms.sms.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.telephony.SmsMessage;

import com.melravel.rdsmsmms.sms.data.IMessage;
import com.melravel.rdsmsmms.sms.data.Message;

public class SmsSaver {

    /**
     * The date is stored as given; SmsSendService passes System.currentTimeMillis() when saving
     * after a send.
     */
    public static void saveToSent(Context c, IMessage sms, long date) {
        Uri sentUri = Uri.parse("content://sms/sent");
        ContentValues values = new ContentValues();
        values.put("address", sms.getAddress());
        values.put("date", date);
        values.put("body", sms.getBody());
        values.put("type", MessagesDataUtil.SENT_TYPE);
        c.getContentResolver().insert(sentUri, values);
    }
    
    /**
     * Unlike the other helpers, this one stores the address in the international format the
     * message reports.
     */
    public static void saveToDrafts(Context c, IMessage sms, long date) {
        Uri draftUri = Uri.parse("content://sms/draft");
        ContentValues values = new ContentValues();
        values.put("address", sms.getInternationalFormatAddress());
        values.put("date", date);
        values.put("body", sms.getBody());
        values.put("type", MessagesDataUtil.DRAFT_TYPE);
        c.getContentResolver().insert(draftUri, values);
    }

    /**
     * Stored as already read and seen. Unlike the other helpers, it passes back the Uri that
     * insert returns.
     */
    public static Uri saveToInbox(Context c, IMessage sms, long date) {
        Uri inboxUri = Uri.parse("content://sms/inbox");
        ContentValues values = new ContentValues();
        values.put("address", sms.getAddress());
        values.put("date", date);
        values.put("body", sms.getBody());
        values.put("type", MessagesDataUtil.INBOX_TYPE);
        values.put("read", 1);
        values.put("seen", 1);
        return c.getContentResolver().insert(inboxUri, values);
    }
    
    /**
     * Same path and type as saveToInbox, but with read and seen set to 0, so the message shows as
     * new.
     */
    public static void savetoUnread(Context c, IMessage sms, long date) {
        Uri inboxUri = Uri.parse("content://sms/inbox");
        ContentValues values = new ContentValues();
        values.put("address", sms.getAddress());
        values.put("date", date);
        values.put("body", sms.getBody());
        values.put("type", MessagesDataUtil.INBOX_TYPE);
        values.put("read", 0);
        values.put("seen", 0);
        c.getContentResolver().insert(inboxUri, values);
    }
    
    /**
     * UNREAD is saved into the inbox as unread. An unknown box writes nothing.
     */
    public static void save(Context c, IMessage sms) {
        switch (sms.getBox()) {
        case Message.INBOX:
            saveToInbox(c, sms, sms.getDate());
            break;
        case Message.SENT:
            saveToSent(c, sms, sms.getDate());
            break;
        case Message.DRAFTS:
            saveToDrafts(c, sms, sms.getDate());
            break;
        case Message.UNREAD:
            savetoUnread(c, sms, sms.getDate());
            break;
        default:
            break;
        }
    }

    /**
     * Uses the sender's display address and the time of saving, not the message's own timestamp.
     * The text comes from msgText rather than from the SmsMessage, and no type column is written.
     */
    public static void saveIncomingSms(Context c, SmsMessage sms,
            String msgText) {
        // Add SMS to Inbox Content Providers
        ContentValues values = new ContentValues();
        values.put("address", sms.getDisplayOriginatingAddress());
        values.put("date", System.currentTimeMillis());
        values.put("body", msgText);
        values.put("protocol", sms.getProtocolIdentifier());
        values.put("read", 0);
        values.put("seen", 0);
        values.put("service_center", sms.getServiceCenterAddress());
        Uri uri = Uri.parse("content://sms/inbox");
        c.getContentResolver().insert(uri, values);
    }
}

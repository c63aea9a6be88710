/*
 * Fills the telephony test provider with messages in several boxes and reads them back through
 * MessageLoader. The tests check newest-first order, unread marking, the box counts from
 * MessagesDataUtil and that a message's uri points at its own row. They also check that saving
 * read status clears the status-bar notification. setUp stores two inbox SMS (one read, one
 * unread), one unread inbox MMS, one sent SMS and one draft SMS.
 */
package com.melravel.rdsmsmms.sms.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.melravel.rdsmsmms.MainActivity;
import com.melravel.rdsmsmms.R;
import com.melravel.rdsmsmms.TestPc;
import com.melravel.rdsmsmms.TestTelephony;
import com.melravel.rdsmsmms.notifications.SmsStatusBarNotifications;
import com.melravel.rdsmsmms.sms.util.MessagesDataUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageLoaderTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestTelephony.install();
        TestTelephony.insertSms("inbox", "+4670111", "old and read", 1_000_000L, true);
        TestTelephony.insertSms("inbox", "+4670222", "new", 3_000_000L, false);
        // The MMS date is 2_000 while the SMS dates are in milliseconds. It loads as 2000000, so
        // MMS dates are multiplied by 1000, which places this MMS between the two inbox SMS.
        TestTelephony.insertMms("+4670333", "a picture", new byte[] {1, 2, 3}, 2_000L, "http://mmsc/m1");
        TestTelephony.insertSms("sent", "+4670444", "sent one", 500_000L, true);
        TestTelephony.insertSms("draft", "+4670555", "draft one", 600_000L, true);
    }

    private List<String> load(int box) {
        List<String> rows = new ArrayList<>();
        // Turns each message into one string: kind, address, body, date in milliseconds, and "
        // unread" when it applies. A whole box can then be compared as a single string.
        for (IMessage m : MessageLoader.getMessagesFromThisBox(mContext, box, false)) {
            rows.add((m.isMultimediaMessage() ? "mms " : "sms ") + m.getAddress() + " " + m.getBody() + " "
                    + m.getDateInMillis() + (m.isUnread() ? " unread" : ""));
        }
        return rows;
    }

    @Test
    public void boxesListMessagesNewestFirstAndAreCounted() {
        // Newest first: 3000000, then the MMS at 2000000, then 1000000. The UNREAD box keeps the
        // same order but drops the read SMS.
        assertEquals("[sms +4670222 new 3000000 unread, mms +4670333 a picture 2000000 unread,"
                + " sms +4670111 old and read 1000000]", load(Message.INBOX).toString());
        assertEquals("[sms +4670222 new 3000000 unread, mms +4670333 a picture 2000000 unread]",
                load(Message.UNREAD).toString());
        // The counts must agree with the lists: 2 unread (the new SMS and the MMS), 3 in the
        // inbox, 1 sent and 1 draft.
        assertEquals(2, MessagesDataUtil.getUnreadMessagesCount(mContext));
        assertEquals(3, MessagesDataUtil.getInboxMessagesCount(mContext));
        assertEquals(1, MessagesDataUtil.getSentMessagesCount(mContext));
        assertEquals(1, MessagesDataUtil.getDraftMessagesCount(mContext));
    }

    @Test
    public void draftsListTheMmsDraftsAndNotTheOutbox() {
        ContentValues values = new ContentValues();
        // The provider turns a box segment into msg_box = its index + 1, so the drafts row gets 3
        // and the outbox row gets 4.
        values.put("date", 700L);
        mContext.getContentResolver().insert(Uri.parse("content://mms/drafts"), values);
        values.put("date", 800L);
        mContext.getContentResolver().insert(Uri.parse("content://mms/outbox"), values);
        // The MMS draft has no address or body and loads as unread because read defaults to 0. At
        // 700 seconds, which is 700000 ms, it comes before the SMS draft at 600000. The outbox MMS
        // at 800 must not be listed.
        assertEquals("[mms   700000 unread, sms +4670555 draft one 600000]", load(Message.DRAFTS).toString());
    }

    @Test
    public void textMessageUriNamesItsRow() {
        // get(0) is the only sent message, "sent one". Its uri must select that row and no other.
        IMessage sent = MessageLoader.getMessagesFromThisBox(mContext, Message.SENT, false).get(0);
        try (Cursor c = mContext.getContentResolver().query(sent.getUri(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("sent one", c.getString(c.getColumnIndexOrThrow("body")));
        }
    }

    @Test
    public void readStatusIsSavedAndTheNotificationFollowsTheUnreadMessages() {
        ShadowNotificationManager notifications = shadowOf(mContext.getSystemService(NotificationManager.class));
        // With two unread messages stored, one notification must appear. It may be posted later,
        // so it is waited for.
        SmsStatusBarNotifications.updateNotifications(mContext, true);
        assertTrue(TestPc.waitFor(() -> notifications.size() == 1));
        Notification notification = notifications.getAllNotifications().get(0);
        // Tapping the notification must open MainActivity, and its channel must be one that has
        // been created.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("SMS", shadowOf(notification).getContentTitle());
        assertEquals("New message", shadowOf(notification).getContentText());
        assertEquals(R.drawable.ic_sleep, notification.getSmallIcon().getResId());
        assertTrue(notifications.getNotificationChannels().stream()
                .anyMatch(channel -> channel.getId().equals(notification.getChannelId())));

        List<IMessage> unread = MessageLoader.getMessagesFromThisBox(mContext, Message.UNREAD, false);
        // the MMS first, as only an SMS's saveReadStatus updates the notification
        Collections.reverse(unread);
        for (IMessage m : unread) {
            m.markAsRead();
            m.saveReadStatus(mContext);
        }
        // After saving, no message is unread, but all three stay in the inbox because marking as
        // read does not move them.
        assertEquals(0, load(Message.UNREAD).size());
        assertEquals(3, load(Message.INBOX).size());
        // The notification must disappear once the last unread message is saved as read.
        assertTrue(TestPc.waitFor(() -> notifications.size() == 0));
    }
}

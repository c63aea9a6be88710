/*
 * Handles an incoming MMS WAP push. It parses the push PDU for its content location. A background
 * thread then polls the system MMS table once a second, up to 30 times, until a row with that
 * location exists. Whether or not the row is found, it then loads unread messages. If the first
 * one is a multimedia message, it broadcasts it to the PC service in this package and marks it
 * read.
 */
package com.melravel.rdsmsmms.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.provider.Telephony;

import com.melravel.rdsmsmms.BTAndroidPcService;
import com.melravel.rdsmsmms.log.Logg;
import com.melravel.rdsmsmms.sms.data.IMessage;
import com.melravel.rdsmsmms.sms.data.Message;
import com.melravel.rdsmsmms.sms.data.MessageLoader;
import com.google.android.mms.pdu_alt.GenericPdu;
import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.PduPersister;

import java.util.List;

public class MmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The work moves to a new thread because the wait below can last about 30 seconds, far
        // longer than onReceive should block.
        runNotificationDownloadedThread(context, intent);
    }

    private void runNotificationDownloadedThread(final Context context, final Intent intent) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String location = getLocation(context, intent);
                // An empty location means the push PDU could not be parsed, and nothing is sent.
                if (location.length() > 0) {
                    boolean notificationIsDownloaded = false;
                    int nTry = 0;

                    int MAX_RETRIES = 30;
                    // Each miss sleeps 1000 ms, so the loop gives up after 30 misses, about 30 s.
                    // An interrupted sleep is printed and still counts as a try.
                    while (!notificationIsDownloaded && nTry < MAX_RETRIES) {
                        notificationIsDownloaded = doesNotificationExist(context, location);
                        if (!notificationIsDownloaded) {
                            try {
                                Logg.d("notification _NOT_ downloaded for: " + location);
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            nTry++;
                        }
                    }
                    // Runs whether or not a stored row was found within the retries.
                    sendUnreadMessage(context);
                } else {
                    Logg.d("MmsReceiver: Problems handling WAP PUSH!");
                }
            }
        });
        t.start();
    }

    private String getLocation(Context aContext, Intent anIntent) {
        byte[] data = anIntent.getByteArrayExtra("data");
        GenericPdu pdu = new PduParser(data).parse();
        // The parser gives null for a PDU it cannot read, which here becomes an empty location.
        return pdu != null ? PduPersister.getPduPersister(aContext).getContentLocationFromPduHeader(pdu) : "";
    }

    private static boolean doesNotificationExist(Context context, String location) {
        // The Telephony.Mms provider constants need KitKat. On older versions this check returns
        // false, and the loop runs all 30 tries.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            String[] selectionArgs = new String[]{location};
            String[] selectionFields = new String[]{"_id"};

            // Matches rows whose ct_l column, the content location, equals the pushed location.
            // Only _id is fetched, since only the row count matters.
            Cursor mmsCursor = SqliteWrapper.query(context,
                                                   context.getContentResolver(),
                                                   Telephony.Mms.CONTENT_URI,
                                                   selectionFields,
                                                   "ct_l" + " = ?",
                                                   selectionArgs,
                                                   null);
            try {
                if (mmsCursor != null && mmsCursor.getCount() > 0) {
                    return true;
                }
            } finally {
                if (mmsCursor != null) {
                    mmsCursor.close();
                }
            }
        }
        return false;
    }

    private static void sendUnreadMessage(Context context) {
        // Only the first message in the unread list is considered. Its date in milliseconds
        // becomes its message id before sending. Marking it read and saving that status keeps a
        // later push from picking it up again as unread.
        List<IMessage> messages = MessageLoader.getMessagesFromThisBox(context, Message.UNREAD, true);
        if (messages.size() > 0) {
            Intent msgIntent = new Intent(BTAndroidPcService.ACTION_MESSAGE_TO_PC);
            msgIntent.setPackage(context.getPackageName());
            IMessage msg = messages.get(0);
            if (msg.isMultimediaMessage()) {
                msg.setMessageId(Long.toString(msg.getDateInMillis()));
                msgIntent.putExtra(BTAndroidPcService.MESSAGE_CONTENT, msg);
                context.sendBroadcast(msgIntent);

                msg.markAsRead();
                msg.saveReadStatus(context);
            }
        }
    }
}

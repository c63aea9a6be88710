/*
 * Handles each SMS broadcast passed on by the receivers, on the IntentService worker thread. It
 * decodes the PDUs in the extras into SMS parts and joins their bodies. The result is wrapped in a
 * MultimediaMessage and broadcast to the PC service within this package. getSmsFromIntent must run
 * before sendSMSToBTService, because it fills the mSms and mMultiPartMessageBody fields that the
 * send step reads.
 */
package com.melravel.rdsmsmms.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.melravel.rdsmsmms.BTAndroidPcService;
import com.melravel.rdsmsmms.sms.data.MultimediaMessage;

public class MessageReceiveService extends IntentService {

    private static final String SERVICE_NAME = "HandiMessageReceiveService";
    private static final int FULL_WAKELOCK_TIMEOUT = 5000;

    private SmsMessage mSms;
    private String mMultiPartMessageBody;

    public MessageReceiveService()
    {
        super(SERVICE_NAME);
    }

    @Override
    protected void onHandleIntent(Intent anIntent)
    {
        getSmsFromIntent(anIntent);
        sendSMSToBTService();
    }

    private void getSmsFromIntent(Intent anIntent)
    {
        Bundle bundle = anIntent.getExtras();
        if (bundle != null)
        {
            // A long SMS arrives as several PDUs under "pdus", one per part. They are decoded and
            // joined in array order.
            Object[] pdus = (Object[]) bundle.get("pdus");
            SmsMessage[] messages = new SmsMessage[pdus.length];

            for (int i = 0; i < pdus.length; i++)
            {
                messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
            }

            // Timestamp and sender come from the first part; the body joins all parts.
            mSms = messages[0];
            mMultiPartMessageBody = getFullMessageBody(messages);
        }
    }

    private void sendSMSToBTService() {
        Intent messageIntent = new Intent(BTAndroidPcService.ACTION_MESSAGE_TO_PC);
        messageIntent.setPackage(getPackageName());
        // The MultimediaMessage is built from the first part's timestamp in milliseconds as a
        // decimal string, its sender address, the joined body and an empty final argument.
        MultimediaMessage multimediaMessage = new MultimediaMessage(Long.toString(mSms.getTimestampMillis()),
                                                                    mSms.getOriginatingAddress(),
                                                                    mMultiPartMessageBody, "");
        messageIntent.putExtra(BTAndroidPcService.MESSAGE_CONTENT, multimediaMessage);
        sendBroadcast(messageIntent);
    }

    /**
     * Concatenates each part's display body in order. For example, parts "Hel" and "lo" give
     * "Hello".
     */
    private static String getFullMessageBody(SmsMessage[] aMessages)
    {
        StringBuffer buffer = new StringBuffer();
        for (SmsMessage m : aMessages)
        {
            buffer.append(m.getDisplayMessageBody());
        }
        return buffer.toString();
    }
}

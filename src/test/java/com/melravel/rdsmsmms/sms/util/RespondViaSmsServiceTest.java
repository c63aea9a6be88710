/*
 * Sends "respond via message" replies through RespondViaSmsService and SmsSendService into the
 * SmsManager shadow. It then plays the radio's part by firing each sent PendingIntent with a
 * result code. The reply must be filed in sent on success and in draft on failure, and each of two
 * pending replies must be filed by its own result. A reply with no number or no text must start no
 * send. TestTelephony.install returns the ShadowSmsManager that these checks read.
 */
package com.melravel.rdsmsmms.sms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;

import com.melravel.rdsmsmms.TestPc;
import com.melravel.rdsmsmms.TestTelephony;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RespondViaSmsServiceTest {
    private final Application mContext = RuntimeEnvironment.getApplication();
    private ShadowSmsManager mSmsManager;
    private ServiceController<SmsSendService> mSendService;

    @Before
    public void setUp() {
        mSmsManager = TestTelephony.install();
        // One SmsSendService is created per test and receives every send intent. A second reply
        // therefore reaches the same running instance while the first is still pending, which is
        // what the third test relies on.
        mSendService = Robolectric.buildService(SmsSendService.class).create();
    }

    /** Hands the reply to RespondViaSmsService, then starts the running SmsSendService with it, as Android would. */
    private boolean respond(String uri, String text) {
        Intent intent = new Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse(uri));
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        RespondViaSmsService service = Robolectric.buildService(RespondViaSmsService.class, intent).create().startCommand(0, 1).get();
        // Waiting until RespondViaSmsService has stopped itself means a missing start request
        // really means it chose not to send.
        assertTrue(TestPc.waitFor(() -> shadowOf(service).isStoppedBySelf()));
        // peekNextStartedService only looks at the request without taking it. If none was
        // recorded, the reply did not lead to a send.
        if (shadowOf(mContext).peekNextStartedService() == null) {
            return false;
        }
        Intent sendIntent = shadowOf(mContext).getNextStartedService();
        // The shadow only records the start request, so the test delivers the intent to the
        // running SmsSendService itself.
        mSendService.withIntent(sendIntent).startCommand(0, 1);
        return true;
    }

    /** The SMS sent to the number, answered by the radio with resultCode. */
    private void sendAndAnswer(int resultCode) throws Exception {
        assertTrue(respond("smsto:+46701234567", "Can't talk now"));
        assertTrue(TestPc.waitFor(() -> mSmsManager.getLastSentMultipartTextMessageParams() != null));
        ShadowSmsManager.TextMultipartParams sms = mSmsManager.getLastSentMultipartTextMessageParams();
        assertEquals("+46701234567", sms.getDestinationAddress());
        // The parts are joined so the check does not depend on how many parts SmsManager split the
        // text into.
        assertEquals("Can't talk now", String.join("", sms.getParts()));
        // Fires only the first part's sent intent with resultCode, standing for the radio's report
        // on the send.
        sms.getSentIntents().get(0).send(mContext, resultCode, null);
    }

    private List<String> box(String box) {
        List<String> rows = new ArrayList<>();
        Uri uri = Uri.parse("content://sms/" + box);
        try (Cursor c = mContext.getContentResolver().query(uri, null, null, null, null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndexOrThrow("address")) + ": "
                        + c.getString(c.getColumnIndexOrThrow("body")));
            }
        }
        return rows;
    }

    @Test
    public void replyThatGoesOutIsFiledInSent() throws Exception {
        sendAndAnswer(Activity.RESULT_OK);
        // Filing happens after the result arrives, so the sent box is waited for. The draft box
        // must stay empty.
        assertTrue(TestPc.waitFor(() -> box("sent").size() == 1));
        assertEquals("[+46701234567: Can't talk now]", box("sent").toString());
        assertEquals(0, box("draft").size());
    }

    @Test
    public void replyThatFailsIsFiledInDrafts() throws Exception {
        sendAndAnswer(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertTrue(TestPc.waitFor(() -> box("draft").size() == 1));
        assertEquals("[+46701234567: Can't talk now]", box("draft").toString());
        assertEquals(0, box("sent").size());
    }

    @Test
    public void replyStartedWhileAnotherIsPendingIsFiledWithItsOwnResult() throws Exception {
        assertTrue(respond("smsto:+46701234567", "Can't talk now"));
        assertTrue(TestPc.waitFor(() -> mSmsManager.getLastSentMultipartTextMessageParams() != null));
        ShadowSmsManager.TextMultipartParams first = mSmsManager.getLastSentMultipartTextMessageParams();
        assertTrue(respond("smsto:+46709876543", "Call you later"));
        // The last-sent params change to a new object once the second reply has been handed to
        // SmsManager.
        assertTrue(TestPc.waitFor(() -> mSmsManager.getLastSentMultipartTextMessageParams() != first));
        // The results are answered out of order: the second reply fails first, then the first
        // succeeds. Each must still be filed by its own result, the first in sent and the second
        // in draft.
        mSmsManager.getLastSentMultipartTextMessageParams().getSentIntents().get(0)
                .send(mContext, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        first.getSentIntents().get(0).send(mContext, Activity.RESULT_OK, null);
        assertTrue(TestPc.waitFor(() -> box("sent").size() + box("draft").size() == 2));
        assertEquals("[+46701234567: Can't talk now]", box("sent").toString());
        assertEquals("[+46709876543: Call you later]", box("draft").toString());
    }

    @Test
    public void replyWithoutNumberOrTextSendsNothing() {
        // "smsto:" carries no number, and the next call gives no text. In both cases no
        // SmsSendService start is recorded, so respond returns false.
        assertFalse(respond("smsto:", "Can't talk now"));
        assertFalse(respond("smsto:+46701234567", null));
    }
}

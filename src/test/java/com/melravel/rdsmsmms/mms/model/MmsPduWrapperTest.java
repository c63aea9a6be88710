/*
 * Tests MmsPduWrapper in both directions: building a send request from an OutgoingMms, and parsing
 * raw PDU bytes. Output is checked against the wrapper's own parser and also against the library's
 * PduParser, so the encoding is not only self-consistent. notificationInd hand-builds incoming
 * notifications, using writeText for zero-terminated ASCII strings, for the tests of field access
 * and of the notify response. Other tests cover shrinking a large image file and input that is not
 * a PDU.
 */
package com.melravel.rdsmsmms.mms.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.mms.pdu_alt.NotifyRespInd;
import com.google.android.mms.pdu_alt.PduHeaders;
import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.SendReq;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MmsPduWrapperTest {
    private static final byte[] IMAGE = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, (byte) 0xFF, (byte) 0xD9};

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void sendReqRoundTripsThroughBothParsers() {
        // The text holds a non-ASCII letter, so both readers must decode it as UTF-8 for the
        // assertions to match.
        OutgoingMms mms = new OutgoingMms.Builder().addRecipient("+46701234567")
                .addPart(new TextPart("Hej på dig")).addPart(new ImagePart(IMAGE)).build();
        byte[] bytes = new MmsPduWrapper(mms, mContext).getSendReqBytes(mContext);

        MmsPduWrapper parsed = new MmsPduWrapper(bytes);
        assertEquals(MmsPduWrapper.SEND_REQ, parsed.getMessageType());
        assertEquals("+46701234567", parsed.getNumber());
        List<ContentPart> parts = parsed.getPartsList();
        assertEquals("Hej på dig", ((TextPart) parts.get(0)).getText());
        assertArrayEquals(IMAGE, parts.get(1).getData(mContext));

        // an independent reader: the served library's parser
        SendReq sendReq = (SendReq) new PduParser(bytes, true).parse();
        assertEquals("+46701234567", sendReq.getTo()[0].getString());
        assertEquals(2, sendReq.getBody().getPartsNum());
        assertEquals("Hej på dig", new String(sendReq.getBody().getPart(0).getData(), StandardCharsets.UTF_8));
        assertArrayEquals(IMAGE, sendReq.getBody().getPart(1).getData());
    }

    @Test
    public void aLargeImageFileIsShrunkToFitThePart() throws Exception {
        File file = new File(mContext.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 1400 x 1000 PNG is written to a file, so this part is built from a path rather
            // than from bytes.
            Bitmap.createBitmap(1400, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        OutgoingMms mms = new OutgoingMms.Builder().addRecipient("+46701234567").addPart(new ImagePart(file.getPath())).build();
        // The request is built, parsed back by the wrapper, and the first part's data is taken as
        // the image that would be sent.
        byte[] jpeg = new MmsPduWrapper(new MmsPduWrapper(mms, mContext).getSendReqBytes(mContext)).getPartsList().get(0).getData(mContext);

        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The test accepts a width above 400 and at most 640, and a height of at most 480. On
        // failure the message gives the size found, as "WxH".
        assertTrue(sent.getWidth() + "x" + sent.getHeight(), sent.getWidth() > 400 && sent.getWidth() <= 640 && sent.getHeight() <= 480);
    }

    @Test
    public void notificationGivesItsFieldsAndANotifyResponse() {
        MmsPduWrapper notification = new MmsPduWrapper(notificationInd("T42", "+4670111", "http://mmsc/m1"));
        assertEquals(MmsPduWrapper.NOTIFICATION_IND, notification.getMessageType());
        assertEquals("+4670111", notification.getNumber());
        assertEquals("http://mmsc/m1", notification.getContentLocation());

        // The response is read twice: by the library parser for the transaction id and status, and
        // by the wrapper, which must give back the same id.
        byte[] response = notification.getRespInd(MmsPduWrapper.PduStatus.RETRIEVED, mContext);
        NotifyRespInd resp = (NotifyRespInd) new PduParser(response, true).parse();
        assertEquals("T42", new String(resp.getTransactionId(), StandardCharsets.UTF_8));
        assertEquals(PduHeaders.STATUS_RETRIEVED, resp.getStatus());
        assertEquals("T42", new MmsPduWrapper(response).getTransactionId());
    }

    @Test
    public void notificationWithoutSenderGivesAnEmptyNumber() {
        // Without a sender block the number comes back as an empty string rather than null.
        assertEquals("", new MmsPduWrapper(notificationInd("T43", null, "http://mmsc/m2")).getNumber());
    }

    @Test
    public void bytesThatAreNoPduLeaveTheWrapperEmpty() {
        // Neither unparsable text nor an empty array makes the constructor throw; both leave the
        // wrapper uninitialized.
        assertFalse(new MmsPduWrapper("not a pdu".getBytes(StandardCharsets.UTF_8)).isPduInitialized());
        assertFalse(new MmsPduWrapper(new byte[0]).isPduInitialized());
    }

    /** An m-notification-ind as an MMSC pushes it (MMS-ENC 1.2), without From when from is null. */
    public static byte[] notificationInd(String transactionId, String from, String contentLocation) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x8C);
        out.write(0x82);
        out.write(0x98);
        writeText(out, transactionId);
        out.write(0x8D);
        out.write(0x92);
        // The sender block is written only when from is non-null. Its length byte counts the 0x80
        // byte, the address, and the zero that writeText appends, so "+4670111/TYPE=PLMN" (18
        // bytes) gives 20.
        if (from != null) {
            byte[] address = (from + "/TYPE=PLMN").getBytes(StandardCharsets.US_ASCII);
            out.write(0x89);
            out.write(address.length + 2);
            out.write(0x80);
            writeText(out, from + "/TYPE=PLMN");
        }
        out.write(0x8A);
        out.write(0x80);
        out.write(0x8E);
        out.write(new byte[] {0x02, 0x10, 0x00}, 0, 3);
        out.write(0x88);
        out.write(new byte[] {0x05, (byte) 0x81, 0x03, 0x09, 0x3A, (byte) 0x80}, 0, 6);
        out.write(0x83);
        writeText(out, contentLocation);
        return out.toByteArray();
    }

    private static void writeText(ByteArrayOutputStream out, String text) {
        // The text is written as US-ASCII, where getBytes turns non-ASCII characters into '?',
        // followed by a zero terminator.
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
        out.write(0);
    }
}

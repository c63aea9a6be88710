/*
 * Checks the outgoing path from the PC to the radio. TestPc connects as the PC and sends a
 * "message" transaction, and the test then polls the shadow SmsManager until the service has sent
 * something. A transaction with no attachment must go out as a multipart text SMS. One with image
 * bytes must go out as an MMS whose PDU file in the cache directory parses as a send request to
 * the same number, with the image as the first part and the text as the second.
 */
package com.melravel.rdsmsmms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melravel.rdsmsmms.mms.model.ContentPart;
import com.melravel.rdsmsmms.mms.model.MmsPduWrapper;
import com.melravel.rdsmsmms.mms.model.TextPart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageFromPcTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private ShadowSmsManager mSmsManager;

    @Before
    public void setUp() {
        // Gets the shadow SMS manager that TestTelephony installs before each test, so every test
        // starts from one that has sent nothing.
        mSmsManager = TestTelephony.install();
    }

    @Test
    public void textGoesOutAsSmsToTheAddress() throws Exception {
        TestPc pc = new TestPc();
        try {
            pc.connect();
            // The null attachment is what selects the text SMS path.
            pc.sendTransaction("message", "7", "+46701234567", "hello", null);
            assertTrue(TestPc.waitFor(() -> mSmsManager.getLastSentMultipartTextMessageParams() != null));
            ShadowSmsManager.TextMultipartParams sms = mSmsManager.getLastSentMultipartTextMessageParams();
            assertEquals("+46701234567", sms.getDestinationAddress());
            // The service may split the text into several SMS parts, so the parts are joined
            // before comparing.
            assertEquals("hello", String.join("", sms.getParts()));
        } finally {
            pc.stop();
        }
    }

    @Test
    public void imageGoesOutAsMmsWithTheText() throws Exception {
        // A 4 by 3 bitmap is enough for the width check below. PNG is lossless, so the quality
        // argument of 100 does not change the pixels.
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        TestPc pc = new TestPc();
        try {
            pc.connect();
            pc.sendTransaction("message", "8", "+46701234567", "see this", png.toByteArray());
            assertTrue(TestPc.waitFor(() -> mSmsManager.getLastSentMultimediaMessageParams() != null));
            String name = mSmsManager.getLastSentMultimediaMessageParams().getContentUri().getLastPathSegment();
            // The content URI's last segment names the PDU file the service wrote into the cache
            // directory, which is read back and parsed here.
            MmsPduWrapper pdu = new MmsPduWrapper(Files.readAllBytes(new File(mContext.getCacheDir(), name).toPath()));
            assertEquals(MmsPduWrapper.SEND_REQ, pdu.getMessageType());
            assertEquals("+46701234567", pdu.getNumber());
            List<ContentPart> parts = pdu.getPartsList();
            // Exactly two parts are expected, the image before the text; decoding the image back
            // to width 4 shows its bytes came through intact.
            assertEquals(2, parts.size());
            byte[] image = parts.get(0).getData(mContext);
            assertEquals(4, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
            assertEquals("see this", ((TextPart) parts.get(1)).getText());
        } finally {
            pc.stop();
        }
    }
}

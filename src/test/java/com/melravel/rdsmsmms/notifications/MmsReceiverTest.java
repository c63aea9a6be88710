/*
 * Checks that a WAP push carrying an MMS notification makes the app send the MMS already stored in
 * the provider to the connected test PC and mark it read. It also checks that a push which cannot
 * be parsed sends nothing and leaves the MMS unread. Before each test, setUp installs the
 * telephony test setup, stores one unread MMS and connects the PC, and tearDown stops the PC.
 */
package com.melravel.rdsmsmms.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.melravel.rdsmsmms.TestPc;
import com.melravel.rdsmsmms.TestTelephony;
import com.melravel.rdsmsmms.mms.model.MmsPduWrapperTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MmsReceiverTest {
    /**
     * Begins with the PNG signature bytes 0x89 'P' 'N' 'G', followed by three more bytes. The PC
     * must receive exactly these bytes as the image chunk.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    private final Context mContext = RuntimeEnvironment.getApplication();
    private TestPc mPc;
    private long mId;

    /** An unread MMS in the provider, and the PC connected. */
    @Before
    public void setUp() throws Exception {
        TestTelephony.install();
        // The date is stored as 1700000000 and the PC is expected to get 1700000000000, so the
        // test relies on the value being multiplied by 1000 on the way.
        mId = TestTelephony.insertMms("+4670111", "hi there", IMAGE, 1700000000L, "http://mmsc/m1");
        mPc = new TestPc().connect();
    }

    @After
    public void tearDown() {
        mPc.stop();
    }

    /** Robolectric registers the manifest's receivers by action alone, so the push carries no mime type. */
    private void push(byte[] pdu) {
        mContext.sendBroadcast(new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).putExtra("data", pdu));
    }

    private int readFlag(long id) {
        try (Cursor c = mContext.getContentResolver().query(Uri.parse("content://mms/" + id), null, null, null, null)) {
            c.moveToFirst();
            return c.getInt(c.getColumnIndexOrThrow("read"));
        }
    }

    @Test
    public void pushedMmsGoesToThePcWithItsImageAndIsMarkedRead() throws Exception {
        push(MmsPduWrapperTest.notificationInd("T1", "+4670111", "http://mmsc/m1"));
        List<byte[]> chunks = mPc.receiveTransaction();
        List<String> texts = new ArrayList<>();
        // The first nine chunks are text: names followed by their values. The tenth holds the raw
        // image, which is not valid UTF-8, so it is compared as bytes at the end.
        for (byte[] chunk : chunks.subList(0, 9)) {
            texts.add(new String(chunk, StandardCharsets.UTF_8));
        }
        assertEquals("[type, message, id, 1700000000000, address, +4670111, body, hi there, bitmap]",
                texts.toString());
        assertArrayEquals(IMAGE, chunks.get(9));
        assertTrue(TestPc.waitFor(() -> readFlag(mId) == 1));
    }

    @Test
    public void pushThatDoesNotParseSendsNothing() throws Exception {
        push("not a pdu".getBytes(StandardCharsets.UTF_8));
        assertNull(mPc.receiveTransaction());
        // A failed parse must also leave the stored MMS unread, with read still 0.
        assertEquals(0, readFlag(mId));
    }
}

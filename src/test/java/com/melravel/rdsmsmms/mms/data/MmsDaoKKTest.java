package com.melravel.rdsmsmms.mms.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.melravel.rdsmsmms.TestTelephony;
import com.melravel.rdsmsmms.mms.model.ContentPart;
import com.melravel.rdsmsmms.mms.model.ImagePart;
import com.melravel.rdsmsmms.mms.model.MmsPduWrapper;
import com.melravel.rdsmsmms.mms.model.TextPart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MmsDaoKKTest {
    private static final byte[] IMAGE = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, (byte) 0xFF, (byte) 0xD9};

    private final Context mContext = RuntimeEnvironment.getApplication();
    private MmsDao mDao;

    @Before
    public void setUp() {
        TestTelephony.install();
        mDao = MmsDaoBase.createDao(mContext);
    }

    /** An m-retrieve-conf as an MMSC sends it (MMS-ENC 1.2): a text/plain part and an image/jpeg part. */
    private static byte[] retrieveConf(String from, String text, byte[] image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The zero byte is part of address, so its length counts the terminator:
        // "+4670999/TYPE=PLMN\0" is 19 bytes.
        byte[] address = (from + "/TYPE=PLMN\0").getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[] {(byte) 0x8C, (byte) 0x84, (byte) 0x8D, (byte) 0x92, (byte) 0x85, 1, 0x10}, 0, 7);
        out.write(0x89);
        // The length byte covers the 0x80 byte written next plus the address, so the test sender
        // gives 19 + 1 = 20.
        out.write(address.length + 1);
        out.write(0x80);
        out.write(address, 0, address.length);
        out.write(new byte[] {(byte) 0x84, (byte) 0xA3, 2}, 0, 3);
        // The parts go out in order, text then image. Each gets a three-byte header holding its
        // length in a single byte and a type byte, picked by reference comparison with image. The
        // raw data follows.
        for (byte[] data : new byte[][] {text.getBytes(StandardCharsets.US_ASCII), image}) {
            out.write(new byte[] {1, (byte) data.length, (byte) (data == image ? 0x9E : 0x83)}, 0, 3);
            out.write(data, 0, data.length);
        }
        return out.toByteArray();
    }

    private String row(Uri uri) {
        // try-with-resources closes the cursor on every return, and a missing row gives null,
        // which the delete test relies on.
        try (Cursor c = mContext.getContentResolver().query(uri, null, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            return "msg_box=" + c.getInt(c.getColumnIndexOrThrow("msg_box"))
                    + " st=" + c.getInt(c.getColumnIndexOrThrow("st"))
                    + " resp_st=" + c.getInt(c.getColumnIndexOrThrow("resp_st"));
        }
    }

    @Test
    public void retrievedMmsSavedToTheInboxReadsBackWithSenderPartsAndText() throws Exception {
        Uri uri = mDao.saveMmsToInbox(new MmsPduWrapper(retrieveConf("+4670999", "hello there", IMAGE)));
        MmsPduWrapper stored = mDao.getMmsPduWithUri(uri);
        assertEquals(MmsPduWrapper.RETRIEVE_CONF, stored.getMessageType());
        assertEquals("+4670999", stored.getNumber());
        assertEquals(2, stored.getPartsList().size());
        // Parts are matched by type, not position. Any part that is not a TextPart is cast to
        // ImagePart, and its bytes are read back through the content resolver.
        for (ContentPart part : stored.getPartsList()) {
            if (part instanceof TextPart) {
                assertEquals("hello there", ((TextPart) part).getText());
            } else {
                try (InputStream in = mContext.getContentResolver().openInputStream(((ImagePart) part).getImgUri())) {
                    assertArrayEquals(IMAGE, in.readAllBytes());
                }
            }
        }
    }

    @Test
    public void storedImagePartSurvivesSerializationAndGivesItsImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = mDao.saveMmsToInbox(new MmsPduWrapper(retrieveConf("+4670999", "hello there", png.toByteArray())));
        ContentPart image = mDao.getMmsPduWithUri(uri).getPartsList().stream()
                .filter(part -> part instanceof ImagePart).findFirst().get();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The round trip through Java serialization checks that the part still has enough for
        // getData to produce the picture, whose decoded width must equal the 4-pixel source.
        new ObjectOutputStream(bytes).writeObject(image);
        image = (ContentPart) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        byte[] jpeg = image.getData(mContext);
        assertEquals(4, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void stateBoxAndResponseStatusChangeTheRowAndDeleteRemovesIt() {
        Uri uri = mDao.saveMmsToInbox(new MmsPduWrapper(retrieveConf("+4670999", "hello there", IMAGE)));
        assertEquals("msg_box=1 st=0 resp_st=0", row(uri));
        mDao.setUnstartedState(uri);
        mDao.moveToSent(uri);
        mDao.updateResponseStatus(uri, 0x86);
        // 0x86 is stored as 134. The box moves from 1 to 2, and st reads 128 after
        // setUnstartedState.
        assertEquals("msg_box=2 st=128 resp_st=134", row(uri));
        mDao.deleteUri(uri);
        assertEquals(null, row(uri));
    }
}

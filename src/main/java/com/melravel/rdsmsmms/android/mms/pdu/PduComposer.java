/*
 * Writes an MMS PDU into one shared byte buffer. make picks the message type, start writes the
 * three leading headers, makeSendReq adds the remaining send-req headers and the multipart body,
 * and part writes each body part. Values whose length has to come first are built in separate
 * buffers with the static helpers and then written behind a value-length or uintvar. make resets
 * the buffer, so a composer can be reused. Any IOException or runtime error gives null instead of
 * a partial PDU. The message-class and content-type tables are shared with PduParser.
 */
package com.melravel.rdsmsmms.android.mms.pdu;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;

/**
 * Encodes an m-send-req or m-notifyresp-ind to its binary form (OMA MMS-ENC 1.2, WSP multipart).
 */
public class PduComposer {
    /** Expiry and delivery-time values at least this large are taken as absolute dates. */
    private static final long ABSOLUTE_LIMIT = 100000000L;

    private final Context mContext;
    private final GenericPdu mPdu;
    /**
     * Every instance helper appends here, so the order of the calls is the order of the bytes on
     * the wire.
     */
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

    /** The context is used only to read parts that have a data URI but no data. */
    public PduComposer(Context context, GenericPdu pdu) {
        mContext = context;
        mPdu = pdu;
    }

    /** Returns the encoded PDU, or null if it cannot be encoded. */
    public byte[] make() {
        if (mPdu == null) {
            return null;
        }
        PduHeaders h = mPdu.getPduHeaders();
        // A SendReq is always encoded as send-req, whatever its MESSAGE_TYPE header says. Other
        // PDUs go by that header, which reads 0 when unset and so ends in the null branch.
        int type = mPdu instanceof SendReq
                   ? PduHeaders.MESSAGE_TYPE_SEND_REQ : h.getOctet(PduHeaders.MESSAGE_TYPE);
        // Drops output left from an earlier make call on this composer.
        mOut.reset();
        try {
            // Send-req also needs a body holder; a plain GenericPdu whose type is send-req falls
            // through to the final branch and gives null.
            if (type == PduHeaders.MESSAGE_TYPE_SEND_REQ && mPdu instanceof MultimediaMessagePdu) {
                makeSendReq(h, ((MultimediaMessagePdu) mPdu).getBody());
            } else if (type == PduHeaders.MESSAGE_TYPE_NOTIFYRESP_IND) {
                byte[] tid = h.getTextString(PduHeaders.TRANSACTION_ID);
                int status = h.getOctet(PduHeaders.STATUS);
                // 0 is getOctet's unset value, so a response with no status or no transaction id
                // is not encoded.
                if (tid == null || status == 0) {
                    return null;
                }
                start(type, tid, h);
                octet(PduHeaders.STATUS, status);
                // octet writes nothing when REPORT_ALLOWED is unset.
                octet(PduHeaders.REPORT_ALLOWED, h.getOctet(PduHeaders.REPORT_ALLOWED));
            } else {
                return null;
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
        return mOut.toByteArray();
    }

    /** Message type, transaction id and version, which lead every PDU in that order. */
    private void start(int type, byte[] tid, PduHeaders h) {
        // 0 means unset and is replaced by CURRENT_MMS_VERSION; octet then sets the high bit, so
        // version 1.2 is written as 0x92.
        int version = h.getOctet(PduHeaders.MMS_VERSION);
        octet(PduHeaders.MESSAGE_TYPE, type);
        // Written directly rather than through octet, because the value is a text-string, not a
        // single octet.
        mOut.write(PduHeaders.TRANSACTION_ID);
        text(tid);
        octet(PduHeaders.MMS_VERSION, (version == 0 ? PduHeaders.CURRENT_MMS_VERSION : version));
    }

    private void makeSendReq(PduHeaders h, PduBody body) throws IOException {
        EncodedStringValue[] to = h.getEncodedStringValues(PduHeaders.TO);
        int recipients = 0;
        // Counts only recipients that are non-null and have bytes; an array holding one empty
        // value and one non-empty value counts 1.
        for (int i = 0; to != null && i < to.length; i++) {
            recipients += to[i] != null && to[i].getTextString().length > 0 ? 1 : 0;
        }
        if (recipients == 0) {
            throw new IOException("No recipient");
        }
        byte[] tid = h.getTextString(PduHeaders.TRANSACTION_ID);
        // A missing transaction id is generated for this encoding only and is not stored back into
        // the headers.
        start(PduHeaders.MESSAGE_TYPE_SEND_REQ, tid != null ? tid : SendReq.newTransactionId(), h);
        long date = h.getLongInteger(PduHeaders.DATE);
        // -1 is getLongInteger's unset value, so no Date header is written in that case.
        if (date != -1) {
            mOut.write(PduHeaders.DATE);
            longInteger(date);
        }
        // From: address-present-token with the address, or insert-address-token when absent.
        EncodedStringValue from = h.getEncodedStringValue(PduHeaders.FROM);
        mOut.write(PduHeaders.FROM);
        // An absent or empty sender is written as value-length 1 and the insert-address-token,
        // which asks for the sender address to be inserted.
        if (from == null || from.getTextString().length == 0) {
            mOut.write(1);
            mOut.write(0x81);
        } else {
            // The value-length counts the token plus the encoded address; a 10-byte encoded
            // address is written as 0x0B, 0x80 and then the 10 bytes.
            byte[] v = encodedString(address(from));
            valueLength(v.length + 1);
            mOut.write(0x80);
            mOut.write(v);
        }
        // Each non-empty recipient gets its own To header; to is non-null here because the count
        // above was at least 1.
        for (EncodedStringValue t : to) {
            if (t != null && t.getTextString().length > 0) {
                mOut.write(PduHeaders.TO);
                mOut.write(encodedString(address(t)));
            }
        }
        byte[] cls = h.getTextString(PduHeaders.MESSAGE_CLASS);
        if (cls != null) {
            mOut.write(PduHeaders.MESSAGE_CLASS);
            // A known class is written as a token (personal as 0x80); any other class is written
            // as a text-string.
            int i = Arrays.asList(PduParser.MESSAGE_CLASSES)
                    .indexOf(new String(cls, StandardCharsets.UTF_8));
            if (i >= 0) {
                mOut.write(0x80 + i);
            } else {
                text(cls);
            }
        }
        // time writes nothing for -1, so an unset expiry or delivery time is left out.
        time(PduHeaders.EXPIRY, h.getLongInteger(PduHeaders.EXPIRY));
        time(PduHeaders.DELIVERY_TIME, h.getLongInteger(PduHeaders.DELIVERY_TIME));
        // octet writes nothing for 0, so unset priority and report flags are left out.
        octet(PduHeaders.PRIORITY, h.getOctet(PduHeaders.PRIORITY));
        octet(PduHeaders.DELIVERY_REPORT, h.getOctet(PduHeaders.DELIVERY_REPORT));
        octet(PduHeaders.READ_REPORT, h.getOctet(PduHeaders.READ_REPORT));

        // Content-Type comes last, then the multipart body.
        byte[] ct = h.getTextString(PduHeaders.CONTENT_TYPE);
        String type = ct == null ? "application/vnd.wap.multipart.mixed"
                                 : new String(ct, StandardCharsets.UTF_8);
        int parts = body == null ? 0 : body.getPartsNum();
        ByteArrayOutputStream params = new ByteArrayOutputStream();
        // For multipart/related, the Start and Type parameters name the first part as the start
        // part of the body.
        if (type.equals("application/vnd.wap.multipart.related") && parts > 0) {
            PduPart first = body.getPart(0);
            if (first.getContentId() != null) {
                params.write(0x8A); // Start
                params.write(textBytes(first.getContentId()));
            }
            if (first.getContentType() != null) {
                params.write(0x89); // Type
                params.write(textBytes(first.getContentType()));
            }
        }
        mOut.write(PduHeaders.CONTENT_TYPE);
        // Whether there are parameters decides between the short form and the value-length form of
        // Content-Type.
        contentType(mOut, type, params.toByteArray());

        // The multipart body begins with the part count as a uintvar; 3 parts are written as 0x03.
        uintvar(mOut, parts);
        for (int i = 0; i < parts; i++) {
            part(body.getPart(i));
        }
    }

    /**
     * The headers are built in their own buffer because their length has to be written before
     * them.
     */
    private void part(PduPart p) throws IOException {
        ByteArrayOutputStream headers = new ByteArrayOutputStream();
        ByteArrayOutputStream params = new ByteArrayOutputStream();
        // 0 means no charset; UTF-8 (106) is written as 0x81 0xEA.
        if (p.getCharset() != 0) {
            params.write(0x81); // Charset
            integer(params, p.getCharset());
        }
        if (p.getName() != null) {
            params.write(0x85); // Name
            params.write(textBytes(p.getName()));
        }
        byte[] ct = p.getContentType();
        // application/octet-stream is not in the table, so a part with no type gets that name
        // written as text.
        contentType(headers, ct == null ? "application/octet-stream"
                                        : new String(ct, StandardCharsets.UTF_8),
                    params.toByteArray());
        // Content-Disposition is not written: Android's own parser misreads it.
        if (p.getContentId() != null) {
            headers.write(0xC0); // Content-ID, a quoted string
            headers.write('"');
            // Written as quote octet, raw id bytes and NUL; PduParser's quoted removes the leading
            // quote again.
            headers.write(p.getContentId());
            headers.write(0);
        }
        if (p.getContentLocation() != null) {
            headers.write(0x8E); // Content-Location
            headers.write(textBytes(p.getContentLocation()));
        }
        byte[] data = p.getData();
        // Data held in memory comes first; only a part with no data is read from its URI, and a
        // part with neither gets an empty body.
        if (data == null && p.getDataUri() != null) {
            data = read(p);
        }
        if (data == null) {
            data = new byte[0];
        }
        // Each part is written as headers length, data length, headers, then data, the order in
        // which PduParser.body reads them.
        uintvar(mOut, headers.size());
        uintvar(mOut, data.length);
        headers.writeTo(mOut);
        mOut.write(data);
    }

    private byte[] read(PduPart p) throws IOException {
        // Reading needs a ContentResolver, so a null context makes the whole PDU fail through the
        // catch in make.
        if (mContext == null) {
            throw new IOException("No context to read " + p.getDataUri());
        }
        try (InputStream in = mContext.getContentResolver().openInputStream(p.getDataUri())) {
            // openInputStream can return null, which is also turned into an IOException.
            if (in == null) {
                throw new IOException("Cannot open " + p.getDataUri());
            }
            return IOUtils.toByteArray(in);
        }
    }

    /** Constrained media, or the general form with value-length when there are parameters. */
    private static void contentType(ByteArrayOutputStream out, String type, byte[] params)
            throws IOException {
        // A type found in the WSP table becomes one octet: text/plain at index 3 is written as
        // 0x83. Other types are written as text-strings.
        int code = Arrays.asList(PduParser.CONTENT_TYPES).indexOf(type);
        byte[] media = code >= 0 ? new byte[] { (byte) (0x80 | code) }
                                 : textBytes(type.getBytes(StandardCharsets.UTF_8));
        // With parameters the general form is used: text/plain with charset UTF-8 becomes 0x03
        // 0x83 0x81 0xEA.
        if (params.length == 0) {
            out.write(media);
        } else {
            valueLength(out, media.length + params.length);
            out.write(media);
            out.write(params);
        }
    }

    private void octet(int field, int value) {
        // 0 counts as unset and nothing is written. MMS_VERSION is stored without its high bit and
        // gets it back here.
        if (value != 0) {
            mOut.write(field);
            mOut.write(field == PduHeaders.MMS_VERSION ? 0x80 | value : value);
        }
    }

    /** Expiry or delivery time: absolute date for large values, else relative seconds. */
    private void time(int field, long value) {
        if (value == -1) {
            return;
        }
        ByteArrayOutputStream v = new ByteArrayOutputStream();
        // Absolute token 0x80 or relative token 0x81; 3600 seconds becomes 0x81 0x02 0x0E 0x10,
        // behind value-length 0x04.
        v.write(value >= ABSOLUTE_LIMIT ? 0x80 : 0x81);
        longInteger(v, value);
        mOut.write(field);
        valueLength(v.size());
        mOut.write(v.toByteArray(), 0, v.size());
    }

    private void text(byte[] s) {
        byte[] b = textBytes(s);
        mOut.write(b, 0, b.length);
    }

    private void longInteger(long value) {
        longInteger(mOut, value);
    }

    private void valueLength(int length) {
        valueLength(mOut, length);
    }

    /** Text-string: a quote octet when the first char has the high bit set, then NUL. */
    private static byte[] textBytes(byte[] s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Without 0x7F, a first byte with the high bit set would be read as a short integer.
        if (s.length > 0 && (s[0] & 0x80) != 0) {
            b.write(0x7F);
        }
        b.write(s, 0, s.length);
        b.write(0);
        return b.toByteArray();
    }

    /** Plain text for ASCII, else value-length, charset and text. */
    private static byte[] encodedString(EncodedStringValue v) {
        byte[] s = v.getTextString();
        boolean ascii = true;
        // Bytes are signed, so a byte with the high bit set is negative and a NUL is 0; either one
        // makes the string non-ASCII.
        for (byte c : s) {
            ascii &= c > 0;
        }
        if (ascii) {
            return textBytes(s);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ByteArrayOutputStream cs = new ByteArrayOutputStream();
        // The charset is written as an Integer-value; UTF-8 (106) becomes the short integer 0xEA.
        integer(cs, v.getCharacterSet());
        byte[] t = textBytes(s);
        valueLength(b, cs.size() + t.length);
        b.write(cs.toByteArray(), 0, cs.size());
        b.write(t, 0, t.length);
        return b.toByteArray();
    }

    /** Adds "/TYPE=PLMN" to a bare phone number. */
    private static EncodedStringValue address(EncodedStringValue v) {
        String s = v.getString();
        // Email addresses and addresses that already carry a type are kept as they are; 12345
        // becomes 12345/TYPE=PLMN, and PduParser.address strips that suffix again.
        if (s.contains("@") || s.contains("/TYPE=")) {
            return v;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(v.getTextString(), 0, v.getTextString().length);
        // 10 is the byte length of /TYPE=PLMN.
        b.write("/TYPE=PLMN".getBytes(StandardCharsets.US_ASCII), 0, 10);
        return new EncodedStringValue(v.getCharacterSet(), b.toByteArray());
    }

    /** Integer-value: short-integer below 128, else long-integer. */
    private static void integer(ByteArrayOutputStream out, long value) {
        // 106 becomes 0xEA, while 300 needs the long form 0x02 0x01 0x2C.
        if (value >= 0 && value < 0x80) {
            out.write(0x80 | (int) value);
        } else {
            longInteger(out, value);
        }
    }

    private static void longInteger(ByteArrayOutputStream out, long value) {
        // Finds the fewest big-endian bytes, from 1 to 8; 3600 needs 2 and is written as 0x02 0x0E
        // 0x10. A negative value always takes 8.
        int n = 1;
        while (n < 8 && (value >>> (8 * n)) != 0) {
            n++;
        }
        out.write(n);
        for (int i = n - 1; i >= 0; i--) {
            out.write((int) (value >>> (8 * i)));
        }
    }

    private static void valueLength(ByteArrayOutputStream out, int length) {
        // Lengths up to 30 fit in one octet; 31 is the escape for a uintvar that follows, so 40 is
        // written as 0x1F 0x28.
        if (length < 31) {
            out.write(length);
        } else {
            out.write(31);
            uintvar(out, length);
        }
    }

    private static void uintvar(ByteArrayOutputStream out, long value) {
        int n = 1;
        // Seven bits per octet, most significant first, with the high bit set on every octet but
        // the last; 300 is written as 0x82 0x2C. At most 5 octets are written.
        while (n < 5 && (value >>> (7 * n)) != 0) {
            n++;
        }
        for (int i = n - 1; i >= 0; i--) {
            out.write((int) ((value >>> (7 * i)) & 0x7F) | (i > 0 ? 0x80 : 0));
        }
    }
}

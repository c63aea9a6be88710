/*
 * Builds an m-send-req PDU. The no-argument constructor starts from empty headers and a null body,
 * then fills in the message type, the current MMS version and a fresh transaction id. The
 * two-argument constructor wraps existing headers and body without setting or checking anything.
 */
package com.melravel.rdsmsmms.android.mms.pdu;

import com.melravel.rdsmsmms.android.mms.InvalidHeaderValueException;

import java.nio.charset.StandardCharsets;

/**
 * m-send-req.
 */
public class SendReq extends MultimediaMessagePdu {

    /** Sets message type, current MMS version and a new transaction id. */
    public SendReq() {
        super(new PduHeaders(), null);
        PduHeaders h = getPduHeaders();
        try {
            h.setOctet(PduHeaders.MESSAGE_TYPE_SEND_REQ, PduHeaders.MESSAGE_TYPE);
            h.setOctet(PduHeaders.CURRENT_MMS_VERSION, PduHeaders.MMS_VERSION);
        } catch (InvalidHeaderValueException e) {
            // The values written are fixed constants, so the checked exception is rethrown
            // unchecked instead of being declared.
            throw new IllegalStateException(e);
        }
        h.setTextString(newTransactionId(), PduHeaders.TRANSACTION_ID);
    }

    /** Uses the given headers as they are. */
    public SendReq(PduHeaders headers, PduBody body) {
        super(headers, body);
    }

    public void setContentType(byte[] contentType) {
        getPduHeaders().setTextString(contentType, PduHeaders.CONTENT_TYPE);
    }

    /**
     * Builds "T", then the clock in hex, then a random number below 0x10000 in hex, with no
     * separator; for example, millis 255 and random 4096 give "Tff1000". Every character is ASCII,
     * so US-ASCII encodes it byte for byte.
     */
    static byte[] newTransactionId() {
        return ("T" + Long.toHexString(System.currentTimeMillis())
                + Integer.toHexString((int) (Math.random() * 0x10000)))
                .getBytes(StandardCharsets.US_ASCII);
    }
}

package com.melravel.rdsmsmms.android.mms.pdu;

/**
 * A PDU that carries a message body (m-send-req, m-retrieve-conf).
 */
public class MultimediaMessagePdu extends GenericPdu {
    private PduBody mBody;

    MultimediaMessagePdu(PduHeaders headers, PduBody body) {
        super(headers);
        mBody = body;
    }

    public PduBody getBody() {
        return mBody;
    }

    public void setBody(PduBody body) {
        mBody = body;
    }

    /** The To recipients, or null when there are none. */
    public EncodedStringValue[] getTo() {
        return getPduHeaders().getEncodedStringValues(PduHeaders.TO);
    }

    public void setTo(EncodedStringValue[] to) {
        getPduHeaders().setEncodedStringValues(to, PduHeaders.TO);
    }

    /** Date in seconds since 1970. */
    public void setDate(long date) {
        getPduHeaders().setLongInteger(date, PduHeaders.DATE);
    }
}

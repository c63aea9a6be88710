/*
 * Holds one header set; a null set becomes an empty one, so getPduHeaders never returns null.
 */
package com.melravel.rdsmsmms.android.mms.pdu;

/**
 * A PDU with headers only.
 */
public class GenericPdu {
    private final PduHeaders mHeaders;

    GenericPdu(PduHeaders headers) {
        mHeaders = headers == null ? new PduHeaders() : headers;
    }

    public PduHeaders getPduHeaders() {
        return mHeaders;
    }
}

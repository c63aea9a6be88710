/*
 * The constructor sets type, version, transaction id and status in that order. setOctet throws on
 * an out-of-range version or status, so no half-built response is returned.
 */
package com.melravel.rdsmsmms.android.mms.pdu;

import com.melravel.rdsmsmms.android.mms.InvalidHeaderValueException;

/**
 * m-notifyresp-ind, the answer to an m-notification-ind.
 */
public class NotifyRespInd extends GenericPdu {

    public NotifyRespInd(int mmsVersion, byte[] transactionId, int status)
            throws InvalidHeaderValueException {
        super(new PduHeaders());
        PduHeaders h = getPduHeaders();
        h.setOctet(PduHeaders.MESSAGE_TYPE_NOTIFYRESP_IND, PduHeaders.MESSAGE_TYPE);
        h.setOctet(mmsVersion, PduHeaders.MMS_VERSION);
        h.setTextString(transactionId, PduHeaders.TRANSACTION_ID);
        h.setOctet(status, PduHeaders.STATUS);
    }
}

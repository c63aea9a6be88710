/*
 * Keeps parts in insertion order: PduParser adds them as it reads them, and PduComposer writes
 * them back by index.
 */
package com.melravel.rdsmsmms.android.mms.pdu;

import java.util.ArrayList;
import java.util.List;

/**
 * The ordered parts of a multipart message body.
 */
public class PduBody {
    private final List<PduPart> mParts = new ArrayList<PduPart>();

    public void addPart(PduPart part) {
        mParts.add(part);
    }

    public PduPart getPart(int index) {
        return mParts.get(index);
    }

    public int getPartsNum() {
        return mParts.size();
    }
}

/*
 * Holds one outgoing MMS: a single recipient string, an ordered list of content parts, and the
 * creation time in whole seconds. Instances come only from the nested Builder. The Builder
 * collects the recipient and the parts, checks both in build(), and then calls the private
 * constructor.
 */
package com.melravel.rdsmsmms.mms.model;

import com.melravel.rdsmsmms.log.Logg;
import com.melravel.rdsmsmms.util.StringsUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OutgoingMms implements Serializable {

    private static final long serialVersionUID = -6903249920595477488L;
    private String mRecipient;
    private List<ContentPart> mParts;
    /**
     * Seconds since the epoch, set in the constructor. Integer division drops the milliseconds, so
     * 1700000123456 ms becomes 1700000123.
     */
    private long mDateInSeconds;

    private OutgoingMms(String recipient, List<ContentPart> parts) {
        mRecipient = recipient;
        mParts = parts;
        mDateInSeconds = System.currentTimeMillis() / 1000;
    }

    public List<ContentPart> getParts() {
        // Returns the same list object the Builder filled, not a copy. Changes made through it, or
        // later addPart calls on that Builder, alter this message.
        return mParts;
    }

    public String getRecipient() {
        return mRecipient;
    }

    public long getDateInSeconds() {
        return mDateInSeconds;
    }

    /**
     * The only way to get an object of this class from the outside
     *
     */
    public static class Builder {

        private List<ContentPart> mParts;
        private String mRecipient;

        public Builder() {
            mParts = new ArrayList<>();
        }

        public Builder addRecipient(String aRecipient) {
            mRecipient = aRecipient;
            return this;
        }

        public Builder addPart(ContentPart aContentPart) {
            mParts.add(aContentPart);
            return this;
        }

        /**
         * Checks that the recipient is neither null nor empty and that at least one part was
         * added, then constructs the message. Each failed check is reported through
         * Logg.logAndCrasch.
         */
        public OutgoingMms build() {
            if (StringsUtil.isNullOrEmpty(mRecipient)) {
                Logg.logAndCrasch("OutgoingMms.Builder: At least one recipient must be added!");
            }

            if (mParts.size() == 0) {
                Logg.logAndCrasch("OutgoingMms.Builder: At least one part must be added!");
            }

            return new OutgoingMms(mRecipient, mParts);
        }
    }
}

/*
 * Stores each header value in one map under its field code, and the value's Java type gives its
 * kind: Integer for octets, Long for numbers and times, byte arrays for text, and
 * EncodedStringValue or arrays of them for addresses and encoded text. Getters check that type and
 * return a default (0, -1 or null) when a field is unset or holds another type, and PduComposer
 * treats those defaults as absent. Only setOctet checks ranges. Byte and value arrays are cloned
 * on the way in and out, but the EncodedStringValue objects inside are shared.
 */
package com.melravel.rdsmsmms.android.mms.pdu;

import com.melravel.rdsmsmms.android.mms.InvalidHeaderValueException;

import java.util.HashMap;
import java.util.Map;

/**
 * Header fields of one MMS PDU, keyed by their MMS-ENC field code (with the high bit set, as
 * they are written on the wire).
 */
public class PduHeaders {
    // Field codes.
    public static final int CONTENT_LOCATION = 0x83;
    public static final int CONTENT_TYPE = 0x84;
    public static final int DATE = 0x85;
    public static final int DELIVERY_REPORT = 0x86;
    public static final int DELIVERY_TIME = 0x87;
    public static final int EXPIRY = 0x88;
    public static final int FROM = 0x89;
    public static final int MESSAGE_CLASS = 0x8A;
    public static final int MESSAGE_ID = 0x8B;
    public static final int MESSAGE_TYPE = 0x8C;
    public static final int MMS_VERSION = 0x8D;
    public static final int MESSAGE_SIZE = 0x8E;
    public static final int PRIORITY = 0x8F;
    public static final int READ_REPORT = 0x90;
    public static final int REPORT_ALLOWED = 0x91;
    public static final int RESPONSE_STATUS = 0x92;
    public static final int RESPONSE_TEXT = 0x93;
    public static final int STATUS = 0x95;
    public static final int TO = 0x97;
    public static final int TRANSACTION_ID = 0x98;
    public static final int RETRIEVE_STATUS = 0x99;
    public static final int RETRIEVE_TEXT = 0x9A;
    public static final int READ_STATUS = 0x9B;
    public static final int CONTENT_CLASS = 0xBA;

    // X-Mms-Message-Type values.
    public static final int MESSAGE_TYPE_SEND_REQ = 0x80;
    public static final int MESSAGE_TYPE_SEND_CONF = 0x81;
    public static final int MESSAGE_TYPE_NOTIFICATION_IND = 0x82;
    public static final int MESSAGE_TYPE_NOTIFYRESP_IND = 0x83;
    public static final int MESSAGE_TYPE_RETRIEVE_CONF = 0x84;

    /** X-Mms-MMS-Version 1.2: major in bits 4-6, minor in bits 0-3. */
    public static final int CURRENT_MMS_VERSION = 0x12;

    public static final int RESPONSE_STATUS_OK = 0x80;

    // X-Mms-Status values.
    public static final int STATUS_RETRIEVED = 0x81;
    public static final int STATUS_DEFERRED = 0x83;
    public static final int STATUS_UNRECOGNIZED = 0x84;

    /**
     * One slot per field code; setting a field again replaces the earlier value, whatever its
     * type.
     */
    private final Map<Integer, Object> mValues = new HashMap<Integer, Object>();

    /**
     * Sets an octet field. Values outside the field's range, and fields that are not octet
     * fields, are refused.
     */
    public void setOctet(int value, int field) throws InvalidHeaderValueException {
        boolean ok;
        switch (field) {
            case MESSAGE_TYPE:
                // Accepts every message-type token from 0x80 to 0x98, including send-req and
                // notifyresp-ind.
                ok = value >= 0x80 && value <= 0x98;
                break;
            case DELIVERY_REPORT:
            case READ_REPORT:
            case REPORT_ALLOWED:
            case READ_STATUS:
                // Yes/no fields: only 0x80 or 0x81.
                ok = value == 0x80 || value == 0x81;
                break;
            case PRIORITY:
                ok = value >= 0x80 && value <= 0x82;
                break;
            case STATUS:
            case CONTENT_CLASS:
                ok = value >= 0x80 && value <= 0x87;
                break;
            case RESPONSE_STATUS:
                // Accepts both the basic statuses and the error range 0xC0 to 0xFF.
                ok = value >= 0x80 && value <= 0x88 || value >= 0xC0 && value <= 0xFF;
                break;
            case RETRIEVE_STATUS:
                ok = value == 0x80 || value >= 0xC0 && value <= 0xFF;
                break;
            case MMS_VERSION:
                // The version is stored without the high bit, as PduParser stores it: 0x12 (1.2)
                // passes, but the wire form 0x92 would be refused.
                ok = value >= 0x10 && value <= 0x7F;
                break;
            default:
                // Any field not listed is refused even with a valid value, so fields such as DATE
                // or TO cannot be set through this method.
                throw new InvalidHeaderValueException("Not an octet field: " + field);
        }
        if (!ok) {
            throw new InvalidHeaderValueException("Invalid value " + value + " for field " + field);
        }
        mValues.put(field, value);
    }

    /** Returns 0 when the field is unset. */
    public int getOctet(int field) {
        Object v = mValues.get(field);
        // A field set through another setter is not an Integer and also reads 0.
        return v instanceof Integer ? (Integer) v : 0;
    }

    public void setLongInteger(long value, int field) {
        // No range check. PduComposer reads -1 as unset, so storing -1 hides the field from it.
        mValues.put(field, value);
    }

    /** Returns -1 when the field is unset. */
    public long getLongInteger(int field) {
        Object v = mValues.get(field);
        return v instanceof Long ? (Long) v : -1;
    }

    /** Null removes the field. */
    public void setTextString(byte[] value, int field) {
        put(field, value == null ? null : value.clone());
    }

    /** Returns null when the field is unset. */
    public byte[] getTextString(int field) {
        Object v = mValues.get(field);
        return v instanceof byte[] ? ((byte[]) v).clone() : null;
    }

    /** Null removes the field. */
    public void setEncodedStringValue(EncodedStringValue value, int field) {
        put(field, value);
    }

    /** Returns null when the field is unset; for TO the first recipient. */
    public EncodedStringValue getEncodedStringValue(int field) {
        Object v = mValues.get(field);
        if (v instanceof EncodedStringValue[]) {
            EncodedStringValue[] a = (EncodedStringValue[]) v;
            // TO is stored as an array, so its first recipient stands for the field; an empty
            // array gives null.
            return a.length > 0 ? a[0] : null;
        }
        return v instanceof EncodedStringValue ? (EncodedStringValue) v : null;
    }

    void setEncodedStringValues(EncodedStringValue[] values, int field) {
        put(field, values == null ? null : values.clone());
    }

    EncodedStringValue[] getEncodedStringValues(int field) {
        Object v = mValues.get(field);
        if (v instanceof EncodedStringValue) {
            // A single stored value, such as FROM, is wrapped in a one-element array.
            return new EncodedStringValue[] { (EncodedStringValue) v };
        }
        return v instanceof EncodedStringValue[] ? ((EncodedStringValue[]) v).clone() : null;
    }

    private void put(int field, Object value) {
        // Removing the field on null keeps the getters' unset defaults working.
        if (value == null) {
            mValues.remove(field);
        } else {
            mValues.put(field, value);
        }
    }
}

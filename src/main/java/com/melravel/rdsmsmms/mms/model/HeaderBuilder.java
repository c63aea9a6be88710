/*
 * Collects MMS header fields into one PduHeaders object, each add method writing a field only when
 * its value is present, so callers can pass unset values without checking first.
 */
package com.melravel.rdsmsmms.mms.model;

import com.melravel.rdsmsmms.android.mms.InvalidHeaderValueException;
import com.melravel.rdsmsmms.android.mms.pdu.EncodedStringValue;
import com.melravel.rdsmsmms.android.mms.pdu.PduHeaders;
import com.melravel.rdsmsmms.mms.util.MmsUtil;
import com.melravel.rdsmsmms.util.StringsUtil;

/**
 * HeaderBuilder provides function to generate PduHeaders.
 */
public class HeaderBuilder {
	private PduHeaders mHeaders = new PduHeaders();

	public void addOctet(int value, int field) throws InvalidHeaderValueException {
		// Both 0 and -1 count as unset, so neither is ever written as an octet.
		if (value != 0 && value != -1) {
			mHeaders.setOctet(value, field);
		}
	}

	public void addLong(long value, int field) {
		if (value != -1) {
			mHeaders.setLongInteger(value, field);
		}
	}

	public void addString(String value, int field) {
		if (!StringsUtil.isNullOrEmpty(value)) {
			// Text is converted to UTF-8 bytes before storing.
			mHeaders.setTextString(MmsUtil.toUTF8Bytes(value), field);
		}
	}

    public void addEncodedString(EncodedStringValue value, int field) {
        if (value != null) {
            mHeaders.setEncodedStringValue(value, field);
        }
    }

	/**
	 * Get PduHeaders
	 */
	public PduHeaders build() {
		// Returns the same instance each time, so later add calls still change it.
		return mHeaders;
	}
}

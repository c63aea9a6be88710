package com.melravel.rdsmsmms.android.mms;

/**
 * Thrown when a PDU header is given a value outside the range its field allows.
 */
public class InvalidHeaderValueException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidHeaderValueException(String message) {
        super(message);
    }
}

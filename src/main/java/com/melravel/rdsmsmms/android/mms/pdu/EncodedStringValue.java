package com.melravel.rdsmsmms.android.mms.pdu;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A string as carried in MMS headers: raw bytes plus the IANA MIBenum of their charset.
 */
public class EncodedStringValue {
    static final int UTF_8 = 106;

    private final int mCharset;
    private final byte[] mData;

    public EncodedStringValue(int charset, byte[] data) {
        mCharset = charset;
        mData = data == null ? new byte[0] : data.clone();
    }

    /** Bytes in UTF-8. */
    public EncodedStringValue(byte[] data) {
        this(UTF_8, data);
    }

    /** Encodes the string as UTF-8; null is taken as an empty string. */
    public EncodedStringValue(String data) {
        this(UTF_8, data == null ? null : data.getBytes(StandardCharsets.UTF_8));
    }

    public int getCharacterSet() {
        return mCharset;
    }

    /** A copy of the raw bytes. */
    public byte[] getTextString() {
        return mData.clone();
    }

    /** Decodes the bytes with the charset; an unknown charset falls back to UTF-8. */
    public String getString() {
        return new String(mData, charsetFor(mCharset));
    }

    private static Charset charsetFor(int mib) {
        String name;
        switch (mib) {
            case 3: name = "US-ASCII"; break;
            case 4: name = "ISO-8859-1"; break;
            case 17: name = "Shift_JIS"; break;
            case 18: name = "EUC-JP"; break;
            case 38: name = "EUC-KR"; break;
            case 39: name = "ISO-2022-JP"; break;
            case 111: name = "ISO-8859-15"; break;
            case 113: name = "GBK"; break;
            case 114: name = "GB18030"; break;
            case 1000: // ISO-10646-UCS-2
            case 1013: name = "UTF-16BE"; break;
            case 1014: name = "UTF-16LE"; break;
            case 1015: name = "UTF-16"; break;
            case 2025: name = "GB2312"; break;
            case 2026: name = "Big5"; break;
            case 2084: name = "KOI8-R"; break;
            default:
                if (mib >= 5 && mib <= 12) {
                    name = "ISO-8859-" + (mib - 3);
                } else if (mib >= 2250 && mib <= 2258) {
                    name = "windows-" + (mib - 1000);
                } else {
                    return StandardCharsets.UTF_8;
                }
        }
        try {
            return Charset.forName(name);
        } catch (RuntimeException e) {
            return StandardCharsets.UTF_8;
        }
    }
}

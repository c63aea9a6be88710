/*
 * Reads a PDU front to back with one cursor, mPos. parsePdu reads header fields in order until
 * Content-Type, which ends the headers, and body then reads the parts. The small readers (text,
 * integer, uintvar, valueLength, skipValue) each move the cursor past exactly one WSP value.
 * Readers of length-prefixed values set mPos to the value's computed end, so unread parameters are
 * skipped. Malformed input fails through check or through an out-of-range array access, and parse
 * turns either RuntimeException into null.
 */
package com.melravel.rdsmsmms.android.mms.pdu;

import com.melravel.rdsmsmms.android.mms.InvalidHeaderValueException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes a binary MMS PDU (OMA MMS-ENC 1.2, WSP multipart body). Header fields the app does
 * not keep are skipped by their generic WSP value shape.
 */
public class PduParser {
    /** X-Mms-Message-Class tokens 0x80..0x83. */
    static final String[] MESSAGE_CLASSES = {
        "personal", "advertisement", "informational", "auto"
    };
    /** Content-Disposition tokens 0x80..0x82. */
    private static final String[] DISPOSITIONS = { "form-data", "attachment", "inline" };
    /** WSP well-known content types, indexed by their code. */
    static final String[] CONTENT_TYPES = {
        "*/*", "text/*", "text/html", "text/plain", "text/x-hdml", "text/x-ttml",
        "text/x-vCalendar", "text/x-vCard", "text/vnd.wap.wml", "text/vnd.wap.wmlscript",
        "text/vnd.wap.wta-event", "multipart/*", "multipart/mixed", "multipart/form-data",
        "multipart/byteranges", "multipart/alternative", "application/*",
        "application/java-vm", "application/x-www-form-urlencoded", "application/x-hdmlc",
        "application/vnd.wap.wmlc", "application/vnd.wap.wmlscriptc",
        "application/vnd.wap.wta-eventc", "application/vnd.wap.uaprof",
        "application/vnd.wap.wtls-ca-certificate", "application/vnd.wap.wtls-user-certificate",
        "application/x-x509-ca-cert", "application/x-x509-user-cert", "image/*", "image/gif",
        "image/jpeg", "image/tiff", "image/png", "image/vnd.wap.wbmp",
        "application/vnd.wap.multipart.*", "application/vnd.wap.multipart.mixed",
        "application/vnd.wap.multipart.form-data", "application/vnd.wap.multipart.byteranges",
        "application/vnd.wap.multipart.alternative", "application/xml", "text/xml",
        "application/vnd.wap.wbxml", "application/x-x968-cross-cert",
        "application/x-x968-ca-cert", "application/x-x968-user-cert", "text/vnd.wap.si",
        "application/vnd.wap.sic", "text/vnd.wap.sl", "application/vnd.wap.slc",
        "text/vnd.wap.co", "application/vnd.wap.coc", "application/vnd.wap.multipart.related",
        "application/vnd.wap.sia", "text/vnd.wap.connectivity-xml",
        "application/vnd.wap.connectivity-wbxml", "application/pkcs7-mime",
        "application/vnd.wap.hashed-certificate", "application/vnd.wap.signed-certificate",
        "application/vnd.wap.cert-response", "application/xhtml+xml", "application/wml+xml",
        "text/css", "application/vnd.wap.mms-message",
    };
    /**
     * The bytes that address searches for to cut off an address type suffix.
     */
    private static final byte[] TYPE_SUFFIX = "/TYPE=".getBytes(StandardCharsets.US_ASCII);

    /**
     * Not copied; body and text copy out only the ranges they keep.
     */
    private final byte[] mData;
    private int mPos;

    public PduParser(byte[] data) {
        // A null input becomes an empty array, which parses to null.
        mData = data == null ? new byte[0] : data;
    }

    /**
     * Returns SendReq for m-send-req, MultimediaMessagePdu for m-retrieve-conf and GenericPdu
     * for other types, or null when the bytes are not a well-formed PDU. Never throws.
     */
    public GenericPdu parse() {
        try {
            return parsePdu();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private GenericPdu parsePdu() {
        // Resets the cursor, so parse can run more than once on the same data.
        mPos = 0;
        // The message type must be the first field; data starting 0x8C 0x80 is a send-req.
        if (mData.length < 2 || (mData[0] & 0xFF) != PduHeaders.MESSAGE_TYPE) {
            return null;
        }
        PduHeaders h = new PduHeaders();
        List<EncodedStringValue> to = new ArrayList<EncodedStringValue>();
        PduPart type = null;
        // The loop stops after Content-Type, so every byte after it belongs to the body.
        while (type == null && mPos < mData.length) {
            int field = next();
            if (field < 0x80) {
                // Application-header: token text name, then a text value.
                check(field >= 32 && field < 127);
                mPos--;
                text();
                skipValue();
                continue;
            }
            switch (field) {
                case PduHeaders.MESSAGE_TYPE:
                case PduHeaders.DELIVERY_REPORT:
                case PduHeaders.PRIORITY:
                case PduHeaders.READ_REPORT:
                case PduHeaders.REPORT_ALLOWED:
                case PduHeaders.RESPONSE_STATUS:
                case PduHeaders.STATUS:
                case PduHeaders.RETRIEVE_STATUS:
                case PduHeaders.READ_STATUS:
                case PduHeaders.CONTENT_CLASS:
                case PduHeaders.MMS_VERSION:
                    // A value below 0x80 is not a short-integer token, so it is skipped by its
                    // shape instead of being stored.
                    if (peek() < 0x80) {
                        skipValue();
                    } else {
                        int v = next();
                        // The version arrives with the high bit set (0x92) and is stored as 0x12;
                        // setOctet below drops out-of-range values.
                        setOctet(h, field == PduHeaders.MMS_VERSION ? v & 0x7F : v, field);
                    }
                    break;
                case PduHeaders.DATE:
                case PduHeaders.MESSAGE_SIZE:
                    // Read as an Integer-value, so both the short and the long form are accepted.
                    h.setLongInteger(integer(), field);
                    break;
                case PduHeaders.EXPIRY:
                case PduHeaders.DELIVERY_TIME: {
                    // Value-length, absolute (0x80) or relative (0x81) token, then the number.
                    int end = valueLength();
                    // The absolute or relative token is read past and not stored.
                    next();
                    h.setLongInteger(integer(), field);
                    // Jumping to the end skips any trailing bytes inside the value.
                    mPos = end;
                    break;
                }
                case PduHeaders.FROM: {
                    // Address-present-token (0x80) with the address, or insert-address-token.
                    int end = valueLength();
                    // An insert-address-token leaves an empty sender; a present address has its
                    // /TYPE= suffix removed.
                    EncodedStringValue from = next() == 0x80 ? address(encodedString())
                                                             : new EncodedStringValue("");
                    h.setEncodedStringValue(from, field);
                    mPos = end;
                    break;
                }
                case PduHeaders.TO:
                    // To can repeat; each value is collected, and the list is stored after the
                    // loop.
                    to.add(address(encodedString()));
                    break;
                case PduHeaders.RESPONSE_TEXT:
                case PduHeaders.RETRIEVE_TEXT:
                    h.setEncodedStringValue(encodedString(), field);
                    break;
                case PduHeaders.CONTENT_LOCATION:
                case PduHeaders.MESSAGE_ID:
                case PduHeaders.TRANSACTION_ID:
                    h.setTextString(text(), field);
                    break;
                case PduHeaders.MESSAGE_CLASS:
                    if (peek() >= 0x80) {
                        // Tokens 0x80 to 0x83 map to the class names; a higher token is consumed
                        // but leaves the field unset.
                        int c = next() - 0x80;
                        if (c < MESSAGE_CLASSES.length) {
                            h.setTextString(ascii(MESSAGE_CLASSES[c]), field);
                        }
                    } else {
                        h.setTextString(text(), field);
                    }
                    break;
                case PduHeaders.CONTENT_TYPE:
                    // Always the last header; the body follows.
                    type = new PduPart();
                    // The header keeps only the media type. The parameters read here stay on the
                    // PduPart, which becomes the only part of a body that is not multipart.
                    contentType(type);
                    h.setTextString(type.getContentType(), field);
                    break;
                default:
                    // Unknown fields are skipped by the shape of their value, so parsing can go on
                    // past them.
                    skipValue();
            }
        }
        int messageType = h.getOctet(PduHeaders.MESSAGE_TYPE);
        // Without both a message type and a version, the data is not taken as a PDU.
        if (messageType == 0 || h.getOctet(PduHeaders.MMS_VERSION) == 0) {
            return null;
        }
        if (!to.isEmpty()) {
            // Stored as an array, so getTo and PduComposer see every recipient.
            h.setEncodedStringValues(to.toArray(new EncodedStringValue[0]), PduHeaders.TO);
        }
        if (messageType == PduHeaders.MESSAGE_TYPE_SEND_REQ
            || messageType == PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) {
            // These types carry a body, so a missing Content-Type makes the PDU invalid.
            if (type == null) {
                return null;
            }
            PduBody body = body(type);
            return messageType == PduHeaders.MESSAGE_TYPE_SEND_REQ
                   ? new SendReq(h, body) : new MultimediaMessagePdu(h, body);
        }
        return new GenericPdu(h);
    }

    /** A multipart body, or one part holding the rest of the data for a single-part message. */
    private PduBody body(PduPart type) {
        PduBody body = new PduBody();
        String t = new String(type.getContentType(), StandardCharsets.UTF_8).toLowerCase();
        // A body that is not multipart is one part holding every remaining byte, with the type and
        // parameters read from the header.
        if (!t.startsWith("multipart/") && !t.startsWith("application/vnd.wap.multipart.")) {
            type.setData(Arrays.copyOfRange(mData, mPos, mData.length));
            body.addPart(type);
            return body;
        }
        int count = uintvar();
        // A count larger than the bytes left is rejected before the loop starts.
        check(count <= mData.length - mPos);
        for (int i = 0; i < count; i++) {
            int headersLength = uintvar();
            int dataLength = uintvar();
            // Both lengths are checked against the data before any header is read, so a bad length
            // throws instead of reading past the part.
            int headersEnd = mPos + headersLength;
            check(headersLength <= mData.length - mPos
                  && dataLength <= mData.length - headersEnd);
            PduPart part = new PduPart();
            // Part headers start with the content type, which has no field code.
            contentType(part);
            partHeaders(part, headersEnd);
            // Jumps to the declared end whether the header readers stopped short of it or ran past
            // it, so the data is taken from the right place.
            mPos = headersEnd;
            part.setData(Arrays.copyOfRange(mData, mPos, mPos + dataLength));
            mPos += dataLength;
            body.addPart(part);
        }
        return body;
    }

    private void partHeaders(PduPart part, int end) {
        // Each field is either a well-known code (0x80 and up) or a text name.
        while (mPos < end) {
            int field = next();
            if (field >= 0x80) {
                switch (field) {
                    case 0xC0: // Content-ID
                        // Content-ID comes as a quoted string; quoted drops the leading quote.
                        part.setContentId(quoted(text()));
                        break;
                    case 0x8E: // Content-Location
                        part.setContentLocation(text());
                        break;
                    case 0xAE: // Content-Disposition, WSP 1.1 and 1.4 codes
                    case 0xC5:
                        disposition(part);
                        break;
                    default:
                        skipValue();
                }
            } else {
                check(field >= 32 && field < 127);
                mPos--;
                String name = new String(text(), StandardCharsets.US_ASCII);
                if (name.equalsIgnoreCase("Content-ID")) {
                    part.setContentId(quoted(text()));
                } else if (name.equalsIgnoreCase("Content-Location")) {
                    part.setContentLocation(text());
                } else {
                    skipValue();
                }
            }
        }
    }

    private void disposition(PduPart part) {
        // Short form: the disposition is a single token.
        if (peek() >= 0x80) {
            part.setContentDisposition(dispositionToken());
            return;
        }
        int end = valueLength();
        // General form: a token or text disposition, then parameters up to the end of the value.
        part.setContentDisposition(peek() >= 0x80 ? dispositionToken() : text());
        parameters(part, end);
        mPos = end;
    }

    private byte[] dispositionToken() {
        int d = next() - 0x80;
        // Tokens 0x80 to 0x82 map to form-data, attachment and inline; any other token gives null.
        return d < DISPOSITIONS.length ? ascii(DISPOSITIONS[d]) : null;
    }

    /** Content-type-value into the part's type, charset, name and filename. */
    private void contentType(PduPart part) {
        int b = peek();
        // 32 or more starts constrained media (text or a short-integer code); a smaller value is a
        // value-length that starts the general form.
        if (b >= 32) {
            part.setContentType(media());
            return;
        }
        int end = valueLength();
        // In the general form the media is text, a short code, or a long-integer code.
        part.setContentType(peek() >= 32 ? media() : wellKnown(longInteger()));
        parameters(part, end);
        // Skips any parameters left unread.
        mPos = end;
    }

    private byte[] media() {
        // 0x83 becomes text/plain.
        return peek() >= 0x80 ? wellKnown(next() & 0x7F) : text();
    }

    private static byte[] wellKnown(long code) {
        // A code beyond the table becomes application/octet-stream instead of failing.
        return ascii(code >= 0 && code < CONTENT_TYPES.length ? CONTENT_TYPES[(int) code]
                                                              : "application/octet-stream");
    }

    private void parameters(PduPart part, int end) {
        while (mPos < end) {
            int b = peek();
            // A byte from 32 to 127 starts an untyped parameter name; anything else is a typed
            // parameter code, read as an integer.
            if (b >= 32 && b < 0x80) {
                // Untyped-parameter: token text name and an integer or text value.
                String name = new String(text(), StandardCharsets.US_ASCII);
                // name and filename are kept only when their value is text; any other value is
                // skipped.
                if (peek() >= 32 && peek() < 0x80 && name.equalsIgnoreCase("name")) {
                    part.setName(textValue());
                } else if (peek() >= 32 && peek() < 0x80 && name.equalsIgnoreCase("filename")) {
                    part.setFilename(textValue());
                } else {
                    skipValue();
                }
                continue;
            }
            // 0x81 reads as 1, Charset; Name is accepted as 0x05 or 0x17, and Filename as 0x06 or
            // 0x18.
            switch ((int) integer()) {
                case 0x01: // Charset
                    // A charset given as text is skipped; only numeric charsets are stored.
                    if (peek() >= 32 && peek() < 0x80) {
                        skipValue();
                    } else {
                        part.setCharset((int) integer());
                    }
                    break;
                case 0x05: // Name
                case 0x17:
                    part.setName(textValue());
                    break;
                case 0x06: // Filename
                case 0x18:
                    part.setFilename(textValue());
                    break;
                default:
                    skipValue();
            }
        }
    }

    /** Encoded-string-value: text, or value-length, charset and text. */
    private EncodedStringValue encodedString() {
        // The text form gets the constructor's default charset, UTF-8.
        if (peek() >= 32) {
            return new EncodedStringValue(text());
        }
        int end = valueLength();
        // The charset is an Integer-value, so 0xEA gives 106.
        int charset = (int) integer();
        byte[] s = text();
        // Skips anything between the text's NUL and the end of the value.
        mPos = end;
        return new EncodedStringValue(charset, s);
    }

    /** Drops a "/TYPE=..." suffix from an address. */
    private static EncodedStringValue address(EncodedStringValue v) {
        byte[] s = v.getTextString();
        // Cuts at the first /TYPE=, so 12345/TYPE=PLMN becomes 12345; without the suffix the value
        // is returned unchanged.
        for (int i = 0; i + TYPE_SUFFIX.length <= s.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(s, i, i + TYPE_SUFFIX.length), TYPE_SUFFIX)) {
                return new EncodedStringValue(v.getCharacterSet(), Arrays.copyOf(s, i));
            }
        }
        return v;
    }

    private static void setOctet(PduHeaders h, int value, int field) {
        try {
            // PduHeaders refuses out-of-range values; here they are simply not stored, and parsing
            // goes on.
            h.setOctet(value, field);
        } catch (InvalidHeaderValueException ignore) {
            // Values out of range are left out.
        }
    }

    /** Text-value: no-value, token text or quoted string. */
    private byte[] textValue() {
        // A single 0 octet means no value and gives an empty array.
        if (peek() == 0) {
            next();
            return new byte[0];
        }
        return quoted(text());
    }

    private static byte[] quoted(byte[] s) {
        return s.length > 0 && s[0] == '"' ? Arrays.copyOfRange(s, 1, s.length) : s;
    }

    /** Text-string up to NUL, without a leading quote octet. */
    private byte[] text() {
        int start = mPos;
        // If there is no NUL before the end, reading runs off the array and throws, which parse
        // turns into null.
        while (mData[mPos] != 0) {
            mPos++;
        }
        mPos++;
        // 0x7F is the quote that textBytes in PduComposer adds before a first byte with the high
        // bit set; it is dropped here.
        if (mData[start] == 0x7F) {
            start++;
        }
        // The NUL is left out.
        return Arrays.copyOfRange(mData, start, mPos - 1);
    }

    /** Integer-value: short-integer or long-integer. */
    private long integer() {
        // 0x8A gives 10; 0x02 0x0E 0x10 gives 3600.
        return peek() >= 0x80 ? next() & 0x7F : longInteger();
    }

    private long longInteger() {
        int n = next();
        // 1 to 8 octets, so the value fits in 64 bits.
        check(n >= 1 && n <= 8);
        long v = 0;
        for (int i = 0; i < n; i++) {
            v = (v << 8) | next();
        }
        return v;
    }

    private int uintvar() {
        long v = 0;
        // Up to 5 octets of 7 bits each, with the high bit marking that more follow; 0x82 0x2C
        // gives 2*128+44 = 300.
        for (int i = 0; i < 5; i++) {
            int b = next();
            v = (v << 7) | (b & 0x7F);
            if ((b & 0x80) == 0) {
                // Values past the int range are rejected, and so are 5 octets that all carry the
                // continuation bit.
                check(v <= Integer.MAX_VALUE);
                return (int) v;
            }
        }
        throw new IllegalArgumentException("Bad uintvar");
    }

    /** Reads a value-length and returns the position where the value ends. */
    private int valueLength() {
        int b = next();
        // Anything above 31 is not a length; 31 means a uintvar length follows, so 0x1F 0x28 is
        // 40.
        check(b <= 31);
        int length = b < 31 ? b : uintvar();
        // The length must fit in the remaining data, so callers can safely jump to the returned
        // end.
        check(length <= mData.length - mPos);
        return mPos + length;
    }

    /** Skips one value by its WSP shape: length-prefixed, text, or a single octet. */
    private void skipValue() {
        int b = peek();
        // 0 to 31 is length-prefixed, 32 to 127 is text, and 128 and up is a one-octet short
        // integer.
        if (b <= 31) {
            mPos = valueLength();
        } else if (b < 0x80) {
            text();
        } else {
            mPos++;
        }
    }

    private int peek() {
        // Masks to 0..255; reading at the end throws.
        return mData[mPos] & 0xFF;
    }

    private int next() {
        return mData[mPos++] & 0xFF;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static void check(boolean ok) {
        if (!ok) {
            throw new IllegalArgumentException("Malformed PDU");
        }
    }
}

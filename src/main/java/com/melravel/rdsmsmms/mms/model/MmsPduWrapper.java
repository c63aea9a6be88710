/*
 * Wraps one MMS PDU and copies its header fields into member fields, so one object can move a
 * message between three forms: a composed send request, raw network bytes, and rows of the
 * Telephony MMS provider. Each constructor fills the same fields from a different source. The
 * first builds a SendReq and the second parses bytes, and both then read the fields back through
 * loadValuesFromPdu. The third reads provider cursors through loadValuesFromContent and the cursor
 * loaders, and it never sets mPdu. The fields then feed the ContentValues exporters used to store
 * the message, and the composers that produce send-request or notify-response bytes.
 */
package com.melravel.rdsmsmms.mms.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony.Mms;

import com.melravel.rdsmsmms.android.mms.ContentType;
import com.melravel.rdsmsmms.android.mms.InvalidHeaderValueException;
import com.melravel.rdsmsmms.android.mms.pdu.EncodedStringValue;
import com.melravel.rdsmsmms.android.mms.pdu.GenericPdu;
import com.melravel.rdsmsmms.android.mms.pdu.MultimediaMessagePdu;
import com.melravel.rdsmsmms.android.mms.pdu.NotifyRespInd;
import com.melravel.rdsmsmms.android.mms.pdu.PduBody;
import com.melravel.rdsmsmms.android.mms.pdu.PduComposer;
import com.melravel.rdsmsmms.android.mms.pdu.PduHeaders;
import com.melravel.rdsmsmms.android.mms.pdu.PduParser;
import com.melravel.rdsmsmms.android.mms.pdu.PduPart;
import com.melravel.rdsmsmms.android.mms.pdu.SendReq;
import com.melravel.rdsmsmms.log.Logg;
import com.melravel.rdsmsmms.mms.data.MmsDaoKK;
import com.melravel.rdsmsmms.mms.util.MmsUtil;
import com.melravel.rdsmsmms.util.StringsUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MmsPduWrapper {
    /**
     * Set only by the byte-array and OutgoingMms constructors, so it is null after a failed parse
     * or when the wrapper was built from cursors.
     */
    private GenericPdu mPdu;
    /**
     * The public codes are this wrapper's own type numbers, returned by getMessageType. They are
     * not the PduHeaders message-type values held in mMessageType.
     */
    public static final int UNKNOWN_TYPE = -1;
    public static final int NOTIFICATION_IND = 1;
    public static final int RETRIEVE_CONF = 2;
    public static final int SEND_REQ = 3;
    private static final int SEND_CONF = 4;

    /**
     * The header mirror fields below come from either the PDU or the cursor. The add*ToValues
     * helpers treat null strings, zero octets and -1 longs as absent.
     */
    private int mContentClass;
    private String mContentLocation;
    private String mContentType;
    private long mDateSent;
    private int mDeliveryReport;
    private long mDeliveryTime;
    private long mExpiry;
    private EncodedStringValue mFrom;
    private String mMessageClass;
    private String mMessageId;
    private long mMessageSize;
    /**
     * Raw PduHeaders message-type code. Use getMessageType to compare it against the constants
     * above.
     */
    private int mMessageType;
    private int mMmsVersion;
    /**
     * Neither PDU constructor sets this, so it stays 0 until setDbThreadId is called, and the 0 is
     * written by getMessageContentValues.
     */
    private long mThreadId;
    private int mPriority;
    private int mReadReport;
    private int mReportAllowed;
    private int mResponseStatus;
    private EncodedStringValue mResponseText;
    private int mRetrieveStatus;
    private EncodedStringValue mRetrieveText;
    private int mStatus;
    private String mTransactionId;
    /**
     * Holds a single recipient, the first one for parsed send requests or the last TO row for
     * cursor loads.
     */
    private EncodedStringValue mTo;
    private int mReadStatus;
    private PduBody mPduBody;
    /**
     * No constructor assigns this. The caller supplies it through setDbMessageId.
     */
    private long mDbMessageId;

    /**
     * Create MmsPdu from OutgoingMms message
     */
    public MmsPduWrapper(final OutgoingMms m, final Context context) {
        // The same seconds value is reused as every part's content ID and in its name. With 42
        // seconds, an image part gets content ID "42" and name "Img42", and a text part gets "42"
        // and "Txt42".
        long timeInSecs = m.getDateInSeconds();
        SendReq sendReq = new SendReq();
        sendReq.setDate(timeInSecs);
        sendReq.setContentType("application/vnd.wap.multipart.mixed".getBytes());
        sendReq.setTo(new EncodedStringValue[] { new EncodedStringValue(m.getRecipient()) });

        PduBody pduBody = new PduBody();
        // A part that is neither an ImagePart nor a TextPart is still added, with no data and no
        // content type set.
        for (final ContentPart p : m.getParts()) {
            PduPart part = new PduPart();
            if (p instanceof ImagePart) {
                part.setData(p.getData(context));
                part.setContentType("image/jpeg".getBytes());
                part.setContentId(String.valueOf(timeInSecs).getBytes());
                part.setName(("Img" + timeInSecs).getBytes());
            } else if (p instanceof TextPart) {
                part.setData(p.getData(context));
                part.setContentType("text/plain".getBytes());
                part.setContentId(String.valueOf(timeInSecs).getBytes());
                part.setName(("Txt" + timeInSecs).getBytes());
                // Only text parts carry a charset. Image parts are left without one.
                part.setCharset(MmsUtil.getMmsCharset());
            }
            pduBody.addPart(part);
        }

        sendReq.setBody(pduBody);
        mPdu = sendReq;
        // Fills the mirror fields from the request just built, so mTo and mPduBody are taken from
        // it when its header type reads as SEND_REQ.
        loadValuesFromPdu();
    }

    public MmsPduWrapper(byte[] data) {
        // Parsing failure leaves mPdu null and every field at its Java default, which callers can
        // detect with isPduInitialized.
        mPdu = new PduParser(data).parse();
        if (mPdu != null) {
            loadValuesFromPdu();
        } else {
            Logg.d("NOT able to parse payload!");
        }
    }

    /**
     * Only the first row of the message cursor is read. The parts and address cursors are walked
     * with moveToNext, so they must be positioned before their first row. mPdu is never set on
     * this path.
     */
    public MmsPduWrapper(final Cursor messageCursor,
            final Cursor partsCursor,
            final Cursor addressCursor) {
        // A null or empty message cursor leaves all fields at their defaults and skips parts and
        // addresses entirely.
        if (messageCursor != null && messageCursor.moveToFirst()) {
            loadValuesFromContent(messageCursor);
            loadPartsFromCursorToPduBody(partsCursor);
            loadAddressFromCursor(addressCursor);
        }
    }

    public boolean isPduInitialized() {
        return mPdu != null;
    }

    /**
     * Converts the body into ContentPart objects. Parts whose type ContentType classes as neither
     * image nor text are skipped, so the list can be shorter than getNumberOfParts.
     */
    public List<ContentPart> getPartsList() {
        List<ContentPart> parts = new ArrayList<ContentPart>();
        if (mPduBody != null) {
            int numParts = mPduBody.getPartsNum();
            for (int i = 0; i < numParts; ++i) {
                PduPart part = mPduBody.getPart(i);
                String type = MmsUtil.toUTF8String(part.getContentType());
                if (ContentType.isImageType(type)) {
                    // Cursor-loaded parts carry a provider URI and use it. Parsed or composed
                    // parts fall back to their in-memory bytes.
                    ImagePart imgP = part.getDataUri() != null ? new ImagePart(
                            part.getDataUri()) : new ImagePart(
                            part.getData());
                    parts.add(imgP);
                } else if (ContentType.isTextType(type)) {
                    // The bytes are decoded by MmsUtil.toUTF8String, whatever charset the part
                    // declares.
                    String cs = MmsUtil.toUTF8String(part.getData());
                    TextPart textOut = new TextPart(cs);
                    parts.add(textOut);
                }
            }
        } else {
            Logg.d("MmsPduWrapper: No message body found when trying to create list of parts");
        }

        return parts;
    }

    /**
     * Each row with a non-empty address is kept by type. A later FROM or TO row overwrites an
     * earlier one, so with two TO rows only the second survives. Charset is -1 when the column is
     * missing or NULL.
     */
    private void loadAddressFromCursor(Cursor c) {
        if (c != null) {
            while (c.moveToNext()) {
                String addr = getAsStringFromCursor(c, Mms.Addr.ADDRESS);
                int charset = getAsIntegerFromCursor(c, Mms.Addr.CHARSET);
                if (!StringsUtil.isNullOrEmpty(addr)) {
                    // Address types other than FROM and TO are ignored.
                    switch (getAsIntegerFromCursor(c, Mms.Addr.TYPE)) {
                        case PduHeaders.FROM:
                            mFrom = new EncodedStringValue(charset,
                                                           MmsUtil.toUTF8Bytes(addr));
                            break;
                        case PduHeaders.TO:
                            mTo = new EncodedStringValue(charset,
                                                         MmsUtil.toUTF8Bytes(addr));
                            break;
                    }
                }
            }
        }
    }

    /**
     * The body is created only when the cursor has rows. Otherwise mPduBody stays null and
     * getNumberOfParts returns 0.
     */
    private void loadPartsFromCursorToPduBody(final Cursor c) {
        if (c != null && c.getCount() > 0) {
            mPduBody = new PduBody();
            while (c.moveToNext()) {

                PduPart part = new PduPart();
                // Set charset.
                int charset = getAsIntegerFromCursor(c, Mms.Part.CHARSET);
                // -1 is the sentinel getAsIntegerFromCursor returns for a missing or NULL column.
                if (charset != -1) {
                    part.setCharset(charset);
                }

                // Set content-disposition.
                String contentDisposition = getAsStringFromCursor(c, Mms.Part.CONTENT_DISPOSITION);
                if (null != contentDisposition) {
                    part.setContentDisposition(MmsUtil.toUTF8Bytes(contentDisposition));
                }

                // Set content-id.
                String contentId = getAsStringFromCursor(c, Mms.Part.CONTENT_ID);
                if (null != contentId) {
                    part.setContentId(MmsUtil.toUTF8Bytes(contentId));
                }

                // Set content-location.
                String contentLocation = getAsStringFromCursor(c, Mms.Part.CONTENT_LOCATION);
                if (null != contentLocation) {
                    part.setContentLocation(MmsUtil.toUTF8Bytes(contentLocation));
                }

                // Set content-type.
                String contentType = getAsStringFromCursor(c, Mms.Part.CONTENT_TYPE);
                if (null != contentType) {
                    part.setContentType(MmsUtil.toUTF8Bytes(contentType));
                }

                // Set filename.
                String fileName = getAsStringFromCursor(c, Mms.Part.FILENAME);
                if (null != fileName) {
                    part.setFilename(MmsUtil.toUTF8Bytes(fileName));
                }

                // Set Name.
                String name = getAsStringFromCursor(c, Mms.Part.NAME);
                if (null != name) {
                    part.setName(MmsUtil.toUTF8Bytes(name));
                }
                // Every part points at its provider row by _ID. getPartsList prefers this URI for
                // images.
                part.setDataUri(MmsDaoKK.getUriForPartWithId(
                        getAsLongFromCursor(c, Mms.Part._ID)));

                // Text based parts keep their data in the text column
                if (!isImageVideoAudioContent(contentType)) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    if (isGeneralTextBasedContent(contentType)) {
                        String text = getAsStringFromCursor(c, Mms.Part.TEXT);
                        // A NULL text column becomes an empty string, so the part gets zero-length
                        // data instead of none.
                        if (text == null) {
                            text = "";
                        }
                        EncodedStringValue encodedStringValue =
                                new EncodedStringValue(text);
                        // getTextString gives the byte form stored as the part's data.
                        byte[] buffer = encodedStringValue.getTextString();
                        baos.write(buffer, 0, buffer.length);
                        part.setData(baos.toByteArray());
                    }
                }
                mPduBody.addPart(part);
            }
        }
    }

    /**
     * Exact, case-sensitive match. A null content type yields false.
     */
    private static boolean isGeneralTextBasedContent(String contentType) {
        return "text/plain".equals(contentType) || ContentType.APP_SMIL.equals(contentType)
               || "text/html".equals(contentType);

    }

    private static boolean isImageVideoAudioContent(String contentType) {
        return ContentType.isImageType(contentType) && !ContentType.isAudioType(contentType)
               && !ContentType.isVideoType(contentType);
    }

    /**
     * Stores the provider row id so later code can refer back to the inserted message.
     */
    public void setDbMessageId(long dbMessageId) {
        mDbMessageId = dbMessageId;
    }

    public long getMessageDbId() {
        return mDbMessageId;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    /**
     * Overrides any thread id loaded from the cursor, and replaces the 0 default for PDU-built
     * wrappers.
     */
    public void setDbThreadId(long threadId) {
        mThreadId = threadId;
    }

    /**
     * Returns the recipient for outgoing requests and the sender for incoming types. A missing
     * address, or any other type, returns an empty string.
     */
    public String getNumber() {
        switch (getMessageType()) {
            case SEND_REQ:
                return mTo != null ? mTo.getString() : "";
            case NOTIFICATION_IND:
            case RETRIEVE_CONF:
                return mFrom != null ? mFrom.getString() : "";
        }
        return "";
    }

    /**
     * Builds at most two address rows, TO first and then FROM, each tagged with its PduHeaders
     * address type.
     */
    public List<ContentValues> getAddresContentValues() {
        List<ContentValues> cvs = new ArrayList<ContentValues>();
        if (mTo != null) {
            ContentValues addrCv = new ContentValues();
            addOctetToValues(addrCv, Mms.Addr.TYPE, PduHeaders.TO);
            addEncodedStringValue(addrCv, Mms.Addr.ADDRESS, Mms.Addr.CHARSET, mTo);
            cvs.add(addrCv);
        }
        if (mFrom != null) {
            ContentValues addrCv = new ContentValues();
            addOctetToValues(addrCv, Mms.Addr.TYPE, PduHeaders.FROM);
            addEncodedStringValue(addrCv, Mms.Addr.ADDRESS, Mms.Addr.CHARSET, mFrom);
            cvs.add(addrCv);
        }
        return cvs;
    }

    /**
     * Keys are ContentValues, which compare by content. Two parts with identical column values
     * therefore collapse into one entry, and iteration order does not follow part order.
     */
    public Map<ContentValues, byte[]> getPartsContents() {
        Map<ContentValues, byte[]> parts =
                new HashMap<ContentValues, byte[]>();
        if (mPduBody != null) {
            int partsNum = mPduBody.getPartsNum();
            for (int i = 0; i < partsNum; i++) {
                addPartContentToMap(parts, mPduBody.getPart(i));
            }
        }

        return parts;
    }

    /**
     * Builds one part row plus its binary payload. A charset of 0 counts as unset and is left out.
     */
    private static void addPartContentToMap(Map<ContentValues, byte[]> map, final PduPart p) {
        ContentValues values = new ContentValues();

        int charset = p.getCharset();
        if (charset != 0) {
            values.put(Mms.Part.CHARSET, charset);
        }

        // Content-type of the original part
        byte[] contentType = p.getContentType();
        String mimeType = null;
        if (contentType == null) {
            // A missing content type is reported through Logg.logAndCrasch. If that returns, the
            // row has no content-type column and the part is handled as non-text below.
            Logg.logAndCrasch("MmsPart: MimeType not set!");
        } else {
            mimeType = MmsUtil.toUTF8String(contentType);
        }
        if (mimeType != null) {
            values.put(Mms.Part.CONTENT_TYPE, mimeType);

            // Unlike isTextContent, this comparison ignores case. A SMIL part gets SEQ -1.
            if (mimeType.equalsIgnoreCase(ContentType.APP_SMIL)) {
                values.put(Mms.Part.SEQ, -1);
            }
        }

        byte[] contentDisposition = p.getContentDisposition();
        if (contentDisposition != null) {
            final String s = MmsUtil.toUTF8String(contentDisposition);
            values.put(Mms.Part.CONTENT_DISPOSITION, s);
        }

        byte[] name = p.getName();
        if (name != null) {
            // Name and filename are decoded with the platform default charset, while the other
            // byte fields go through MmsUtil.toUTF8String.
            values.put(Mms.Part.NAME, new String(name));
        }

        byte[] fileName = p.getFilename();
        if (fileName != null) {
            values.put(Mms.Part.FILENAME, new String(fileName));
        }

        byte[] contentId = p.getContentId();
        if (contentId != null) {
            final String s = MmsUtil.toUTF8String(contentId);
            values.put(Mms.Part.CONTENT_ID, s);
        }

        byte[] contentLocation = p.getContentLocation();
        if (contentLocation != null) {
            final String s = MmsUtil.toUTF8String(contentLocation);
            values.put(Mms.Part.CONTENT_LOCATION, s);
        }

        byte[] data = p.getData();
        // Text-like parts store their content in the TEXT column. The empty array in the map marks
        // them as having no file payload. Other parts map their raw bytes, which are null for
        // cursor-loaded media that only has a data URI.
        if (isTextContent(mimeType)) {
            values.put(Mms.Part.TEXT, new EncodedStringValue(data).getString());
            // Explicity blank out _data field when inserting text data into db
            map.put(values, new byte[0]);
        } else {
            map.put(values, data);
        }

    }

    /**
     * Same three exact types as isGeneralTextBasedContent. A null mimeType yields false.
     */
    private static boolean isTextContent(String mimeType) {
        return ContentType.APP_SMIL.equals(mimeType) || "text/html".equals(mimeType) ||
                "text/plain".equals(mimeType);
    }

    /**
     * Unmapped codes give UNKNOWN_TYPE, including the 0 or -1 of a wrapper whose source had no
     * type. SEND_CONF maps to 4, which has no public constant.
     */
    public int getMessageType() {
        switch (mMessageType) {
            case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
                return NOTIFICATION_IND;
            case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF:
                return RETRIEVE_CONF;
            case PduHeaders.MESSAGE_TYPE_SEND_REQ:
                return SEND_REQ;
            case PduHeaders.MESSAGE_TYPE_SEND_CONF:
                return SEND_CONF;
        }
        return UNKNOWN_TYPE;
    }

    /**
     * Builds the message row. Null strings, zero octets and -1 longs are omitted so the provider's
     * defaults apply. A -1 octet read from a missing cursor column is written, however.
     */
    public ContentValues getMessageContentValues() {
        ContentValues values = new ContentValues();
        addEncodedStringValue(values, Mms.RETRIEVE_TEXT, Mms.RETRIEVE_TEXT_CHARSET, mRetrieveText);
        // Response text is stored without a charset column.
        addEncodedStringValue(values, Mms.RESPONSE_TEXT, null, mResponseText);

        addStringToValues(values, Mms.CONTENT_LOCATION, mContentLocation);
        addStringToValues(values, Mms.CONTENT_TYPE, mContentType);
        addStringToValues(values, Mms.MESSAGE_CLASS, mMessageClass);
        addStringToValues(values, Mms.MESSAGE_ID, mMessageId);
        addStringToValues(values, Mms.TRANSACTION_ID, mTransactionId);

        addOctetToValues(values, Mms.CONTENT_CLASS, mContentClass);
        addOctetToValues(values, Mms.DELIVERY_REPORT, mDeliveryReport);
        addOctetToValues(values, Mms.MESSAGE_TYPE, mMessageType);
        addOctetToValues(values, Mms.PRIORITY, mPriority);
        addOctetToValues(values, Mms.READ_REPORT, mReadReport);
        addOctetToValues(values, Mms.READ_STATUS, mReadStatus);
        addOctetToValues(values, Mms.REPORT_ALLOWED, mReportAllowed);
        addOctetToValues(values, Mms.RETRIEVE_STATUS, mRetrieveStatus);
        addOctetToValues(values, Mms.STATUS, mStatus);
        addOctetToValues(values, Mms.MMS_VERSION, mMmsVersion);
        addOctetToValues(values, Mms.RESPONSE_STATUS, mResponseStatus);

        addLongToValues(values, Mms.DATE_SENT, mDateSent);
        addLongToValues(values, Mms.DELIVERY_TIME, mDeliveryTime);
        addLongToValues(values, Mms.EXPIRY, mExpiry);
        addLongToValues(values, Mms.MESSAGE_SIZE, mMessageSize);
        addLongToValues(values, Mms.THREAD_ID, mThreadId);
        return values;
    }

    private void loadValuesFromContent(Cursor c) {
        // getAsIntegerFromCursor returns a primitive, so charset is never null. Only the text
        // decides here, and a missing charset column yields -1.
        Integer charset = getAsIntegerFromCursor(c, Mms.RETRIEVE_TEXT_CHARSET);
        String retrieveText = getAsStringFromCursor(c, Mms.RETRIEVE_TEXT);
        if (charset != null && retrieveText != null) {
            mRetrieveText = new EncodedStringValue(charset, MmsUtil.toUTF8Bytes(retrieveText));
        }

        String responseText = getAsStringFromCursor(c, Mms.RESPONSE_TEXT);
        if (responseText != null) {
            // Built with the default charset, since no response-text charset column is read.
            mResponseText = new EncodedStringValue(responseText);
        }

        mContentLocation = getAsStringFromCursor(c, Mms.CONTENT_LOCATION);
        mContentType = getAsStringFromCursor(c, Mms.CONTENT_TYPE);
        mMessageClass = getAsStringFromCursor(c, Mms.MESSAGE_CLASS);
        mMessageId = getAsStringFromCursor(c, Mms.MESSAGE_ID);
        mTransactionId = getAsStringFromCursor(c, Mms.TRANSACTION_ID);

        // Missing or NULL columns give -1 here rather than 0.
        mContentClass = getAsIntegerFromCursor(c, Mms.CONTENT_CLASS);
        mDeliveryReport = getAsIntegerFromCursor(c, Mms.DELIVERY_REPORT);
        mMessageType = getAsIntegerFromCursor(c, Mms.MESSAGE_TYPE);
        mPriority = getAsIntegerFromCursor(c, Mms.PRIORITY);
        mReadReport = getAsIntegerFromCursor(c, Mms.READ_REPORT);
        mReadStatus = getAsIntegerFromCursor(c, Mms.READ_STATUS);
        mReportAllowed = getAsIntegerFromCursor(c, Mms.REPORT_ALLOWED);
        mRetrieveStatus = getAsIntegerFromCursor(c, Mms.RETRIEVE_STATUS);
        mMmsVersion = getAsIntegerFromCursor(c, Mms.MMS_VERSION);
        mStatus = getAsIntegerFromCursor(c, Mms.STATUS);
        mResponseStatus = getAsIntegerFromCursor(c, Mms.RESPONSE_STATUS);

        mDateSent = getAsLongFromCursor(c, Mms.DATE_SENT);
        mDeliveryTime = getAsLongFromCursor(c, Mms.DELIVERY_TIME);
        mExpiry = getAsLongFromCursor(c, Mms.EXPIRY);
        mMessageSize = getAsLongFromCursor(c, Mms.MESSAGE_SIZE);

        // Unlike the PDU path, the thread id is restored from the row.
        mThreadId = getAsLongFromCursor(c, Mms.THREAD_ID);
    }

    /**
     * Returns -1 both for a missing column and for SQL NULL, so a stored -1 cannot be told apart
     * from absence.
     */
    private static long getAsLongFromCursor(Cursor c, String columnName) {
        int index = c.getColumnIndex(columnName);
        return index == -1 || c.isNull(index) ? -1 : c.getLong(index);
    }

    private static int getAsIntegerFromCursor(Cursor c, String columnName) {
        int index = c.getColumnIndex(columnName);
        return index == -1 || c.isNull(index) ? -1 : c.getInt(index);
    }

    /**
     * Returns null for a missing column or SQL NULL, which the callers treat as "do not set".
     */
    private static String getAsStringFromCursor(Cursor c, String columnName) {
        int index = c.getColumnIndex(columnName);
        return index == -1 || c.isNull(index) ? null : c.getString(index);
    }

    /**
     * Rebuilds PDU headers from the mirror fields for getSendReqBytes. mTo is not added here,
     * because that caller sets the recipient itself.
     */
    private PduHeaders getHeaders() {
        HeaderBuilder headerBuilder = new HeaderBuilder();
        headerBuilder.addEncodedString(mRetrieveText, PduHeaders.RETRIEVE_TEXT);
        headerBuilder.addEncodedString(mResponseText, PduHeaders.RESPONSE_TEXT);
        headerBuilder.addString(mContentLocation, PduHeaders.CONTENT_LOCATION);
        headerBuilder.addString(mContentType, PduHeaders.CONTENT_TYPE);
        headerBuilder.addString(mMessageClass, PduHeaders.MESSAGE_CLASS);
        headerBuilder.addString(mMessageId, PduHeaders.MESSAGE_ID);
        headerBuilder.addString(mTransactionId, PduHeaders.TRANSACTION_ID);

        // One rejected octet value stops the remaining octets in this block. For example, a bad
        // mPriority skips read report through response status, while the long and FROM headers
        // after the catch are still added.
        try {
            headerBuilder.addOctet(mContentClass, PduHeaders.CONTENT_CLASS);
            headerBuilder.addOctet(mDeliveryReport, PduHeaders.DELIVERY_REPORT);
            headerBuilder.addOctet(mMessageType, PduHeaders.MESSAGE_TYPE);
            headerBuilder.addOctet(mMmsVersion, PduHeaders.MMS_VERSION);
            headerBuilder.addOctet(mPriority, PduHeaders.PRIORITY);
            headerBuilder.addOctet(mReadReport, PduHeaders.READ_REPORT);
            headerBuilder.addOctet(mReadStatus, PduHeaders.READ_STATUS);
            headerBuilder.addOctet(mReportAllowed, PduHeaders.REPORT_ALLOWED);
            headerBuilder.addOctet(mRetrieveStatus, PduHeaders.RETRIEVE_STATUS);
            headerBuilder.addOctet(mStatus, PduHeaders.STATUS);
            headerBuilder.addOctet(mResponseStatus, PduHeaders.RESPONSE_STATUS);
        } catch (InvalidHeaderValueException e) {
            Logg.logAndCrasch("MmsPduWrapper: ", e);
        }
        headerBuilder.addLong(mDateSent, PduHeaders.DATE);
        headerBuilder.addLong(mDeliveryTime, PduHeaders.DELIVERY_TIME);
        headerBuilder.addLong(mExpiry, PduHeaders.EXPIRY);
        headerBuilder.addLong(mMessageSize, PduHeaders.MESSAGE_SIZE);
        headerBuilder.addEncodedString(mFrom, PduHeaders.FROM);

        return headerBuilder.build();
    }

    /**
     * Precondition: mPdu is non-null. Both PDU constructors call this only after mPdu is set.
     */
    private void loadValuesFromPdu() {
        PduHeaders headers = mPdu.getPduHeaders();
        mRetrieveText = headers.getEncodedStringValue(PduHeaders.RETRIEVE_TEXT);
        mResponseText = headers.getEncodedStringValue(PduHeaders.RESPONSE_TEXT);
        mContentLocation = MmsUtil.toUTF8String(headers.getTextString(PduHeaders.CONTENT_LOCATION));
        mContentType = MmsUtil.toUTF8String(headers.getTextString(PduHeaders.CONTENT_TYPE));
        mMessageClass = MmsUtil.toUTF8String(headers.getTextString(PduHeaders.MESSAGE_CLASS));
        mMessageId = MmsUtil.toUTF8String(headers.getTextString(PduHeaders.MESSAGE_ID));
        mTransactionId = MmsUtil.toUTF8String(headers.getTextString(PduHeaders.TRANSACTION_ID));

        mContentClass = headers.getOctet(PduHeaders.CONTENT_CLASS);
        mDeliveryReport = headers.getOctet(PduHeaders.DELIVERY_REPORT);
        mMessageType = headers.getOctet(PduHeaders.MESSAGE_TYPE);
        mMmsVersion = headers.getOctet(PduHeaders.MMS_VERSION);
        mPriority = headers.getOctet(PduHeaders.PRIORITY);
        mReadReport = headers.getOctet(PduHeaders.READ_REPORT);
        mReadStatus = headers.getOctet(PduHeaders.READ_STATUS);
        mReportAllowed = headers.getOctet(PduHeaders.REPORT_ALLOWED);
        mRetrieveStatus = headers.getOctet(PduHeaders.RETRIEVE_STATUS);
        mStatus = headers.getOctet(PduHeaders.STATUS);
        mResponseStatus = headers.getOctet(PduHeaders.RESPONSE_STATUS);

        mDateSent = headers.getLongInteger(PduHeaders.DATE);
        mDeliveryTime = headers.getLongInteger(PduHeaders.DELIVERY_TIME);
        mExpiry = headers.getLongInteger(PduHeaders.EXPIRY);
        mMessageSize = headers.getLongInteger(PduHeaders.MESSAGE_SIZE);

        // FROM is kept only for incoming notification and retrieve types. For send requests mFrom
        // stays null, so getNumber uses mTo.
        if ((getMessageType() == NOTIFICATION_IND || getMessageType() == RETRIEVE_CONF) &&
            headers.getEncodedStringValue(PduHeaders.FROM) != null) {
            mFrom = headers.getEncodedStringValue(PduHeaders.FROM);
        }
        // Only multimedia PDUs carry a body and TO list. Other PDU classes leave mPduBody and mTo
        // null.
        if (mPdu instanceof MultimediaMessagePdu) {
            MultimediaMessagePdu mmp = (MultimediaMessagePdu) mPdu;
            mPduBody = mmp.getBody();
            if (getMessageType() == SEND_REQ) {
                if (mmp.getTo() != null) {
                    // Only the first recipient is kept.
                    mTo = mmp.getTo()[0];
                }
            }
        }
    }

    public String getContentLocation() {
        return mContentLocation;
    }

    /**
     * Zero when no body was loaded.
     */
    public int getNumberOfParts() {
        return mPduBody != null ? mPduBody.getPartsNum() : 0;
    }

    /**
     * Compares against the OK response status. The field is whatever the PDU or cursor supplied.
     */
    public boolean isResponseOk() {
        return mResponseStatus == PduHeaders.RESPONSE_STATUS_OK;
    }

    public int getResponseStatus() {
        return mResponseStatus;
    }

    /**
     * Composes the response-indication bytes that acknowledge a notification. Status comes from
     * the enum below, and the transaction id is echoed from this wrapper. If the
     * InvalidHeaderValueException is caught, the empty array is returned.
     */
    public byte[] getRespInd(PduStatus pduStatus, Context context) {
        int status = -1;
        switch (pduStatus) {
            case DEFERRED:
                status = PduHeaders.STATUS_DEFERRED;
                break;
            case RETRIEVED:
                status = PduHeaders.STATUS_RETRIEVED;
                break;
            case UNRECOGNIZED:
                status = PduHeaders.STATUS_UNRECOGNIZED;
        }
        // All three PduStatus values are mapped, so -1 remains only for an enum value not listed
        // in the switch.
        if (status == -1) {
            Logg.logAndCrasch("MmsPdu: Pdu status not set correctly!");
        }
        byte[] payload = new byte[0];
        try {
            // Uses the library's current MMS version, not the version read into mMmsVersion.
            NotifyRespInd resp = new NotifyRespInd(PduHeaders.CURRENT_MMS_VERSION, MmsUtil.toUTF8Bytes(mTransactionId), status);
            PduComposer pduCom = new PduComposer(context, resp);
            payload = pduCom.make();
        } catch (InvalidHeaderValueException e) {
            Logg.d("MmsPdu: NotifyRespInd could not be created correctly");
        }
        return payload;
    }

    /**
     * Static so callers can compare network failures without a wrapper instance.
     */
    public static int getResponeNetworkErrorCode() {
        // Response-status: network problem
        return 134;
    }

    /**
     * Combines the stored headers and body with a fresh recipient list and a date from
     * MmsUtil.getMmsDate, replacing the DATE header set from mDateSent.
     */
    public byte[] getSendReqBytes(Context context) {
        SendReq sendReqPdu = new SendReq(getHeaders(), mPduBody);
        sendReqPdu.setTo(getToArray());
        sendReqPdu.setDate(MmsUtil.getMmsDate());
        return new PduComposer(context, sendReqPdu).make();
    }

    /**
     * Single-element array. When mTo is null, the array holds a null entry.
     */
    private EncodedStringValue[] getToArray() {
        return new EncodedStringValue[]{mTo};
    }

    /**
     * Takes a raw PduHeaders code, not one of this wrapper's type constants.
     */
    public static boolean isNotificationIndType(final int messageType) {
        return messageType == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND;
    }

    /**
     * -1 is this class's absent marker for longs.
     */
    private static void addLongToValues(ContentValues values, String key, long value) {
        if (value != -1) {
            values.put(key, value);
        }
    }

    /**
     * Zero is treated as absent for octet columns.
     */
    private static void addOctetToValues(ContentValues values, String key, int value) {
        if (value != 0) {
            values.put(key, value);
        }
    }

    private static void addStringToValues(ContentValues values, String key, String value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    /**
     * The bytes are written through MmsUtil.toUTF8String whatever their character set. The charset
     * goes into its own column only when charsetKey is non-null.
     */
    private static void addEncodedStringValue(ContentValues values, String key, String charsetKey,
                                              EncodedStringValue value) {
        if (null != value) {
            values.put(key, MmsUtil.toUTF8String(value.getTextString()));
            if (null != charsetKey) {
                values.put(charsetKey, value.getCharacterSet());
            }
        }
    }

    @Override
    public String toString() {
        // Used for logging. The address part follows getNumber, so it is empty for unknown types.
        return "MmsPdu " + "type {" + getMessageType() +
               "} address {" + getNumber() +
               "} transaction id {" + mTransactionId +
               "} Number of parts {" + getNumberOfParts() +
               "} Status {" + mStatus + "}";
    }

    /**
     * Outcome reported to the network by getRespInd, each value mapped to a PduHeaders status.
     */
    public enum PduStatus {
        RETRIEVED,
        DEFERRED,
        UNRECOGNIZED
    }
}

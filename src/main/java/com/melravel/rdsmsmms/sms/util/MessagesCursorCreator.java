/*
 * Builds ContentResolver queries against the telephony SMS, MMS and conversation providers and
 * returns each Cursor unclosed, so the caller owns it and must close it. All URIs, column names
 * and selections come from MessagesDataUtil constants. Lookups chain: getThreadCursorForId yields
 * a thread's recipient_ids, and getCanonicalAddressesCursor(long) turns one recipient id into its
 * address. MMS rows from getMmsCursorForBox carry no address or body; those come from
 * getMmsAddressUriForId and from the part queries keyed by the message id. Every method only
 * reads, through the Context given at construction.
 */
package com.melravel.rdsmsmms.sms.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.melravel.rdsmsmms.sms.data.Message;

public class MessagesCursorCreator {

    /**
     * Only used to reach getContentResolver(); the same Context serves every query for the
     * object's lifetime.
     */
    private Context mContext;

    public MessagesCursorCreator(Context context) {

        mContext = context;
    }

    /**
     * Returns just the recipient_ids column of the conversation whose _id equals threadId; the
     * long is concatenated as plain digits, so threadId 12 gives the selection "_id = 12", and an
     * unknown id yields an empty cursor.
     */
    public Cursor getThreadCursorForId(long threadId) {

        Uri threadsUriMobiwiz = Uri.parse(MessagesDataUtil.THREAD_URI_STRING);
        String[] projection = new String[] { MessagesDataUtil.RECIPIENT_ID_COLUMN };
        String whereClause = MessagesDataUtil.ID_COLUMN + " = " + threadId;

        ContentResolver contentResolver = mContext.getContentResolver();

        return contentResolver.query(threadsUriMobiwiz, projection, whereClause, null, null);
    }

    /**
     * Returns every column of the conversations whose recipient_ids value equals recId exactly,
     * using the same simple conversations URI as getThreadCursorForId.
     */
    public Cursor getThreadCursorForRecipientId(long recId) {

        Uri threadsUriMobiwiz = Uri.parse(MessagesDataUtil.THREAD_URI_STRING);

        String whereClause;
        whereClause = MessagesDataUtil.RECIPIENT_ID_COLUMN + " = " + recId;

        ContentResolver contentResolver = mContext.getContentResolver();

        return contentResolver.query(threadsUriMobiwiz, null, whereClause, null, null);
    }

    /**
     * Maps a recipient id, as read from recipient_ids, to a cursor holding only that entry's
     * address column.
     */
    public Cursor getCanonicalAddressesCursor(long recipientId) {

        Uri canonicalAddressesUri = Uri.parse(MessagesDataUtil.CANONICAL_ADDRESSES_URI_STRING);

        String[] projection = new String[] { MessagesDataUtil.ADRESS_COLUMN };

        String whereClause = MessagesDataUtil.ID_COLUMN + " = " + recipientId;

        ContentResolver contentResolver = mContext.getContentResolver();

        return contentResolver.query(canonicalAddressesUri, projection, whereClause, null, null);
    }

    /**
     * Reverse lookup that finds canonical-address rows by address. The address is bound to
     * "address=?" as an argument rather than pasted into the SQL, so quotes in it cannot break the
     * selection.
     */
    public Cursor getCanonicalAddressesCursor(String address) {

        Uri canonicalAddressesUri = Uri.parse(MessagesDataUtil.CANONICAL_ADDRESSES_URI_STRING);

        String whereClause = MessagesDataUtil.ADRESS_SELECTION;

        String[] selectionArgs = new String[] { address };

        String sortOrder = null;

        ContentResolver contentResolver = mContext.getContentResolver();

        return contentResolver.query(canonicalAddressesUri, null, whereClause, selectionArgs, sortOrder);
    }

    /**
     * All SMS across boxes, newest first, with the same seven columns that getSmsCursorForBox
     * returns, so row readers can treat both cursors alike.
     */
    public Cursor getAllSmsCursor() {

        Uri smsUri = Uri.parse(MessagesDataUtil.SMS_URI_STRING);

        String[] projection = new String[] { MessagesDataUtil.ID_COLUMN, MessagesDataUtil.ADRESS_COLUMN, MessagesDataUtil.DATE_COLUMN,
                MessagesDataUtil.BODY_COLUMN, MessagesDataUtil.READ_COLUMN, MessagesDataUtil.TYPE_COLUMN, MessagesDataUtil.THREAD_ID_COLUMN };

        ContentResolver contentResolver = mContext.getContentResolver();

        return contentResolver.query(smsUri, projection, null, null, MessagesDataUtil.DATE_COLUMN + " DESC");
    }

    public Cursor getSmsCursorForBox(int box) {

        Uri smsUri;

        String sortBy = MessagesDataUtil.DATE_COLUMN + " DESC";

        // Stays null, meaning no filtering, for every box except the unread case.
        String whereClause = null;

        // box 4 selects the unread messages in the inbox
        switch (box) {
        case MessagesDataUtil.INBOX_TYPE:
            smsUri = Uri.parse(MessagesDataUtil.SMS_INBOX_URI_STRING);
            break;
        case MessagesDataUtil.SENT_TYPE:
            smsUri = Uri.parse(MessagesDataUtil.SMS_SENT_URI_STRING);
            break;
        case MessagesDataUtil.DRAFT_TYPE:
            smsUri = Uri.parse(MessagesDataUtil.SMS_DRAFT_URI_STRING);
            break;
        case Message.UNREAD:
            smsUri = Uri.parse(MessagesDataUtil.SMS_INBOX_URI_STRING);
            // Unread shares the inbox URI and narrows it with read = 0.
            whereClause = MessagesDataUtil.READ_COLUMN + " = 0";
            break;
        // Any other box value falls back to the whole SMS inbox.
        default:
            smsUri = Uri.parse(MessagesDataUtil.SMS_INBOX_URI_STRING);
        }

        String[] projection = new String[] { MessagesDataUtil.ID_COLUMN, MessagesDataUtil.ADRESS_COLUMN, MessagesDataUtil.DATE_COLUMN,
                MessagesDataUtil.BODY_COLUMN, MessagesDataUtil.READ_COLUMN, MessagesDataUtil.TYPE_COLUMN, MessagesDataUtil.THREAD_ID_COLUMN };

        ContentResolver contentResolver = mContext.getContentResolver();

        return contentResolver.query(smsUri, projection, whereClause, null, sortBy);
    }

    public Cursor getMmsCursorForBox(int box) {

        Uri mmsUri;
        String sortBy = MessagesDataUtil.DATE_COLUMN + " DESC";
        String whereClause = null;

        // box 4 selects the unread messages in the inbox
        switch (box) {
        case MessagesDataUtil.INBOX_TYPE:
            mmsUri = Uri.parse(MessagesDataUtil.MMS_INBOX_URI_STRING);
            break;
        case MessagesDataUtil.SENT_TYPE:
            mmsUri = Uri.parse(MessagesDataUtil.MMS_SENT_URI_STRING);
            break;
        case MessagesDataUtil.DRAFT_TYPE:
            mmsUri = Uri.parse(MessagesDataUtil.MMS_DRAFT_URI_STRING);
            break;
        case Message.UNREAD:
            mmsUri = Uri.parse(MessagesDataUtil.MMS_INBOX_URI_STRING);
            whereClause = MessagesDataUtil.READ_COLUMN + " = 0";
            break;
        default:
            mmsUri = Uri.parse(MessagesDataUtil.MMS_INBOX_URI_STRING);
        }

        // No address or body columns here: MMS addresses come from getMmsAddressUriForId, and text
        // or media come from the part rows.
        String[] projection = new String[] { MessagesDataUtil.ID_COLUMN, 
                  MessagesDataUtil.DATE_COLUMN,
                MessagesDataUtil.READ_COLUMN, MessagesDataUtil.THREAD_ID_COLUMN, MessagesDataUtil.MMS_SUBJECT_COLUMN,
                MessagesDataUtil.MMS_MESSAGE_TYPE };

        ContentResolver contentResolver = mContext.getContentResolver();

        return contentResolver.query(mmsUri, projection, whereClause, null, sortBy);
    }

    public Cursor getMmsAddressUriForId(long id) {

        Uri addressUri = Uri.parse(String.format(MessagesDataUtil.MMS_ADDRESS_PART_URI_STRING, id));

        String[] projection = new String[] { MessagesDataUtil.ADRESS_COLUMN, MessagesDataUtil.TYPE_COLUMN };

        ContentResolver contentResolver = mContext.getContentResolver();

        return contentResolver.query(addressUri, projection, null, null, null);
    }

    /**
     * Returns every column of all part rows whose mid equals the message id, which is passed as a
     * bound string argument.
     */
    public Cursor getMmsPartCursorForMessageId(long id) {

        Uri partUri = Uri.parse(MessagesDataUtil.MMS_PART_URI_STRING);

        String[] selectionArgs = new String[] { String.valueOf(id) };

        ContentResolver contentResolver = mContext.getContentResolver();

        return contentResolver.query(partUri, null, MessagesDataUtil.MMS_ID_SELECTION, selectionArgs, null);
    }

    /**
     * Runs the same part query as getMmsPartCursorForMessageId and applies no content-type filter,
     * so image rows must be picked out from all parts by the caller.
     */
    public Cursor getMmsImagePartUriForId(long id) {

        Uri partUri = Uri.parse(MessagesDataUtil.MMS_PART_URI_STRING);

        String[] selectionArgs = new String[] { String.valueOf(id) };

        ContentResolver contentResolver = mContext.getContentResolver();

        return contentResolver.query(partUri, null, MessagesDataUtil.MMS_ID_SELECTION, selectionArgs, null);
    }

}

/*
 * Holds one MMS body part: its charset, its headers as raw byte arrays, and its content either
 * inline as bytes or as a URI to read it from. Every member is a plain getter or setter with no
 * checks, so null is stored and returned as given. The setters keep the arrays they are given and
 * the getters return those same references, so a caller that changes an array afterwards changes
 * the part. A byte-array header left unset reads back as null.
 */
package com.melravel.rdsmsmms.android.mms.pdu;

import android.net.Uri;

/**
 * One part of a multipart body: its headers and either inline data or a URI to read it from.
 * Charset 0 means unset.
 */
public class PduPart {
    private int mCharset;
    private byte[] mContentType;
    private byte[] mContentId;
    private byte[] mContentLocation;
    private byte[] mContentDisposition;
    private byte[] mName;
    private byte[] mFilename;
    private byte[] mData;
    private Uri mDataUri;

    public int getCharset() {
        return mCharset;
    }

    public void setCharset(int charset) {
        mCharset = charset;
    }

    public byte[] getContentType() {
        return mContentType;
    }

    public void setContentType(byte[] contentType) {
        mContentType = contentType;
    }

    public byte[] getContentId() {
        return mContentId;
    }

    public void setContentId(byte[] contentId) {
        mContentId = contentId;
    }

    public byte[] getContentLocation() {
        return mContentLocation;
    }

    public void setContentLocation(byte[] contentLocation) {
        mContentLocation = contentLocation;
    }

    /** For example "inline" or "attachment". */
    public byte[] getContentDisposition() {
        return mContentDisposition;
    }

    public void setContentDisposition(byte[] contentDisposition) {
        mContentDisposition = contentDisposition;
    }

    public byte[] getName() {
        return mName;
    }

    public void setName(byte[] name) {
        mName = name;
    }

    public byte[] getFilename() {
        return mFilename;
    }

    public void setFilename(byte[] filename) {
        mFilename = filename;
    }

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] data) {
        mData = data;
    }

    public Uri getDataUri() {
        return mDataUri;
    }

    public void setDataUri(Uri dataUri) {
        mDataUri = dataUri;
    }
}

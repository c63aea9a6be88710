/*
 * A serializable message used for sending, filled either by copying another IMessage or from an
 * address and body, with contact info loaded for that address. It keeps an optional image part
 * reference and the source Uri as strings. delete removes its row from the SMS provider by id.
 */
package com.melravel.rdsmsmms.sms.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.melravel.rdsmsmms.sms.data.IMessage;
import com.melravel.rdsmsmms.sms.data.Message;
import com.melravel.rdsmsmms.util.StringsUtil;

import java.io.Serializable;

public class SmsSendItem extends Message implements Serializable {
    
    private static final long serialVersionUID = -2647172620258081951L;
    private boolean mIsMultimedaMessage = false;
    private String mImagePartUriString;
    /**
     * The source message's Uri, kept as text; getUri parses it on each call and returns null when
     * it is null or empty.
     */
    private String mUri;
    
    public SmsSendItem() {
        
    }
    
    /**
     * Copies id, body, date, contact, address, box and the multimedia flag from m; the context is
     * not used here. A null Uri leaves mUri null.
     */
    public SmsSendItem(IMessage m, Context c) {
        setBody(m.getBody());
        setId(m.getId());
        setDateInMillis(m.getDate());
        setContact(m.getContact());
        setAddress(m.getAddress());
        setBox(m.getBox());
        if (m.getUri() != null) {
            mUri = m.getUri().toString();
        }
        
        mIsMultimedaMessage = m.isMultimediaMessage();
    }


    /**
     * No id or box is set here; the address goes through getContactInfo, which also loads contact
     * info for it.
     */
    public SmsSendItem(String address, String body, Context c) {
        setBody(body);
        getContactInfo(address, c);
    }
    
    /**
     * Setting any part, even null, marks the item as multimedia.
     */
    public void addImagePart(String part) {
        mImagePartUriString = part;
        mIsMultimedaMessage = true;
    }

    public String getImagePartUriString() {
        return mImagePartUriString;
    }
    
    /**
     * Calls super.setAddress directly rather than this class's override before loading the contact
     * info.
     */
    private void getContactInfo(String address, Context c) {
        super.setAddress(address);
        syncLoadContactInfo(c);
    }
    
    @Override
    public void setAddress(String address) {
        super.setAddress(address);
    }

    @Override
    public Bitmap getImagePart(Context c) {
        if (mIsMultimedaMessage && !StringsUtil.isNullOrEmpty(mImagePartUriString)) {
            //TODO load image to bitmap
        }
        return null;
    }
    
    @Override
    public boolean isMultimediaMessage() {
        return mIsMultimedaMessage;
    }

    @Override
    public String getSubject() {
        //nothing to do
        return null;
    }

    @Override
    public void setSubject(String subject) {
      //nothing to do
    }

    @Override
    public void saveReadStatus(Context c) {
      //nothing to do
    }

    @Override
    public long getThreadId() {
        return -1;
    }

    @Override
    public byte[] getImagePartAsByteArray() {
        // TODO implement me
        return null;
    }

    @Override
    public boolean isRetrieved() {
        return false;
    }

    /**
     * NOT_SAVED_ID means the item has no provider row. Returns true whenever a delete was issued,
     * whatever number of rows it removed.
     */
    @Override
    public boolean delete(Context c) {
        if(getId() != NOT_SAVED_ID) {
            Uri deleteUri = Uri.parse("content://sms/" + getId()); 
            c.getContentResolver().delete(deleteUri, null, null); 
            return true;
        }
        return false;
    }
    
    @Override
    public Uri getUri() {
        if(!StringsUtil.isNullOrEmpty(mUri)) {
            return Uri.parse(mUri);
        }
        return null;
    }
}

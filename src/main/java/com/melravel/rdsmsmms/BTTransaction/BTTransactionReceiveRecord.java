/*
 * Parses an incoming transaction one received frame at a time, as a position counter that runs
 * from 1 to 13. Each processData call checks or stores one frame and then moves the position
 * forward. The expected frames are: the start tag, the "type" label and value, the "id" label and
 * value, the "address" label and value, and the "body" label and value. After those comes either
 * the "bitmap" label with the image bytes, or the end tag directly. The caller keeps feeding
 * frames while moreToProcess is true and stops when processData returns false. isProcessedOk then
 * tells whether the end tag was reached, and reset rewinds the counter for the next transaction.
 */
package com.melravel.rdsmsmms.BTTransaction;

import android.content.Context;

import com.melravel.rdsmsmms.log.Logg;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class BTTransactionReceiveRecord extends BTTransactionRecord {
    /**
     * Position of the next expected frame, starting at 1; the value 13 means the end tag has been
     * accepted.
     */
    int mRecPos = 1;
    int mBitmapSize = 0;

    public BTTransactionReceiveRecord(Context context){
        super(context);
    }


    @Override
    public void reset() {
        super.reset();

        mRecPos = 1;
        mBitmapSize = 0;
    }

    public boolean moreToProcess(){
        return mRecPos < 13;
    }

    public boolean isProcessedOk(){
        return mRecPos == 13;
    }

    /**
     * A rejected frame returns false without advancing mRecPos, so the same position would be
     * checked again on the next call.
     */
    public boolean processData(byte[] bufferReceivedData){
        if(mRecPos == 1){
            if(!checkDataEqual(bufferReceivedData, TRANSACTION_START)) return false;
        }
        else if(mRecPos == 2){
            if(!checkDataEqual(bufferReceivedData, TRANSACTION_MESSAGE_TYPE)) return false;
        }
        else if(mRecPos == 3){
            // The type value is decoded with the platform default charset, while the body below is
            // decoded as UTF-8.
            mTransactionType = new String(bufferReceivedData);
            Logg.d("Message Type: " + mTransactionType);
        }
        else if(mRecPos == 4){
            if(!checkDataEqual(bufferReceivedData, TRANSACTION_MESSAGE_ID)) return false;
        }
        else if(mRecPos == 5){
            String receivedId = new String(bufferReceivedData);
            // The id becomes a storage directory name, so a value containing '/', the platform
            // separator or a NUL is rejected.
            if(!isSingleNameComponent(receivedId)) return false;
            // The id gets the "_Android" suffix from this class's GetTransactionToPlatform; for
            // example, "42" is stored as "42_Android".
            setTransactionId(receivedId);
            Logg.d("Message Id: " + mTransactionId);
        }
        else if(mRecPos == 6){
            if(!checkDataEqual(bufferReceivedData, TRANSACTION_MESSAGE_ADDRESS)) return false;
        }
        else if(mRecPos == 7){
            mAddress = new String(bufferReceivedData);
            Logg.d("Address: " + mAddress);
        }
        else if(mRecPos == 8){
            if(!checkDataEqual(bufferReceivedData, TRANSACTION_MESSAGE_BODY)) return false;
        }
        else if(mRecPos == 9){
            mBody = new String(bufferReceivedData, StandardCharsets.UTF_8);
            Logg.d("Body: content with length: " +  Integer.toString(mBody.length()));
        }
        else if(mRecPos == 10){
            //May be last part
            if(!checkDataEqual(bufferReceivedData, TRANSACTION_MESSAGE_BITMAP)){
                // A transaction without an image sends the end tag where the bitmap label would
                // be.
                if(!checkDataEqual(bufferReceivedData, TRANSACTION_END)){
                    return false;
                }
                // Setting 12 and then incrementing below gives 13, so a transaction without an
                // image finishes after frame 10 and isProcessedOk becomes true.
                mRecPos = 12;
            }
        }
        else if(mRecPos == 11){
            // The image bytes are kept exactly as received, with no size or format check.
            mImage = bufferReceivedData;
        }
        else if(mRecPos == 12){
            if(!checkDataEqual(bufferReceivedData, TRANSACTION_END)) return false;
        }
        else {
            return false;
        }
        mRecPos++;
        return true;
    }

    private boolean isSingleNameComponent(String name){
        return name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0 && name.indexOf('\0') < 0;
    }

    /**
     * Both sides are decoded with the default charset before comparing, so the match is exact and
     * case-sensitive.
     */
    private boolean checkDataEqual(byte[] bufferReceivedData, String checkFor){
        String receivedString = new String(bufferReceivedData);
        Logg.d("Received: " + receivedString + " - needs to be equal to: " + checkFor);
        return receivedString.equals(checkFor);
    }

    @Override
    protected String GetTransactionToPlatform(){
        return "Android";
    }

}

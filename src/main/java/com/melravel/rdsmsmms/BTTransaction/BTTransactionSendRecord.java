/*
 * Sends one transaction over a Bluetooth socket in the frame order that the receive record parses.
 * That order is: start tag, "type", "id", "address" and "body" each as a label frame followed by a
 * value frame, an optional "bitmap" label with the image bytes, and the end tag. Every frame is
 * written by sendData as a 4-byte length followed by the payload. sendTransaction stops at the
 * first failed frame and writes the end tag only when every earlier frame succeeded. The platform
 * suffix "PC" is appended to ids set on this record.
 */
package com.melravel.rdsmsmms.BTTransaction;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.melravel.rdsmsmms.log.Logg;
import com.melravel.rdsmsmms.util.StringsUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class BTTransactionSendRecord extends BTTransactionRecord {
    private BluetoothSocket mSocket;

    public BTTransactionSendRecord(Context context, BluetoothSocket socket){
        super(context);
        mSocket = socket;
    }

    public boolean sendTransaction(){
        boolean success = false;

        if(sendStartTransaction()) {
            // The id frame carries the timestamp when one is set and otherwise mTransactionId. The
            // value is logged for every field except the body.
            if(sendString("type", mTransactionType, true) && sendString("id", (!StringsUtil.isNullOrEmpty(mTimestamp) ? mTimestamp : mTransactionId), true) && sendString("address", mAddress, true)
                    && sendString("body", mBody, false)) {
                if (hasImage()){
                    // hasImage already requires a non-empty array, so this call never takes the
                    // empty branch of sendBitmap.
                    if(sendBitmap(mImage)){
                        success = true;
                    }
                }
                else{
                    success = true;
                }
            }
        }
        if(success) {
            if(sendEndTransaction()){
                success = true;
            }
            else{
                success = false;
            }
        }
        return success;
    }

    private boolean sendStartTransaction(){
        return sendData(TRANSACTION_START.getBytes());
    }

    private boolean sendEndTransaction(){
        return sendData(TRANSACTION_END.getBytes());
    }

    private boolean sendString(String partInfo, String data, boolean logData){
        if(sendPart(partInfo)){
            if(logData){
                Logg.d("Data: " + data + "(" + partInfo + ")");
            }
            // Values are encoded as UTF-8, while labels and tags use the default charset.
            return sendData(data.getBytes(StandardCharsets.UTF_8));
        }
        return false;
    }

    private boolean sendBitmap(byte[] bitmap){
        if(sendPart(TRANSACTION_MESSAGE_BITMAP)){
            if(bitmap.length > 0){
                if(sendData(bitmap)){
                    return true;
                }
            }
            else{
                return true;
            }
        }
        return false;
    }

    private boolean sendPart(String partInfo){
        return sendData(partInfo.getBytes());
    }

    /**
     * Returns false when there is no socket or the write throws, and true once the frame has been
     * flushed.
     */
    private boolean sendData(byte[] data){
        try{
            if(mSocket != null) {
                // A new wrapper is created on each call around the socket's output stream; flush
                // below pushes the frame out before returning.
                DataOutputStream dos = new DataOutputStream(mSocket.getOutputStream());
                int buffersize = data.length;
                // 4-byte length prefix before the payload
                byte[] buffer = ByteBuffer.allocate(4).putInt(buffersize).array();
                Logg.d("Size of data to send: " + Integer.toString(buffersize));

                dos.write(buffer);
                dos.write(data);

                dos.flush();
                return true;
            }
        }catch (IOException e) {
            Log.d("Exception write", e.toString());
        }
        return false;
    }

    @Override
    protected String GetTransactionToPlatform(){
        return "PC";
    }

}

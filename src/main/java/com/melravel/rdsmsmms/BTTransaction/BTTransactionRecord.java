/*
 * Holds one transaction (type, id, address, body, timestamp and optional PNG image) and is shared
 * by the send and receive subclasses. It also defines the tag strings that both subclasses use on
 * the wire. save writes each text field to its own file, plus an optional image file, in a
 * directory derived from mTransactionId. delete schedules that directory's removal. The id must
 * therefore be set before save, delete or getImageFilePath. Subclasses supply the platform suffix
 * that setTransactionId appends to every id.
 */
package com.melravel.rdsmsmms.BTTransaction;

import android.content.Context;
import android.graphics.Bitmap;

import com.melravel.rdsmsmms.log.Logg;
import com.melravel.rdsmsmms.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;

public class BTTransactionRecord {
    /**
     * Frame labels sent by the sender and compared exactly, as decoded strings, by the receiver.
     */
    static final String TRANSACTION_START = "<transaction>";
    static final String TRANSACTION_END = "</transaction>";
    static final String TRANSACTION_MESSAGE_ID = "id";
    static final String TRANSACTION_MESSAGE_TYPE = "type";
    static final String TRANSACTION_MESSAGE_ADDRESS = "address";
    static final String TRANSACTION_MESSAGE_BODY = "body";
    static final String TRANSACTION_MESSAGE_BITMAP = "bitmap";

    String mTransactionId;
    String mTransactionType;            //"message", "call", "settings"
    public static final String TRANSACTION_TYPE_MESSAGE = "message";
    public static final String TRANSACTION_TYPE_CALL = "call";
    public static final String TRANSACTION_TYPE_SETTINGS = "settings";

    String mAddress;        //Telephone number for call or reply
    String mBody;           //Message text body

    String mTimestamp;
    public static final String TYPE_TEXT_FILE = "type.txt";
    public static final String ADDRESS_TEXT_FILE = "address.txt";
    public static final String BODY_TEXT_FILE = "body.txt";
    public static final String TIMESTAMP_TEXT_FILE = "timestamp.txt";


    protected Context mContext = null;

    byte[] mImage = null;


    /**
     * Only this constructor calls reset; with the Context constructor the string fields stay null
     * until reset or the setters run.
     */
    public BTTransactionRecord(){
        reset();
    }

    public BTTransactionRecord(Context context){
        mContext = context;
    }


    public String getTransactionTimestamp() {
        return mTimestamp;
    }

    public void setTransactionTimestamp(String timestamp) {
        mTimestamp = timestamp;
    }

    public String getTransactionType() {
        return mTransactionType;
    }

    public void setTransactionType(String transactionType) {
        mTransactionType = transactionType;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    /**
     * Appends "_" and the subclass's platform name; for example, "17" becomes "17_PC" in a send
     * record. The base class gives "17_".
     */
    public void setTransactionId(String id) {
        mTransactionId = id + "_" + GetTransactionToPlatform();
    }


    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }


    public void setImageFromByteArray(byte[] imagePartAsByteArray){
        mImage = imagePartAsByteArray;
    }


    /**
     * The bitmap is recycled after compression, so the caller must not use it afterwards.
     */
    public void setImageFromBitmap(Bitmap bitmap){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        mImage = baos.toByteArray();
        bitmap.recycle();
    }

    /**
     * Returns the first .png file in listFiles order. It returns "" when the directory has no PNG
     * or cannot be listed.
     */
    public String getImageFilePath(){
        String filePath = "";
        String dirName = this.getStorageDirectory();
        File dir = new File(dirName);
        File files[] = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".png");
           }
        } );
        if(files != null && files.length > 0){
            filePath = files[0].getAbsolutePath();
        }
        return filePath;
    }

    public byte[] getImageAsByteArray(){
        return mImage;
    }

    public boolean hasImage(){
        return (mImage != null && mImage.length > 0);
    }


    /**
     * Both branches return a path ending in "/", so the store methods can append file names
     * directly.
     */
    String getStorageDirectory(){
        String storageDirectory;
        if(mContext != null) {
            // The directory is named after mTransactionId.
            File dir = FileUtil.getOrCreateStorageDirectory(this.mContext, mTransactionId);
            storageDirectory = dir.getAbsolutePath();
            Logg.d("Storage directory: " + storageDirectory);
            storageDirectory += "/";
        }
        else{
            //Get storage directory for test
            storageDirectory = "/sdcard/temp/"+ mTransactionId + "/";
            File d = new File(storageDirectory);
            d.mkdir();  //Make sure it exists
        }
        return storageDirectory;
    }


    /**
     * Clears fields to empty strings rather than null; mImage becomes null, so hasImage reports
     * false.
     */
    public void reset(){
        mTimestamp = "";
        mTransactionType = "";
        mTransactionId = "";
        mAddress = "";
        mBody = "";

        mImage = null;
    }


    /**
     * Each store method writes one value followed by a line separator. It returns false only when
     * the file cannot be opened, because PrintWriter does not report later write errors.
     */
    boolean storeTimestamp(String storageDirectory){
        try {
            String fileName = storageDirectory + TIMESTAMP_TEXT_FILE;
            PrintWriter out = new PrintWriter(fileName);
            out.println(mTimestamp);
            out.close();
            Logg.d(mTimestamp + " written to " + fileName);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logg.exception(e);
        }

        return false;
    }

    boolean storeType(String storageDirectory){
        try {
            String fileName = storageDirectory + TYPE_TEXT_FILE;
            PrintWriter out = new PrintWriter(fileName);
            out.println(mTransactionType);
            out.close();
            Logg.d(mTransactionType + " written to " + fileName);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logg.exception(e);
        }

        return false;
    }

    boolean storeAddress(String storageDirectory){
        try {
            String fileName = storageDirectory + ADDRESS_TEXT_FILE;
            PrintWriter out = new PrintWriter(fileName);
            out.println(mAddress);
            out.close();
            Logg.d(mAddress + " written to " + fileName);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logg.exception(e);
        }

        return false;
    }

    boolean storeBody(String storageDirectory){
        try {
            String fileName = storageDirectory + BODY_TEXT_FILE;
            PrintWriter out = new PrintWriter(fileName);
            out.println(mBody);
            out.close();
            Logg.d("Content with length: " + Integer.toString(mBody.length()) + " written to " + fileName);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logg.exception(e);
        }

        return false;
    }

    /**
     * Returns true when there is no image to write.
     */
    boolean storeBitmap(String storageDirectory){
        try{
            if(hasImage()){
                // createTempFile picks a new unique "image…png" name on each call, so repeated
                // saves add further files and getImageFilePath returns only one of them.
                File file = File.createTempFile("image", ".png", new File(storageDirectory));
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(mImage);
                }
                if(file.exists()){
                    Logg.d("Bitmap written to " + file);
                }
                else{
                    Logg.d("Failed writing bitmap written to " + file);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Logg.exception(e);
        }

        return false;
    }

    /**
     * Returns true only if the type, address, body and timestamp files are all written and, when
     * saveImage is set, the image too.
     */
    public boolean save(boolean saveImage){
        boolean success = false;

        String storageDirectory = getStorageDirectory();

        // The && chain stops at the first failed write, so later files are not attempted.
        if(storeType(storageDirectory) && storeAddress(storageDirectory) && storeBody(storageDirectory) && storeTimestamp(storageDirectory)) success = true;
        if(saveImage){
            // The image is attempted only when all text files succeeded.
            if(success && storeBitmap(storageDirectory)){
                success = true;
            }
            else{
                success = false;
            }
        }

        return success;
    }

    /**
     * Returns at once; a new thread sleeps 30 seconds and then removes the directory. If the
     * thread is interrupted during the sleep, nothing is deleted. The path is resolved now, so
     * changing the id afterwards does not redirect the deletion.
     */
    public void delete(){
        //delete entire directory after some time
        final String storageDirectory = getStorageDirectory();
        final File directoryToDelete = new File(storageDirectory);
        Thread thr = new Thread(new Runnable() {
            public void run() {
                try{
                    Thread.sleep(30000);
                    deleteFiles(directoryToDelete);
                }
                catch(InterruptedException ex){
                    ex.printStackTrace();
                }
            }
        });
        thr.start();
    }

    /**
     * Deletes depth-first so a directory is emptied before its own delete is attempted.
     */
    private void deleteFiles(File fileOrDirectory){
        if(fileOrDirectory.isDirectory()){
            for(File child : fileOrDirectory.listFiles()){
                deleteFiles(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * The base record adds no platform name.
     */
    protected String GetTransactionToPlatform(){
        return "";
    }

    /**
     * Loading is not performed; this always returns false.
     */
    public boolean load(String transactionId){
        return false;
    }

}

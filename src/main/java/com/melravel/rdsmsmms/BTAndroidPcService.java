/*
 * Keeps a Bluetooth RFCOMM link between the phone and a PC and relays traffic both ways. A
 * background thread creates a server socket and accepts one PC connection at a time. On each
 * connection it first flushes cached messages and missed-call notices, then reads length-prefixed
 * packets. These packets are assembled into transaction records and dispatched to call control,
 * MMS sending, sound settings or system requests. In the other direction, two broadcast receivers
 * turn message and phone-state intents into send records written on the current socket, while
 * status text goes to the UI as broadcasts and a one-second timer drives update checks.
 */
package com.melravel.rdsmsmms;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.melravel.rdsmsmms.BTTransaction.BTTransactionReceiveRecord;
import com.melravel.rdsmsmms.BTTransaction.BTTransactionRecord;
import com.melravel.rdsmsmms.BTTransaction.BTTransactionSendRecord;
import com.melravel.rdsmsmms.log.LogWriter;
import com.melravel.rdsmsmms.log.Logg;
import com.melravel.rdsmsmms.mms.MmsSender;
import com.melravel.rdsmsmms.mms.model.ImagePart;
import com.melravel.rdsmsmms.mms.model.OutgoingMms;
import com.melravel.rdsmsmms.mms.model.TextPart;
import com.melravel.rdsmsmms.notifications.ServiceNotification;
import com.melravel.rdsmsmms.sms.data.Message;
import com.melravel.rdsmsmms.sms.data.MessageLoader;
import com.melravel.rdsmsmms.updatechecker.UpdateChecker;
import com.melravel.rdsmsmms.util.AudioUtil;
import com.melravel.rdsmsmms.util.FileUtil;
import com.melravel.rdsmsmms.util.StringsUtil;
import com.melravel.rdsmsmms.util.TelephonyUtil;
import com.melravel.rdsmsmms.util.ZipUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * State here is touched from three threads: the main thread runs the lifecycle and the receivers,
 * connectAndListen starts the socket thread, and the Timer runs its own thread. Of the shared
 * fields, only mMapMissedCalls is wrapped for concurrent access.
 */
public class BTAndroidPcService extends Service {

    /**
     * Becomes true once onStartCommand has run.
     */
    public boolean mServiceRunning = false;

    /**
     * Intent actions and extra keys shared with broadcasters and the UI. The MESSAGE and PHONE
     * actions carry data into this service. The GENERAL action carries a key/value pair out, with
     * MSG_BT_STATUS or MSG_DEBUG as the key.
     */
    public static final String ACTION_MESSAGE_TO_PC = "com.melravel.rdsmsmms.BTAndroidPcService.ACTION_MESSAGE_TO_PC";
    public static final String MESSAGE_CONTENT = "message_content";
    public static final String ACTION_PHONE_NOTIFICATION_TO_PC = "com.melravel.rdsmsmms.BTAndroidPcService.ACTION_PHONE_NOTIFICATION_TO_PC";
    public static final String PHONE_CONTACT = "phone_contact";
    public static final String PHONE_ACTION = "phone_action";
    public static final String ACTION_GENERAL_FROM_BT_SERVICE = "com.melravel.rdsmsmms.BTAndroidPcService.ACTION_GENERAL_FROM_BT_SERVICE";
    public static final String ACTION_GENERAL_KEY = "com.melravel.rdsmsmms.BTAndroidPcService.ACTION_GENERAL_KEY";
    public static final String ACTION_GENERAL_VAL = "com.melravel.rdsmsmms.BTAndroidPcService.ACTION_GENERAL_VAL";
    public static final String ACTION_TRANSACTION_FROM_BT_SERVICE = "com.melravel.rdsmsmms.BTAndroidPcService.ACTION_TRANSACTION_FROM_BT_SERVICE";
    public static final String MSG_DEBUG = "msg_debug";
    public static final String MSG_BT_STATUS = "bt_status";
    /**
     * Action of the broadcast sent from onDestroy and onTaskRemoved, delivered only within this
     * app's package.
     */
    public static final String BT_ANDROID_PC_SERVICE_RESTART_INTENT = "com.melravel.rdsmsmms.BTAndroidPCService.RestartService";

    public BluetoothAdapter mBluetoothAdapter;
    /**
     * Current PC connection, set on each accept and never set back to null in this class.
     * Receivers on the main thread send through whatever socket it holds at that moment.
     */
    private BluetoothSocket mSocket = null;
    private BluetoothServerSocket mServerSocket = null;
    private MessageManager mMessageManager;
    /**
     * Loop condition for the socket thread. startListeningOnSocket sets it and
     * cancelListeningOnSocket clears it.
     */
    private boolean mListenSocket;
    /**
     * One receive record reused across packets, so a transaction spanning several packets
     * accumulates here until handleReadData finishes it. It is reset after each finished
     * transaction and when a connection drops.
     */
    private BTTransactionReceiveRecord mCurrentReceivedTransactionRecord = null;
    private BroadcastReceiver mBroadcastReceiverMessage;
    private BroadcastReceiver mBroadcastReceiverPhone;

    /**
     * Service UUID under which the RFCOMM listener is registered; the PC must connect with the
     * same UUID.
     */
    private static final UUID MY_UUID_SECURE = UUID.fromString("58bc4db0-ee54-11e9-aaef-0800200c9a66");
    protected static final int NOTIFICATION_ID = 1339;

    /**
     * Maps each caller to the number of incoming-call notices that could not be sent. It is
     * synchronized because receivers change it on the main thread while the socket thread walks it
     * on connect.
     */
    private Map<String, Integer> mMapMissedCalls;

    // Context is used in several classes and threads, so put it in BTAndroidPcService
    // and get it from MainActivity if it is not set.
    private static Context mContext;
    /**
     * Returns the application context captured in onCreate, or MainActivity's context when the
     * service has not been created in this process.
     */
    public static Context getContext() {
        if (mContext != null)
            return mContext;
        else
            return MainActivity.getContext();
    }

    /**
     * Prefix that marks a PC message body as a control request instead of text to send.
     * performSystemRequest matches the LOG, DEBUG and PLAY prefixes built from it, and none of the
     * three is a prefix of another.
     */
    private static final String SYSTEM_MESSAGE = "\u00A4_SYSTEM_:";
    private static final String SYSTEM_LOG = SYSTEM_MESSAGE + "LOG";
    private static final String SYSTEM_DEBUG = SYSTEM_MESSAGE + "DEBUG";

    private static final String SYSTEM_PLAYSTRING = SYSTEM_MESSAGE + "PLAY";

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns null, so the service cannot be bound and is driven only by start commands and
        // broadcasts.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set first because other classes and threads reach the context through getContext.
        mContext = getApplicationContext();
        mMessageManager = new MessageManager(getApplicationContext());
        // From Android 8 a service started in the foreground must call startForeground soon after
        // starting, so it happens here. Older versions do it in onStartCommand instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            restartForeground();
        }

        // Replaces the process-wide default handler, so a crash on the socket or timer thread is
        // covered as well.
        setUncaughtExceptionHandler();

        Logg.d("***** onCreate service");
        Toast.makeText(this, "Service created by user.", Toast.LENGTH_LONG).show();

        // Returns at once; accepting and reading happen on a new thread.
        startListeningOnSocket();
        registerReceiverMms();
        registerReceiverPhone();
        mMapMissedCalls = Collections.synchronizedMap(new HashMap<>());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Logg.d("***** onStartCommand service");
        mServiceRunning = true;
        Toast.makeText(this, "Service started by user.", Toast.LENGTH_LONG).show();

        // A null intent means the system recreated the sticky service after killing it. The
        // service is then launched again through BTProcessMainClass.launchService.
        if (intent == null) {
            Logg.d("***** onStartCommand intent == null");
            BTProcessMainClass bt = new BTProcessMainClass();
            bt.launchService(this);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Logg.d("***** onStartCommand restartForeground");
            restartForeground();
        }

        // startTimer cancels any timer already running, so repeated start commands leave a single
        // timer.
        startTimer();

        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent, which the check above handles.
        return START_STICKY;
    }
    /**
     * On API 23 and later, promotes the service to the foreground with the fixed NOTIFICATION_ID
     * and then starts the timer. On earlier versions it does nothing. If building or posting the
     * notification throws, the error is logged and the timer is not started from here.
     */
    public void restartForeground()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logg.d("restarting foreground");
            try
            {
                Notification notification = new ServiceNotification().setNotification(this, "Service notification",
                        "This is the service's notification",
                        R.drawable.ic_sleep);
                startForeground(NOTIFICATION_ID, notification);
                Logg.d("restarting foreground successful");
                startTimer();
            }
            catch (Exception e)
            {
                Logg.d("Error in notification "+e.getMessage());
            }
        }
    }

    @Override
    public void onDestroy() {
        Logg.d("***** onDestroy service");
        // Each receiver is unregistered only if it was registered, since unregistering an unknown
        // receiver throws.
        if (mBroadcastReceiverMessage != null) {
            unregisterReceiver(mBroadcastReceiverMessage);
        }
        if (mBroadcastReceiverPhone != null) {
            unregisterReceiver(mBroadcastReceiverPhone);
        }
        // Clears the loop flag and closes both sockets, which makes a blocked accept or read throw
        // so the socket thread can end.
        cancelListeningOnSocket();
        super.onDestroy();
        Toast.makeText(this, "Service destroyed by user.", Toast.LENGTH_LONG).show();
        // Restart broadcast limited to this package.
        Intent broadcastIntent = new Intent(BT_ANDROID_PC_SERVICE_RESTART_INTENT);
        broadcastIntent.setPackage(getPackageName());
        sendBroadcast(broadcastIntent);
        // Stops the update timer after the broadcast has been sent.
        stoptimertask();
    }

    /**
     * This is called if the service is currently running and the user has
     * removed a task that comes from the service's application.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logg.d("onTaskRemoved called");

        // Sends the same restart broadcast as onDestroy, but leaves the receivers, sockets and
        // timer running.
        Intent broadcastIntent = new Intent(BT_ANDROID_PC_SERVICE_RESTART_INTENT);
        broadcastIntent.setPackage(getPackageName());
        sendBroadcast(broadcastIntent);
    }

    // Set listening on bluetooth socket
    public void startListeningOnSocket() {

        Logg.d("Start listening on socket...");

        // getDefaultAdapter returns null on devices without Bluetooth. The service then reports
        // this and never starts the socket thread.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null)
        {
            Toast.makeText(this, getString(R.string.bluetooth_not_supported), Toast.LENGTH_LONG).show();
            sendBTStatusToUI(getString(R.string.bluetooth_not_supported));
            return;
        }

        // start listening on socket
        mListenSocket = true;
        connectAndListen();
    }

    // Cancel listening on bluetooth socket
    public void cancelListeningOnSocket()
    {
        // Cleared before closing, so when the close unblocks accept the loops in the socket thread
        // see false and do not build a new server socket.
        mListenSocket = false;
        try
        {
            if (mSocket != null)
                mSocket.close();
            if (mServerSocket != null)
                mServerSocket.close();

            sendBTStatusToUI(getString(R.string.server_socket_closed));
        }
        catch (IOException e) {}
    }

    // new thread
    public void connectAndListen()
    {
        // Each round creates a server socket, then serves connections until accept fails. The
        // outer loop then builds a new server socket without restarting the service. The thread
        // ends only once mListenSocket is false.
        final Runnable r = new Runnable() {
            public void run() {
                while (mListenSocket)
                {
                    // Create bluetooth server socket
                    setupAndConnectServerSocket();

                    // Listen on socket. Stops listening when connection is lost with PC
                    // Will loop until canceled. Means that it waits for reconnect
                    listenOnServerSocket();
                }
            }
        };

        Thread t = new Thread(r);
        t.start();
    }

    private void setupAndConnectServerSocket() {
        Logg.d("Create server socket");
        BluetoothServerSocket tmp = null;
        boolean connectedOk = false;
        // Retries every 10 seconds after an IOException, until a server socket exists or listening
        // is cancelled.
        while (!connectedOk && mListenSocket) {
            try {
                // While listening is not canceled, try to create the server socket
                sendBTStatusToUI(getString(R.string.setup_bluetooth_socket));
                // Registers an SDP record under MY_UUID_SECURE; the result replaces mServerSocket
                // only when it is non-null.
                tmp = mBluetoothAdapter.listenUsingRfcommWithServiceRecord("MYYAPP", MY_UUID_SECURE);
                // if this went ok, break from loop to enter listening
                // else the while loop will continue, trying again until canceled
                if (tmp != null) {
                    connectedOk = true;
                    mServerSocket = tmp;
                }
            } catch (IOException e) {
                Logg.exception(e, "Problems creating bluetooth server socket!");
                sendBTStatusToUI(getString(R.string.failed_setting_up_bluetooth_socket));

                try {
                    // wait, will loop until socket is created or service is canceled
                    Thread.sleep(10000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    // After creating server socket, listen to the socket
    private void listenOnServerSocket() {
        Logg.d("Listen to server socket");
        // Keep listening until exception occurs in serversocket
        while (mListenSocket) {
            try {
                Logg.d("Waiting for socket.accept");
                sendBTStatusToUI(getString(R.string.wait_for_socket_accept));
                // This is a blocking call and will only return on a
                // successful connection or an exception
                mSocket = mServerSocket.accept();
                Logg.d("socket.accept ok!");
                // Cached messages and missed calls are sent before reading starts, because
                // listenToSocket blocks this thread until the connection ends.
                sendCachedMessagesToPc();
                notifyPCAboutMisedCalls();
                sendBTStatusToUI(getString(R.string.bluetooth_socket_connected_listening));
                listenToSocket();
                // closeQuietly ignores null and any error while closing.
                IOUtils.closeQuietly(mSocket);
            }
            catch (IOException e) {
                // An IOException from accept leaves this loop and returns to connectAndListen.
                // This includes the one caused by cancelListeningOnSocket closing the server
                // socket.
                sendBTStatusToUI(getString(R.string.bluetooth_socket_exception));
                break;
            }
        }
        Logg.d("No more listening to socket...");
    }

    // When a transaction is received from PC, this function is called
    private void handleTransactionFromPc(BTTransactionRecord transactionPc) {

        // Transactions are dispatched by type, then by exact body text. A body or type that
        // matches none of the cases is ignored without reply.
        if (transactionPc.getTransactionType().equals("call"))
        {
            if (transactionPc.getBody().equals("call")) {
                callContact(transactionPc.getAddress());
            }
            else if (transactionPc.getBody().equals("cancel")) {
                cancelCall();
            }
            else if (transactionPc.getBody().equals("answer")) {
                // acceptRingingCall exists only from Android 8 (API 26).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    answerCall();
                }
                else {
                    Logg.d("Need Android 8 or later to be able to answer programmatically!");
                }
            }
            else if (transactionPc.getBody().equals("mute")) {
                muteCall(true);
            }
            else if (transactionPc.getBody().equals("unmute")) {
                muteCall(false);
            }
            else if (transactionPc.getBody().equals("speaker on")) {
                speakerCall(true);
            }
            else if (transactionPc.getBody().equals("speaker off")) {
                speakerCall(false);
            }
        }
        else if (transactionPc.getTransactionType().equals("message"))
        {
            String address = transactionPc.getAddress();
            String content = transactionPc.getBody();

            // Bodies with the system prefix are never sent as MMS; the address is ignored for
            // them.
            if (content.startsWith(SYSTEM_MESSAGE)) {
                Logg.d("Message is a log request action, no normal message!");
                performSystemRequest(content);
            }
            else {
                sendMessageToContact(address, content, transactionPc.getImageFilePath());
            }
            // Only message transactions are deleted after handling. Call and settings transactions
            // stay as handleReadData saved them.
            transactionPc.delete();
        }
        else if (transactionPc.getTransactionType().equals("settings"))
        {
            if (transactionPc.getBody().equals("sound normal"))
            {
                soundNormalSettings();
            }
            else if (transactionPc.getBody().equals("sound vibrate"))
            {
                soundVibrateSettings();
            }
            else if (transactionPc.getBody().equals("sound off"))
            {
                soundSilentSettings();
            }
            else if (transactionPc.getBody().equals("raise volume"))
            {
                soundRaiseVolume();
            }
            else if (transactionPc.getBody().equals("lower volume"))
            {
                soundLowerVolume();
            }
        }
    }

    /**
     * Handles a PC body that starts with SYSTEM_MESSAGE. A body carrying only the bare prefix, or
     * an unknown sub-prefix, does nothing.
     */
    private void performSystemRequest(String content) {

        if (content.startsWith(SYSTEM_LOG)) {

            // zip and send log to PC
            File directory = FileUtil.getOrCreateStorageDirectory(mContext, "zip-logs");
            File zipFile = new File(directory, "rdsmsmms-log.zip");
            ZipUtil.zipFolder(LogWriter.getLogFolder(), zipFile);

            try {
                byte[] zippedLog = FileUtils.readFileToByteArray(zipFile);
                // savePcTransaction is false, so nothing is stored if this send fails.
                sendMessageToPc("", "SYSTEM_MESSAGE", "SYSTEM", SYSTEM_LOG, zippedLog, false);
            } catch (IOException e) {
                Logg.exception(e);
            }
        }
        else if (content.startsWith(SYSTEM_PLAYSTRING)) {

            // Example: SYSTEM_PLAYSTRING followed by " 12 " becomes "12" after the substring and
            // whitespace removal, so playTone receives 12. A non-numeric rest is logged and
            // ignored.
            String paramString = content.substring(SYSTEM_PLAYSTRING.length());
            // remove whitespace
            paramString = paramString.replaceAll("\\s+","");

            try {
                int param = Integer.parseInt(paramString);
                TelephonyUtil.playTone(param);
            } catch( NumberFormatException nfe) {
                Logg.d("illegal tone string: " + paramString);
            }
        }
        else if (content.startsWith(SYSTEM_DEBUG)) {
            // The rest of the body, with all whitespace removed, is broadcast to the UI under the
            // MSG_DEBUG key.
            String action = content.substring(SYSTEM_DEBUG.length());
            // remove whitespace
            action = action.replaceAll("\\s+","");
            sendDebugActionToUI(action);
        }
    }

    // Call phonecall intent to make a call to phone number
    private void callContact(String phone)
    {
        Logg.d("Call contact: "+phone);
        Logg.a("Outgoing phone call");

        final Context context = getApplicationContext();

        // When TelephonyUtil returns no intent, no call is made and only a log line is written.
        Intent callIntent = TelephonyUtil.getPhoneCallIntent(context, phone);
        if (callIntent != null) {

            // The new-task flag is required because a service has no activity task to start the
            // dialer in.
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(callIntent);
            }
            catch (SecurityException e) {
                // A SecurityException is logged and the call is skipped.
                Logg.exception(e, "Not able to make phonecall to: "+phone);
            }
        }
        else {
            Logg.d("Not able to create Call intent");
        }
    }

    // cancel call
    private void cancelCall() {

        Context context = getApplicationContext();

        Logg.d("Cancel call!");
        Logg.a("Outgoing phone call cancelled");

        // Best case, use TelecomManager endCall
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(TELECOM_SERVICE);
            telecomManager.endCall();
            return;
        }

        // Before Android 9, using reflection and getting ITelephony object from TelephonyManager
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Reflection reaches the hidden getITelephony method of the runtime TelephonyManager
        // class, then the endCall method of the object it returns. Any lookup or invocation
        // failure in the caught list is logged and the call stays active.
        try {
            Class c = Class.forName(tm.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            Object telephonyService = m.invoke(tm); // Get the internal ITelephony object
            c = Class.forName(telephonyService.getClass().getName()); // Get its class
            m = c.getDeclaredMethod("endCall"); // Get the "endCall()" method
            m.setAccessible(true); // Make it accessible
            m.invoke(telephonyService); // invoke endCall()
        }
        catch (ClassNotFoundException | NoSuchMethodException |
               IllegalAccessException | InvocationTargetException e) {
            Logg.exception(e, "Problems using reflection when looking for ITelephony object for cancelling phone call");
            e.printStackTrace();
        }
    }

    private void answerCall() {

        Logg.d("Answer call!");
        Logg.a("Answer incoming phone call");

        // Without the ANSWER_PHONE_CALLS runtime permission the request is dropped with only a log
        // line.
        if (checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
            Logg.d("No permission to answer phone call");
            return;
        }

        Context context = this.getApplicationContext();
        TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        tm.acceptRingingCall();
    }

    private void muteCall(boolean mute) {
        Logg.d("Mute call (on/off)!");

        AudioUtil.setMicrophoneMute(getApplicationContext(), mute);
        // The status string chosen by the flag tells the UI which state was requested, not whether
        // AudioUtil succeeded.
        sendBTStatusToUI(getString(mute?R.string.mute_in_call:R.string.unmute_in_call));
    }

    private void speakerCall(boolean speakerOn) {
        Logg.d("Set speaker for call (on/off)!");

        AudioUtil.setSpeakerPhoneOn(getApplicationContext(), speakerOn);
        sendBTStatusToUI(getString(speakerOn?R.string.set_speaker_on_in_call:R.string.set_speaker_off_in_call));
    }

    // Sends the message as mms; the image path is empty when there is no image
    private void sendMessageToContact(String phone, String content, String mmsImagePath)
    {
        Logg.a("Outgoing message");
        // A missing recipient ends here, before any MMS is built.
        if (StringsUtil.isNullOrEmpty(phone))
        {
            Logg.d("No recipient - abort!");
            return;
        }

        OutgoingMms.Builder builder = new OutgoingMms.Builder();
        builder.addRecipient(phone);
        builder.addPart(new TextPart(content));
        // mmsImagePath must be non-null. An empty string gives a text-only MMS with a single
        // TextPart.
        if (mmsImagePath.length() > 0) {
            builder.addPart(new ImagePart(mmsImagePath));
        }
        MmsSender.sendMms(builder.build(), getApplicationContext());
    }

    /**
     * Each of the five sound handlers below calls one AudioUtil method and then reports a fixed
     * status string to the UI, whatever AudioUtil did.
     */
    private void soundNormalSettings()
    {
        Logg.d("Set sound normal!");

        AudioUtil.setSoundModeNormal(getApplicationContext());
        sendBTStatusToUI(getString(R.string.set_sound_normal));
    }

    private void soundVibrateSettings()
    {
        Logg.d("Set sound vibrate!");

        AudioUtil.setSoundModeVibrate(getApplicationContext());
        sendBTStatusToUI(getString(R.string.set_sound_vibrate));
    }

    private void soundSilentSettings()
    {
        Logg.d("Set sound silent!");

        AudioUtil.setSoundModeSilent(getApplicationContext());
        sendBTStatusToUI(getString(R.string.set_sound_silent));
    }

    private void soundRaiseVolume()
    {
        Logg.d("sound raise volume!");

        AudioUtil.RaiseVolume(getApplicationContext());
        sendBTStatusToUI(getString(R.string.sound_raise_volume));
    }

    private void soundLowerVolume()
    {
        Logg.d("sound lower volume!");

        AudioUtil.LowerVolume(getApplicationContext());
        sendBTStatusToUI(getString(R.string.sound_lower_volume));
    }

    private void sendGeneralKeyValMessage(String key, String val) {
        // send action to MainActivity UI, update status message in debug page
        Intent intent = new Intent(ACTION_GENERAL_FROM_BT_SERVICE);
        Bundle mBundle = new Bundle();
        mBundle.putString(ACTION_GENERAL_KEY, key);
        mBundle.putString(ACTION_GENERAL_VAL, val);
        intent.putExtras(mBundle);
        sendBroadcast(intent);
    }
    private void sendBTStatusToUI(String text) {
        sendGeneralKeyValMessage(MSG_BT_STATUS, text);
    }
    private void sendDebugActionToUI(String text) {
        sendGeneralKeyValMessage(MSG_DEBUG, text);
    }

    // Reads length-prefixed packets from the socket until the connection fails
    private void listenToSocket()
    {
        // The outer try covers getInputStream and the inner one the read loop. Both end the same
        // way: a status message, then a reset of any half-received transaction.
        try
        {
            DataInputStream input = new DataInputStream(mSocket.getInputStream());

            try
            {
                // Wire format is a 4-byte big-endian length followed by that many payload bytes,
                // repeated until the stream fails. A clean close by the PC ends readFully with an
                // EOFException.
                while (true)
                {
                    byte[] buffer_size = new byte[4];
                    input.readFully(buffer_size);
                    int bytesRead;

                    int dataSize = buffToInteger(buffer_size);
                    // A length with the top bit set decodes as negative and is rejected. The
                    // connection ends instead of a buffer being allocated.
                    if (dataSize < 0) {
                        throw new IOException("Invalid packet size: " + dataSize);
                    }
                    byte[] buffer = new byte[4096];
                    // The initial capacity is capped at 4096, so a large announced size is not
                    // preallocated; the stream grows as bytes arrive.
                    ByteArrayOutputStream packetStream = new ByteArrayOutputStream(Math.min(dataSize, buffer.length));

                    int count = 0;
                    // Example: dataSize 10000 asks for at most 4096, 4096 and 1808 bytes. read may
                    // return fewer, and the loop then simply runs more times until count reaches
                    // 10000. A size of 0 skips the loop and hands an empty array to
                    // handleReadData.
                    while (count < dataSize) {
                        bytesRead = input.read(buffer, 0, Math.min(dataSize-count,buffer.length));
                        if (bytesRead < 0) {
                            throw new EOFException("Connection closed while reading packet");
                        }
                        packetStream.write(buffer, 0, bytesRead);
                        count += bytesRead;
                        Logg.d("Bytes read: "+Integer.toString(bytesRead) + " - total: "+Integer.toString(count));
                    }
                    byte[] completeDataPacket = packetStream.toByteArray();

                    handleReadData(completeDataPacket);
                }
            }
            catch (IOException e)
            {
                // connection problem, stop reading
                Log.d("Exception read 1", e.toString());
                sendBTStatusToUI(getString(R.string.problems_with_socket_connection));
            }
        }
        catch (IOException e) {
            Log.d("Exception read 2", e.toString());
            sendBTStatusToUI(getString(R.string.problems_with_socket_connection));
        }

        // Discards any transaction cut off by the disconnect, so the next connection starts with a
        // clean record.
        if (mCurrentReceivedTransactionRecord != null)
            mCurrentReceivedTransactionRecord.reset();
    }

    /**
     * ByteBuffer reads big-endian by default, so bytes 00 00 01 00 give 256. Only the first four
     * bytes are used.
     */
    int buffToInteger(byte[] buffer) {
        return ByteBuffer.wrap(buffer).getInt();
    }

    /**
     * Feeds one packet to the shared receive record. The transaction is finished when processData
     * returns false or nothing more is expected. Only then is the record checked, saved and
     * dispatched if processed correctly, and reset in every case. Otherwise the record keeps its
     * state and waits for the next packet. A failed save is only logged; the transaction is still
     * handled.
     */
    private void handleReadData(byte[] sourceData) {
        // Receiving processing stuff
        if (mCurrentReceivedTransactionRecord == null)
            mCurrentReceivedTransactionRecord = new BTTransactionReceiveRecord(getApplicationContext());
        if (!mCurrentReceivedTransactionRecord.processData(sourceData) || !mCurrentReceivedTransactionRecord.moreToProcess())
        {
            if (mCurrentReceivedTransactionRecord.isProcessedOk())
            {
                if (!mCurrentReceivedTransactionRecord.save(true))
                {
                    Logg.d("Not able to save record!");
                }

                handleTransactionFromPc(mCurrentReceivedTransactionRecord);
            }
            mCurrentReceivedTransactionRecord.reset();
        }
    }

    private void registerReceiverMms() {
        Logg.d("registerReceiverMms");
        mBroadcastReceiverMessage = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Expects a Serializable Message under MESSAGE_CONTENT.
                Message msg = (Message) intent.getSerializableExtra(BTAndroidPcService.MESSAGE_CONTENT);
                String defaultMessageId = mMessageManager.getMessageId(msg);

                String address = msg.getAddress();
                String body = msg.getBody();
                long dateLong = msg.getDateInMillis();

                // If a legitimate date was found, use that, otherwise,
                // fall back on default message id
                String messageId;
                // Example: a message dated 12345 ms gets the id "12345". A date of 0 or less falls
                // back to the MessageManager id.
                if (dateLong > 0) {
                    messageId = Long.toString(dateLong);
                } else {
                    messageId = defaultMessageId;
                }

                byte[] mmsImage = null;
                // The MMS image is looked up by the message's own id. If none is found, the
                // message is sent without image data.
                Uri uriImage = MessageLoader.getMmsImageUri(msg.getId(), context);
                if (uriImage != null)
                    mmsImage = getImageArrayFromUri(context, uriImage);

                // The date-or-id string goes in the date parameter, and the MessageManager id goes
                // in messageId, which drives the duplicate check. savePcTransaction true keeps a
                // stored record until the send succeeds.
                sendMessageToPc(messageId, defaultMessageId, address, body, mmsImage, true);
            }
        };
        registerReceiver(mBroadcastReceiverMessage, new IntentFilter(ACTION_MESSAGE_TO_PC));
    }

    private void registerReceiverPhone() {

        Logg.d("registerReceiverPhone");

        mBroadcastReceiverPhone = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String contact = intent.getStringExtra(BTAndroidPcService.PHONE_CONTACT);
                String action = intent.getStringExtra(BTAndroidPcService.PHONE_ACTION);
                Logg.d("Phonecall notification, caller: "+contact+", action: "+action);

                // Action values other than call, cancel and offhook are ignored.
                if (action.equals("call")) {
                    notifyAboutIncomingPhonecall(contact);
                }
                else if (action.equals("cancel")) {
                    notifyAboutCancelledPhonecall(contact);
                }
                else if (action.equals("offhook")) {
                    handleOffHook(contact);
                }
            }
        };
        registerReceiver(mBroadcastReceiverPhone, new IntentFilter(ACTION_PHONE_NOTIFICATION_TO_PC));
    }

    /**
     * Reads a file path fully into memory in 1 KB chunks. Returns null when the file is missing or
     * a read fails, and callers treat that as no image.
     */
    byte[] getImageArrayFromUri(String imageFilePath) {
        byte[] imageArray = null;
        try {
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            FileInputStream fis = new FileInputStream(imageFilePath);
            int len;
            while ((len = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            fis.close();
            imageArray = bos.toByteArray();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return imageArray;
    }

    // get image content from uri to byte[]
    byte[] getImageArrayFromUri(Context context, Uri uri) {
        byte[] imageArray = null;
        try {
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            inputStream.close();
            imageArray = bos.toByteArray();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return imageArray;
    }

    /**
     * Walks every storage subdirectory except the MessageManager's own and decides per directory
     * whether to delete it. A directory without content is always deleted. Names with "_Android"
     * after the first character are deleted without sending. Names with "_PC" after the first
     * character are sent, using the text before "_PC" as message id, and deleted only when
     * sendMessageToPc returns true. Other names with content are skipped and kept.
     */
    private void sendCachedMessagesToPc() {
        Context context = getApplicationContext();
        FileUtil.listStorageDirectories(context);

        // if there is no socket, do nothing and exit, keep the messages in cache
        if (mSocket == null) {
            Logg.d("There is no socket connection with PC. Cannot send cached messages!");
            return;
        }

        for (String dir: FileUtil.getStorageSubDirectories(context)) {

            boolean successSendingMessage = true;
            if (dir.equals(mMessageManager.getStorageDirectoryName()))
                continue;

            if (FileUtil.directoryHasContent(context, dir)) {
                String messageId = "";
                // Example: "12345_PC" gives messageId "12345", while "_PC" alone has the marker at
                // index 0 and is skipped.
                int indexId = dir.indexOf("_Android");
                // Message received on Android
                boolean messageReceived = (indexId > 0);
                if (!messageReceived) {
                    // Message received on PC
                    indexId = dir.indexOf("_PC");
                    if (indexId <= 0)
                        continue;
                    else
                        messageId = dir.substring(0, indexId);
                }
                String address = FileUtil.getTextContentOfFile(context, dir, "address.txt");
                String body = FileUtil.getTextContentOfFile(context, dir, "body.txt");
                String date = FileUtil.getTextContentOfFile(context, dir, "timestamp.txt");

                byte[] imageContent = null;
                // A png file in the directory takes priority over an MMS image lookup.
                String imagePath = FileUtil.getFileWithExtensionTypeFromStorageDirectory(context, dir , "png");
                if (!StringsUtil.isNullOrEmpty(imagePath)) {
                    imageContent = getImageArrayFromUri(imagePath);
                }

                // For a PC-side message without a png, the id is parsed to look up an MMS image.
                // An unparsable id stays -1 and is passed to getMmsImageUri as is.
                if (!messageReceived
                        && !StringsUtil.isNullOrEmpty(messageId)
                        && (imageContent == null)) {
                    long messageIdAsInt = -1;
                    try {
                        messageIdAsInt = Long.parseLong(messageId);
                    } catch(NumberFormatException nfe) {
                        Logg.d("Illegal number format: "+messageId);
                    }

                    Uri uriImage = MessageLoader.getMmsImageUri(messageIdAsInt, context);
                    if (uriImage != null)
                        imageContent = getImageArrayFromUri(context, uriImage);
                }

                // Sending needs an address plus a body or an image, and otherwise the directory
                // counts as done. savePcTransaction is false because the directory stays as the
                // cached copy until success.
                if (!StringsUtil.isNullOrEmpty(address) && (!StringsUtil.isNullOrEmpty(body) || (imageContent != null))) {
                    successSendingMessage = true;
                    if (messageReceived) {
                        // Messages received on Android are not forwarded, treated as success
                    } else {
                        successSendingMessage = sendMessageToPc(date, messageId, address, body, imageContent, false);
                    }
                }
            }
            if (successSendingMessage) {
                FileUtil.deleteDirectory(context, dir);
            }
        }
    }

    /**
     * Sends one missed-call notice per caller with a positive count, however many calls were
     * counted, and zeroes the count before the send is tried. Keys are copied first so receivers
     * can change the map while it is walked. Example: a count of 3 yields one call_missed
     * transaction, and the count becomes 0.
     */
    private void notifyPCAboutMisedCalls() {

        Logg.d("Check for missed incoming phone calls");

        for (String caller: new ArrayList<>(mMapMissedCalls.keySet())) {
            Integer count = mMapMissedCalls.get(caller);
            if (count > 0) {
                count = 0;
                mMapMissedCalls.put(caller, count);
                notifyAboutMissedPhonecall(caller);
            }
        }
    }

    /**
     * Builds a message transaction bound to the current mSocket. The id SYSTEM_MESSAGE skips the
     * duplicate check and is never marked as sent; other messages go out only when MessageManager
     * has no record of that id, address and body. With savePcTransaction, the record is saved
     * before sending and deleted after success. Returns false only on a failed send; a skipped
     * duplicate returns true, so callers may drop their copy.
     */
    private boolean sendMessageToPc(String date, String messageId, String address, String body,
                                  byte[] imageContent, boolean savePcTransaction) {
        boolean success = true;

        // body must be non-null because its length is logged before any check.
        Logg.d("Send message. Id="+messageId+", address="+address+", body=content with length: "+Integer.toString(body.length()));
        Logg.a("Incoming message");

        BTTransactionSendRecord sendTransaction = new BTTransactionSendRecord(getApplicationContext(), mSocket);
        sendTransaction.setTransactionType("message");
        sendTransaction.setTransactionTimestamp(date);
        sendTransaction.setTransactionId(messageId);
        sendTransaction.setAddress(address);
        sendTransaction.setBody(body);
        sendTransaction.setImageFromByteArray(imageContent);

        boolean isSystemMessage = messageId.equals("SYSTEM_MESSAGE");

        // if message has not been sent before (or is a system message) continue
        if (isSystemMessage || !mMessageManager.isMessageSent(messageId, address, body)) {
            if (savePcTransaction) {
                sendTransaction.save(true);
            }
            if (sendTransaction.sendTransaction()) {
                if (!messageId.equals("SYSTEM_MESSAGE")) {
                    mMessageManager.markMessageAsSent(messageId, address, body);
                }
                if (savePcTransaction) {
                    sendTransaction.delete();
                }
                Logg.a("Successfully forwarded incoming message!");
            } else {
                Logg.a("Failed to forward incoming message!");

                String msg = getString(R.string.failed_sending_message_to_pc);
                // The no-socket suffix appears only before the first accept. After that, mSocket
                // keeps the last socket even when closed.
                if (mSocket == null) {
                    msg += ". " + getString(R.string.no_socket_connection);
                }
                Logg.d(msg);
                sendBTStatusToUI(msg);

                success = false;
            }
        } else {
            Logg.d("Message with Id="+messageId+" has already been sent, do not resend!");
        }
        return success;
    }

    /**
     * Call events use type "call", id "0", and the event name as body. A failed incoming-call
     * notice is counted in mMapMissedCalls for the next connection.
     */
    private void notifyAboutIncomingPhonecall(String caller) {
        Logg.d("Incoming phone call. Caller="+caller);
        Logg.a("Incoming phone call");

        BTTransactionSendRecord sendTransaction = new BTTransactionSendRecord(getApplicationContext(), mSocket);
        sendTransaction.setTransactionType("call");
        sendTransaction.setTransactionId("0");
        sendTransaction.setAddress(caller);
        sendTransaction.setBody("call");

        if (sendTransaction.sendTransaction()) {
            Logg.d("Successfully notified about incoming call from "+caller);
        }
        else {
            Logg.a("Failed to notify about call from "+caller);

            String msg = getString(R.string.failed_notifying_about_call_from)+": "+caller;
            if (mSocket == null) {
                msg += ". " + getString(R.string.no_socket_connection);
            }
            Logg.d(msg);
            sendBTStatusToUI(msg);

            registerMissedCall(sendTransaction);
        }
    }

    /**
     * Increments the caller's count, starting from 0 for a new caller. Example: the same number
     * failing twice while disconnected gives a count of 2.
     */
    private void registerMissedCall(BTTransactionSendRecord sendTransaction) {

        Logg.d("Saving missed call transaction, will notify RD upon next connection");

        String caller = sendTransaction.getAddress();
        Integer count = mMapMissedCalls.get(caller);
        if (count == null)
            count = 0;
        count += 1;
        mMapMissedCalls.put(caller, count);
    }

    /**
     * A failed cancel notice is only reported to the UI; it is not queued for later.
     */
    private void notifyAboutCancelledPhonecall(String caller) {
        Logg.d("Cancelled phone call. Caller="+caller+" (if 0, caller==self)");
        Logg.a("Incoming phone call cancelled");

        BTTransactionSendRecord sendTransaction = new BTTransactionSendRecord(getApplicationContext(), mSocket);
        sendTransaction.setTransactionType("call");
        sendTransaction.setTransactionId("0");
        sendTransaction.setAddress(caller);
        sendTransaction.setBody("cancel");

        if (!sendTransaction.sendTransaction()) {
            Logg.a("Failed to notify about cancelled call");

            String msg = getString(R.string.failed_notifying_about_cancelled_call);
            if (mSocket == null) {
                msg += ". " + getString(R.string.no_socket_connection);
            }
            Logg.d(msg);
            sendBTStatusToUI(msg);
        }
    }

    /**
     * A failed missed-call notice is reported but not counted again, since its count was already
     * zeroed.
     */
    private void notifyAboutMissedPhonecall(String caller) {
        Logg.d("Missed phone call. Caller="+caller);
        Logg.a("Missed Incoming phone call");

        BTTransactionSendRecord sendTransaction = new BTTransactionSendRecord(getApplicationContext(), mSocket);
        sendTransaction.setTransactionType("call");
        sendTransaction.setTransactionId("0");
        sendTransaction.setAddress(caller);
        sendTransaction.setBody("call_missed");

        if (sendTransaction.sendTransaction()) {
            Logg.a("Notified about missed call from "+caller);
        }
        else {
            Logg.a("Failed to notify about missed call");

            String msg = getString(R.string.failed_notifying_about_missed_call_from);
            if (mSocket == null) {
                msg += ". " + getString(R.string.no_socket_connection);
            }
            Logg.d(msg);
            sendBTStatusToUI(msg);
        }
    }

    /**
     * Going off hook lowers the caller's pending count by one, never below 0. Example: a failed
     * notice sets the count to 1 and off hook returns it to 0, so the next connection sends
     * nothing for that caller. The PC is told about the off-hook event either way.
     */
    private void handleOffHook(String caller) {
        Integer count = mMapMissedCalls.get(caller);
        if (count != null && count > 0) {
            count -= 1;
            mMapMissedCalls.put(caller, count);
        }
        notifyAboutOffHook(caller);
    }

    private void notifyAboutOffHook(String caller) {
        Logg.a("Phone off hook");

        BTTransactionSendRecord sendTransaction = new BTTransactionSendRecord(getApplicationContext(), mSocket);
        sendTransaction.setTransactionType("call");
        sendTransaction.setTransactionId("0");
        sendTransaction.setAddress(caller);
        sendTransaction.setBody("offhook");

        // A failed off-hook notice is only logged.
        if (!sendTransaction.sendTransaction()) {
            Logg.a("Failed to notify about phone off hook");
        }
    }


    //
    // Timer & updates
    //
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Tick counter that startTimer does not reset, so a restarted timer keeps counting from its
     * last value.
     */
    private int mCounter = 0;
    /**
     * Cancels any earlier timer, then runs a fresh task after 1 second and every second after
     * that, on the Timer's own thread.
     */
    public void startTimer() {
        Logg.d("startTimer");
        stoptimertask();
        mTimer = new Timer();

        initializeTimerTask();

        mTimer.schedule(mTimerTask, 1000, 1000);
    }

    public void initializeTimerTask() {
        mTimerTask = new TimerTask() {
            public void run() {
                Log.i("in timer", "in timer ++++  " + mCounter++);

                // Check for updates each 24 hours
                if (mCounter == 30 || mCounter % (60*60*24) == 0) {
                    Log.i("in timer", "Check for updates!");
                    runCheckForUpdates();
                }
            }
        };
    }

    /**
     * Cancelling the Timer also stops its task. mTimer is nulled so a repeated call does nothing.
     */
    public void stoptimertask() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Runs on the timer thread and hands the application context to MainActivity before the update
     * check.
     */
    private void runCheckForUpdates() {
        Context context = getApplicationContext();
        MainActivity.updateContext(context);
        UpdateChecker.runCheckForUpdate(context);

    }

    //
    // Custom exception handler, which will restart the service upon any crash
    //
    public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

        private Thread.UncaughtExceptionHandler defaultUEH;

        public CustomExceptionHandler() {
            this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // Logs the error, asks BTProcessMainClass to launch the service again, then kills this
            // process. The previously installed handler is not called.
            Logg.exception(e, "CustomExceptionHandler uncaughtException e: " + e.getMessage());
            Logg.d("Attempt to restart service!");

            BTProcessMainClass bt = new BTProcessMainClass();
            bt.launchService(getApplicationContext());

            // The launch request is issued before the kill; System.exit runs only if killProcess
            // returns.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    /**
     * Installs the handler for every thread in the process and prints the installed handler to
     * standard output.
     */
    public void setUncaughtExceptionHandler() {

        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());

        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        System.out.println("Thread.getDefaultUncaughtExceptionHandler(): " + currentHandler);
    }

    public static String getProcessName() {
        // Returns a fixed string rather than querying the running process.
        return "com.melravel.rdsmsmms";
    }

}

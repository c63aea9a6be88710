package com.melravel.rdsmsmms.sms.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Observable;
import java.util.Observer;

/**
 * Started service that sends one SMS per start and stops itself at the first result. That result
 * decides whether the message goes to the sent box or to drafts.
 */
public class SmsSendService extends Service{
    public static final String SMS_SEND_STATE = "smsIntentServiceSendState";
    public static final String SMS_TO_SEND = "smsIntentServiceSmsIn";
    /**
     * With a limit of 1, a failed number is requeued only while fewer than one try is recorded for
     * it.
     */
    private static final int MAX_SEND_TRIES = 1;
    private SmsReSender mSmsSender;
    private SendStatus.SendState mSendState;
    private SmsSendItem mSms;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mSms = (SmsSendItem) intent.getSerializableExtra(SMS_TO_SEND);
        sendSms();
        // Not restarted after being killed, so a lost send is not retried automatically.
        return START_NOT_STICKY;
    }
    
    @Override
    public void onDestroy() {
        // Removing the only observer also detaches the re-sender's broadcast receiver.
        this.mSmsSender.stop();
        this.mSmsSender.deleteObserver(mSmsStateChangeObserver);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // nothing to do
        return null;
    }
    
    /**
     * Called on the thread that built the re-sender. The first result ends the service.
     */
    protected void handleSendSmsResult(String numberToSendTo) {
        // answer received from sms-send-service
        mSendState = mSmsSender.getState(numberToSendTo);
        saveSms();
        stopSelf();
    }

    private void saveSms() {
        // Only Success goes to the sent box, and every other state is kept as a draft. A message
        // taken from drafts (box 3) has that row deleted; otherwise cleanUpDraft runs.
        switch (mSendState) {
        case Success:
            SmsSaver.saveToSent(getApplicationContext(), mSms, System.currentTimeMillis());
            // box 3 is the drafts box
            if(mSms.getBox() == 3) {
                mSms.delete(getApplicationContext());
            } else {
                mSms.cleanUpDraft(getApplicationContext());
            }
            break;

        case Error:
            SmsSaver.saveToDrafts(getApplicationContext(), mSms, System.currentTimeMillis());
            break;
        default:
            SmsSaver.saveToDrafts(getApplicationContext(), mSms, System.currentTimeMillis());
            break;
        }
    }

    private void sendSms() {
        String msg = mSms.getBody(); 
        final SmsSender sms = SmsSender.create(false).withMessage(msg).to(mSms.getAddress());
        // Built on the service's main thread so its Handler posts results there. send() runs on a
        // worker thread.
        mSmsSender = new SmsReSender(sms, this);
        mSmsSender.addObserver(mSmsStateChangeObserver);
        mSmsSender.setMaxSendTries(MAX_SEND_TRIES);
        new Thread(new Runnable() {
            @Override
            public void run() {
                mSmsSender.send();
            }
        }).start();
    }
    
    private Observer mSmsStateChangeObserver = new Observer() {
        
        @Override
        public void update(Observable o, Object arg) {
            SmsReSender.Argument a = (SmsReSender.Argument) arg;
            // Only per-number results are handled; the done event is ignored.
            if(a.getType() == SmsReSender.Argument.RECEIVE_TYPE) {
                handleSendSmsResult((String) a.getArgument());
            } 
        }
    };

}

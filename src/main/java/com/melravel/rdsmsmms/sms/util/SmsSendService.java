package com.melravel.rdsmsmms.sms.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melravel.rdsmsmms.sms.data.Message;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Started service that sends one SMS per start and stops itself once every send has its first
 * result. That result decides whether the message goes to the sent box or to drafts.
 */
public class SmsSendService extends Service{
    public static final String SMS_SEND_STATE = "smsIntentServiceSendState";
    public static final String SMS_TO_SEND = "smsIntentServiceSmsIn";
    /**
     * With a limit of 1, a failed number is requeued only while fewer than one try is recorded for
     * it.
     */
    private static final int MAX_SEND_TRIES = 1;
    private SendStatus.SendState mSendState;
    private SmsSendItem mSms;
    /**
     * Each pending send's re-sender with its message, so a start during another send keeps both.
     */
    private Map<SmsReSender, SmsSendItem> mPendingSends = new HashMap<SmsReSender, SmsSendItem>();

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
        for (SmsReSender smsSender : mPendingSends.keySet()) {
            smsSender.stop();
            smsSender.deleteObserver(mSmsStateChangeObserver);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // nothing to do
        return null;
    }
    
    /**
     * Called on the thread that built the re-sender. The first result for its number ends that
     * send, and the last pending send ends the service.
     */
    protected void handleSendSmsResult(SmsReSender smsSender, String numberToSendTo) {
        // answer received from sms-send-service
        mSms = mPendingSends.get(smsSender);
        mSendState = smsSender.getState(numberToSendTo);
        saveSms();
        mPendingSends.remove(smsSender);
        smsSender.deleteObserver(mSmsStateChangeObserver);
        if (mPendingSends.isEmpty()) {
            stopSelf();
        }
    }

    private void saveSms() {
        // Only Success goes to the sent box, and every other state is kept as a draft. A message
        // taken from drafts has that row deleted; otherwise cleanUpDraft runs.
        switch (mSendState) {
        case Success:
            SmsSaver.saveToSent(getApplicationContext(), mSms, System.currentTimeMillis());
            if(mSms.getBox() == Message.DRAFTS) {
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
        final SmsReSender smsSender = new SmsReSender(sms, this);
        mPendingSends.put(smsSender, mSms);
        smsSender.addObserver(mSmsStateChangeObserver);
        smsSender.setMaxSendTries(MAX_SEND_TRIES);
        new Thread(new Runnable() {
            @Override
            public void run() {
                smsSender.send();
            }
        }).start();
    }
    
    private Observer mSmsStateChangeObserver = new Observer() {
        
        @Override
        public void update(Observable o, Object arg) {
            SmsReSender.Argument a = (SmsReSender.Argument) arg;
            // Only per-number results are handled; the done event is ignored.
            if(a.getType() == SmsReSender.Argument.RECEIVE_TYPE) {
                handleSendSmsResult((SmsReSender) o, (String) a.getArgument());
            } 
        }
    };

}

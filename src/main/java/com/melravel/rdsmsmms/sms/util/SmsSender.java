/*
 * Abstract SMS sender built fluently from recipients and message text; subclasses perform each
 * send in onSend. send walks the recipients while holding the receive buffer's monitor, which
 * waitForeReceive needs, and stop() wakes that wait. A broadcast receiver, registered once per
 * feedback listener, records each sent result in the ReceiveBuffer. The buffer's observer then
 * reports success or error to every listener. The first listener added hooks that observer to the
 * buffer, and removing the last one unhooks it.
 */
package com.melravel.rdsmsmms.sms.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

public abstract class SmsSender {
    protected static final String SENT_ACTION = "SMS_SENT_ACTION";
    /**
     * Signature permission that only this app holds, so only its own sent broadcasts reach the
     * receiver.
     */
    private static final String SENT_PERMISSION = "com.melravel.rdsmsmms.permission.SMS_SENT";
    /**
     * Extras key carrying the recipient number in sent broadcasts; SmsReSender also uses it as a
     * Bundle key.
     */
    public static final String NUMBER = "numberToSendTo";
    
    /**
     * getContext supplies the context in which the shared receiver is registered and later
     * unregistered for that listener.
     */
    public interface SmsFeedbackListener {
        public void onSmsOkSentTo(String address);
        public void onSmsErrorSentTo(String address, String errorMsg);
        public Context getContext();
    }
    
    private List<String> mSendTo = new ArrayList<String>();
    private StringBuilder mMessage = new StringBuilder();
    /**
     * A Vector, so each single add, remove or size call is synchronized.
     */
    private List<SmsFeedbackListener> mFeedbackListeners = new Vector<SmsFeedbackListener>();
    /**
     * Created lazily; always reach it through getReceiveBuffer.
     */
    private ReceiveBuffer mReceiveBuffer;
    /**
     * Gets the number whose result was just recorded and turns it into listener callbacks.
     */
    private Observer mReceiveObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            updateListeners((String)data);
        }
    };
    /**
     * volatile because stop() sets it from another thread while send reads it before each
     * recipient.
     */
    private volatile boolean mStopped;
    

    /**
     * Records the broadcast's result code for the number carried in its extras, if this sender
     * sends to it.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String numberToSendTo = intent.getExtras().getString(NUMBER);
            Log.d("smsmms", String.format("[SmsSender]: SMS sent intent received from:%s", numberToSendTo));
            // Every sender's receiver hears every sent broadcast, so only its own numbers count.
            if (mSendTo.contains(numberToSendTo)) {
                getReceiveBuffer().onAnswere(numberToSendTo, getResultCode());
            }
        }

    };
    
    /**
     * Defaults to the real sender, not the mock.
     */
    public static SmsSender create() {
        return create(false);
    }

    public static SmsSender create(boolean isMock) {
        return isMock ? new SmsMockSender() : new SmsDefaultSender();
    }


    public String getMessege() {
        return mMessage.toString();
    }

    /**
     * Each call wraps the same receive buffer in a new SendStatus.
     */
    public SendStatus getSendStatus() {
       return new SendStatus(getReceiveBuffer()); 
    }
    
    /**
     * Appends to the existing recipients; duplicates are kept.
     */
    public SmsSender to(Collection<String> sendToNrs) {
        Log.d("smsmms", String.format("[SmsSender]: %s numbers was added to mSendTo", sendToNrs.size()));
        mSendTo.addAll(sendToNrs);
        return this;
    }

    public SmsSender to(String sendToNr) {
        Log.d("smsmms", String.format("[SmsSender]: %s numbers was added to mSendTo", sendToNr));
        mSendTo.add(sendToNr);
        return this;
    }
    
    /**
     * Clears only the recipient list; results already in the receive buffer stay.
     */
    public SmsSender clearSenders() {
        Log.d("smsmms", String.format("[SmsSender] %s senders cleard!", mSendTo.size()));
        mSendTo.clear();
        return this;
    }

    /**
     * Replaces the text, whereas appendMessage adds to it.
     */
    public SmsSender withMessage(String msg) {
        mMessage = new StringBuilder();
        mMessage.append(msg);
        return this;
    }

    public SmsSender appendMessage(String msg) {
        mMessage.append(msg);
        return this;
    }

    /**
     * If stop() was called, the loop returns before the next recipient and resets the flag. A stop
     * issued while no send runs is taken up by the next send, which then returns before its first
     * recipient.
     */
    public SmsSender send() {
        String nrToSendTo;
        for (Iterator<String> iterator = mSendTo.iterator(); iterator.hasNext();) {
            nrToSendTo = iterator.next();
            if(mStopped) {
                mStopped = false;
                return this;
            }
            // onSend runs holding the buffer's monitor, which lets it call waitForeReceive.
            synchronized (getReceiveBuffer()) {
                onSend(nrToSendTo);
            }
        }
        return this;
    }

    protected abstract void onSend(String numberToSendTo);

    /**
     * Each listener registers the same receiver in its own context, limited to SENT_PERMISSION;
     * the buffer observer is hooked only when the first listener arrives.
     */
    public SmsSender addFeedbackListener(SmsFeedbackListener listener) {
        Log.d("smsmms", String.format("[SmsSender]: addFeedbackListener"));
        if(mFeedbackListeners.size() == 0) {
            Log.d("smsmms", String.format("[SmsSender]: addFeedbackListener enable feedback"));
            getReceiveBuffer().addObserver(mReceiveObserver);
        }
        mFeedbackListeners.add(listener);
        IntentFilter filter = new IntentFilter(SENT_ACTION);
        listener.getContext().registerReceiver(mReceiver, filter, SENT_PERMISSION, null);
        Log.d("smsmms", String.format("[SmsSender]: addFeedbackListener return"));
        return this;
    }
    
    /**
     * Unregisters only listeners still in the list, so removing one twice does not unregister the
     * receiver twice.
     */
    private synchronized void unregisterAndRemoveListener(SmsFeedbackListener feedbackListener) {
        if(mFeedbackListeners.remove(feedbackListener)) {
            feedbackListener.getContext().unregisterReceiver(mReceiver);
            Log.d("smsmms", String.format("[SmsSender]: unregisterAndRemoveListener done"));
        }
    }

    /**
     * Once the last listener is gone the observer is unhooked, and isFeedbackEnabled turns false.
     */
    public void removeFeedbackListener(SmsFeedbackListener feedbackListener) {
        Log.d("smsmms", String.format("[SmsSender]: removeFeedbackListener"));
        unregisterAndRemoveListener(feedbackListener);
        if(mFeedbackListeners.size() == 0) {
            getReceiveBuffer().removeObserver(mReceiveObserver);
            Log.d("smsmms", String.format("[SmsSender]: removeFeedbackListener removeObserver"));
        }
    }

    public SmsSender logSend(Class<?> clas) {
        Log.d("smsmms", String.format("[%s] SMS SENT!", clas.getName()));
        return this;
    }

    @Override
    public String toString() {
        // Example: recipients 123 and 456 with message hi give "TO:123 456 MSG:hi".
        StringBuilder sb = new StringBuilder();
        sb.append("TO:");
        for (Iterator<String> iterator = mSendTo.iterator(); iterator.hasNext();) {
            String sendTo = iterator.next();
            sb.append(String.format("%s ", sendTo));
        }
        return sb.append("MSG:").append(mMessage).toString();
    }

    /**
     * Sets the flag, then wakes any thread waiting in waitForeReceive; notifyAll needs the
     * monitor, hence the synchronized block.
     */
    public void stop() {
        mStopped = true;
        synchronized (getReceiveBuffer()) {
            getReceiveBuffer().notifyAll();
        }
    }

    public int getListenerCount() {
        return mFeedbackListeners.size();
    }
    
    @Override
    protected final void finalize() throws Throwable {
        // Unregisters every remaining listener's receiver when the sender is collected.
        unregAll();
        super.finalize();
    }


    protected boolean isFeedbackEnabled() {
        return mFeedbackListeners.size() > 0;
    }

    /**
     * Must be called while holding the receive buffer's monitor, as send does around onSend;
     * otherwise wait throws IllegalMonitorStateException. Waits at most 20000 ms, and an interrupt
     * is only logged before the method returns.
     */
    protected void waitForeReceive() {
            try {
                Log.d("smsmms", "[ReceiveBuffer] start wait");
                getReceiveBuffer().wait(20000); //should get a timeout
                Log.d("smsmms", "[ReceiveBuffer] end wait");
            } catch (InterruptedException e) {
                Log.e("smsmms", e.toString());
            }
    }
    
    /**
     * The first listener's context, or null when there are none.
     */
    protected Context getContext() {
        if (getListenerCount() == 0) {
            return null;
        } 
        return mFeedbackListeners.get(0).getContext();
    }
    
    protected ReceiveBuffer getReceiveBuffer() {
        if (mReceiveBuffer == null) {
          mReceiveBuffer = new ReceiveBuffer();
        }
        return mReceiveBuffer; 
     }
    
    private void updateListeners(String numberToSendTo) {
        // RESULT_OK is the only code reported as success. Any other code goes to the error path.
        if (getReceiveBuffer().getResultCode(numberToSendTo) != Activity.RESULT_OK) {
            updateWithError(numberToSendTo, getReceiveBuffer().getResultCode(numberToSendTo));
        } else {
            updateWithOk(numberToSendTo);
        }
    }

    private void updateWithOk(String numberToSendTo) {
        // Notifies listeners in the order they were added.
        for (SmsFeedbackListener ul : mFeedbackListeners) {
            ul.onSmsOkSentTo(numberToSendTo);
        }
    }

    private void updateWithError(String numberToSendTo, int resultCode) {
        String errMsg;
        for (SmsFeedbackListener ul : mFeedbackListeners) {
            errMsg = getErrorMsg(resultCode);
            ul.onSmsErrorSentTo(numberToSendTo, errMsg);
        }
    }

    /**
     * Example: an unlisted code such as 99 yields "unknown error: 99". RESULT_OK reaches this
     * method only if it is called directly, because updateListeners sends that code down the OK
     * path.
     */
    private String getErrorMsg(int resultCode) {
        String errMsg;
            switch (resultCode) {
            case Activity.RESULT_OK:
                Log.w("smsmms", "[SmsSender] received OK but will send this as an error");
                errMsg = String.format("RESULT_OK(%s)", resultCode);
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                errMsg = String.format("RESULT_ERROR_GENERIC_FAILURE(%s)", resultCode);
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                errMsg = String.format("RESULT_ERROR_RADIO_OFF(%s)", resultCode);
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                errMsg = String.format("RESULT_ERROR_NULL_PDU(%s)", resultCode);
                break;
            default:
                errMsg = String.format("unknown error: %s", resultCode);
                break;
            }
        return errMsg;
    }

    private void unregAll() {
        Log.d("smsmms", String.format("[SmsSender]: unregAll"));
        // iterate over a copy, the listeners are removed from the list inside the loop
        for (SmsFeedbackListener ol : new ArrayList<SmsFeedbackListener>(mFeedbackListeners)) {
            unregisterAndRemoveListener(ol);
        }
        Log.d("smsmms", String.format("[SmsSender]: unregAll return"));
    }
}

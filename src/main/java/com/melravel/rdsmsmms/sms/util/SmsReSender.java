/*
 * Repeats an SmsSender's send in rounds. Each number whose send fails is queued for the next round
 * until it has been tried the set number of times or stop() is called. Results arrive through a
 * feedback listener registered on the sender at construction. Each result is packed into a Bundle,
 * posted to a Handler, and handed to observers as an Argument on the thread that built this
 * object. send() blocks for all rounds and ends with one done event carrying the state of every
 * number.
 */
package com.melravel.rdsmsmms.sms.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SmsReSender extends Observable {
    private static final String DONE_EVENT = "doneEvent";

    /**
     * Payload handed to observers. RECEIVE_TYPE carries one number, and DONE_TYPE carries the
     * state array for all numbers.
     */
    public abstract class Argument {
        public static final int DONE_TYPE = 1; 
        public static final int RECEIVE_TYPE = 2;
        private Object mArg;
        
        public Argument(Object arg) {
            mArg = arg;
        }
        
        public abstract int getType();
        
        public Object getArgument() {
            return mArg;
        }
    }
    
    /**
     * Used when a message holds neither known key; its type 0 matches neither constant, so
     * observers that filter on type skip it.
     */
    private class Empty extends Argument {
        public Empty() {
            super(new Object());
        }

        @Override
        public int getType() {
            return 0;
        }
    }
    
    private class ReceiveArg extends Argument {
        public ReceiveArg(Object arg) {
            super(arg);
        }

        @Override
        public int getType() {
            return RECEIVE_TYPE;
        }
        
    }
    
    private class DoneArg extends Argument {
        public DoneArg(Object states) {
            super(states);
        }

        @Override
        public int getType() {
            return DONE_TYPE;
        }
    }
    
    /**
     * Both callbacks report the number to observers; only the error path may also queue it for
     * another round.
     */
    private SmsSender.SmsFeedbackListener mFeedbackListener = new SmsSender.SmsFeedbackListener() {
        
        @Override
        public void onSmsOkSentTo(String numberToSendTo) {
            Log.d("smsmms", String.format("[SmsReSender] sms nr %s sentTo: %s OK", nrOfSends, numberToSendTo));
            update(numberToSendTo);
        }

        @Override
        public void onSmsErrorSentTo(String numberToSendTo, String errMsg) {
            Log.d("smsmms", String.format("[SmsReSender] *ERROR* %s on sns nr %s when sentTo: %s", errMsg, nrOfSends, numberToSendTo));
            onError(numberToSendTo);
            update(numberToSendTo);
        }

        @Override
        public Context getContext() {
            return mC;
        }
    };
    private SmsSender mSender;
    private int mNrOfReSendTries = 3;
    /**
     * Failures seen during the current round; send() clears it at the start of each round and
     * passes its entries to the sender for the next one.
     */
    private List<String> mReSendList = new ArrayList<String>();
    private UpdateHandler mUpdateHandler;
    private Context mC;
    /**
     * Round counter used only in log lines; it is never reset, so it keeps counting across calls
     * to send().
     */
    private int nrOfSends = 0;
    /**
     * volatile because stop() may run on a different thread from the send loop that reads it.
     */
    private volatile boolean mStoped;
    
    /**
     * The Handler binds to the constructing thread's Looper, so that thread must have one, and
     * observers are notified there.
     */
    public SmsReSender(SmsSender sender, Context c) {
        mSender = sender;
        mC = c;
        mSender.addFeedbackListener(mFeedbackListener);
        mUpdateHandler = new UpdateHandler(this);
    }

    private void onError(String numberToSendTo) {
        Log.d("smsmms", String.format("[SmsReSender] onError for:%s nrOfTries=%s, nNrOfReSendTries=%s", numberToSendTo, getNrOfTries(numberToSendTo), mNrOfReSendTries));
        // Example: with the default limit of 3, a number reported as sent twice is queued again,
        // while one sent three times is dropped.
        if (getNrOfTries(numberToSendTo) < mNrOfReSendTries) {
            mReSendList.add(numberToSendTo);
        }
    }

    private void update(String numberToSendTo) {
        Bundle b = new Bundle(); 
        b.putSerializable(SmsSender.NUMBER, numberToSendTo);
        update(b);
    }

    private void update(final SendStatus.SendState[] stateForAll) {
        Bundle b = new Bundle();
        b.putSerializable(DONE_EVENT, stateForAll);
        update(b);
    }

    /**
     * sendMessage returns false when the handler's looper is exiting; the update is then only
     * logged and lost.
     */
    private void update(Bundle b) {
        Message m = Message.obtain();
        m.setData(b);
        if (!mUpdateHandler.sendMessage(m)) {
            Log.d("smsmms", "[SmsReSender] failed to use Handle.sendMessage");
        }
    }

    private void handleMessage(Message msg) {
        Argument arg = new Empty();
        // NUMBER wins over DONE_EVENT if a bundle carries both keys.
        if (msg.getData().containsKey(SmsSender.NUMBER)) {
            arg = new ReceiveArg(msg.getData().getSerializable(SmsSender.NUMBER));
        } else if (msg.getData().containsKey(DONE_EVENT)) {
            arg = new DoneArg(msg.getData().getSerializable(DONE_EVENT));
        }
        setChanged();
        notifyObservers(arg);
    }
    
    /**
     * Interrupts the sender's current pass; the flag ends the round loop once the current round
     * returns.
     */
    public void stop() {
        mSender.stop();
        mStoped = true;
    }

    /**
     * Example: sending to A and B where B fails once gives a round to A and B, then a round to B
     * alone. The loop ends when a round leaves no failures or stop() was called. The flag is then
     * reset so a later send() runs, and the done event is posted.
     */
    public void send() {
        do {
            mReSendList.clear();
            Log.d("smsmms", String.format("[SmsReSender] Start of send %s", ++nrOfSends));
            // to() copies the list's entries into the sender, so clearing the list at the top of
            // the next round leaves the recipients in place.
            mSender.send().logSend(getClass()).clearSenders().to(mReSendList);
            Log.d("smsmms", String.format("[SmsReSender] End of send %s", nrOfSends));
        } while (mReSendList.size() > 0 && !mStoped);
        Log.d("smsmms", String.format("[SmsReSender] EXIT of send"));
        mStoped = false;
        update(mSender.getSendStatus().getStateForAll());
    }
    
    public int getMaxSendTries() {
        return mNrOfReSendTries;
    }

    public void setMaxSendTries(int nNrOfTries) {
        mNrOfReSendTries = nNrOfTries;
    }
    
    public int getNrOfTries(String numberToSendTo) {
        return mSender.getSendStatus().getTimesSend(numberToSendTo);
    }
    
    public SendStatus.SendState getState(String numberToSendTo) {
        return mSender.getSendStatus().getState(numberToSendTo);
    }
    
    /**
     * With no observer left, no one consumes results, so the listener and its broadcast receiver
     * are detached from the sender.
     */
    @Override
    public synchronized void deleteObserver(Observer observer) {
        super.deleteObserver(observer);
        if (countObservers() == 0) {
            this.mSender.removeFeedbackListener(this.mFeedbackListener);
        }
    }
    

    /**
     * Always true. The JDK's notifyObservers reads the flag that setChanged sets rather than this
     * method, so handleMessage calls setChanged, and every handled message reaches observers.
     */
    @Override
    public boolean hasChanged() {
        return true;
    }
    
    @Override
    protected void finalize() throws Throwable {
        if (countObservers() != 0) {
            this.mSender.removeFeedbackListener(this.mFeedbackListener);
        }
    }
    
    /**
     * Static, holding only a weak reference, so queued messages do not keep the re-sender
     * reachable; once it is collected, its messages are dropped.
     */
    private static class UpdateHandler extends Handler {
        WeakReference<SmsReSender> mRef;

        UpdateHandler(SmsReSender c) {
            mRef = new WeakReference<SmsReSender>(c);
        }

        @Override
        public void handleMessage(Message msg) {
            SmsReSender dc = mRef.get();
            if (dc != null) {
                dc.handleMessage(msg);
            }
        }
    }
    
    
}

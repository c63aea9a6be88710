/*
 * Turns phone state broadcasts into notifications for the PC service, sent within this package.
 * Ringing with a known number sends "call". Entering off-hook with a known number sends "offhook".
 * Going idle from ringing or off-hook sends "cancel". The number, the previous state and the ring
 * time are static, so they carry from one broadcast to the next. updateValues then records each
 * new state as the old one.
 */
package com.melravel.rdsmsmms.notifications;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.melravel.rdsmsmms.BTAndroidPcService;
import com.melravel.rdsmsmms.log.Logg;

public class CallStateReceiver extends BaseNotificationReceiver {

    /**
     * The number from the latest ringing broadcast. It is cleared after a hangup.
     */
    private static String mIncomingNumber;
    private static String mOldState = "";
    private static long mTimeOfCall = 0;

    private String mNewState;
    /**
     * An instance field. It is set when "call" is sent and reset by updateValues on any state
     * other than ringing. Repeated ringing broadcasts on one instance therefore send only one
     * "call".
     */
    private boolean mCallNotified = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        mNewState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (mNewState == null) {
            Logg.d("CallStateReceiver :: Intent missing data: " + TelephonyManager.EXTRA_STATE + " : " + intent.toString());
            return;
        }
        if (mNewState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            // A ringing broadcast without the number extra stores null here, and no "call" is sent
            // for it.
            mIncomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            if (mIncomingNumber != null && !mCallNotified) {
                notifyRinging(context);
            }
        } else if (mNewState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) && !mOldState.equals(
                TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            // Only off-hook entered from another state counts, so a repeated off-hook broadcast
            // sends nothing. With no stored number, for example when no ringing came since the
            // last hangup, nothing is sent either.
            if (mIncomingNumber != null) {
                notifyOffHook(context);
            }
        } else if (mNewState.equals(TelephonyManager.EXTRA_STATE_IDLE) && (mOldState.equals(
                TelephonyManager.EXTRA_STATE_RINGING) || mOldState.equals(
                TelephonyManager.EXTRA_STATE_OFFHOOK))) {
            // Idle counts as a hangup only when the previous state was ringing or off-hook, so
            // idle after idle sends nothing.
            notifyHangup(context);
            // The call is over, so a later outgoing call does not report this caller.
            mIncomingNumber = null;
        }

        Logg.d("CallStateReceiver :: New call state: " + mNewState);
        // Runs for every broadcast that carries a state, including those that sent nothing.
        // mOldState therefore always holds the latest state seen.
        updateValues();
    }

    private void notifyRinging(Context context) {
        mCallNotified = true;
        // All three notifications use one action restricted to this package. PHONE_ACTION tells
        // call, offhook and cancel apart.
        Intent callNotificationIntent = new Intent(BTAndroidPcService.ACTION_PHONE_NOTIFICATION_TO_PC);
        callNotificationIntent.setPackage(context.getPackageName());
        callNotificationIntent.putExtra(BTAndroidPcService.PHONE_CONTACT, mIncomingNumber);
        callNotificationIntent.putExtra(BTAndroidPcService.PHONE_ACTION, "call");
        context.sendBroadcast(callNotificationIntent);
    }

    private void notifyOffHook(Context context) {
        Intent offhookIntent = new Intent(BTAndroidPcService.ACTION_PHONE_NOTIFICATION_TO_PC);
        offhookIntent.setPackage(context.getPackageName());
        offhookIntent.putExtra(BTAndroidPcService.PHONE_CONTACT, mIncomingNumber);
        offhookIntent.putExtra(BTAndroidPcService.PHONE_ACTION, "offhook");
        context.sendBroadcast(offhookIntent);
    }

    private void notifyHangup(Context context) {
        Intent cancelIntent = new Intent(BTAndroidPcService.ACTION_PHONE_NOTIFICATION_TO_PC);
        cancelIntent.setPackage(context.getPackageName());
        // A hangup can follow a ringing broadcast that had no number. In that case "0" is sent as
        // the contact.
        String incomingNumber = mIncomingNumber != null ? mIncomingNumber : "0";
        cancelIntent.putExtra(BTAndroidPcService.PHONE_CONTACT, incomingNumber);
        cancelIntent.putExtra(BTAndroidPcService.PHONE_ACTION, "cancel");
        context.sendBroadcast(cancelIntent);
    }

    private void updateValues() {
        // For ringing, the epoch-millisecond time of the call is stored. Any other state clears
        // mCallNotified so that the next ringing can notify again.
        mOldState = mNewState;
        if (mOldState.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
            mTimeOfCall = System.currentTimeMillis();
            Logg.d("Time of call: " + mTimeOfCall);
        } else {
            mCallNotified = false;
        }
    }
}

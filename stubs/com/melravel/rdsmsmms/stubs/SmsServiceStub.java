package com.melravel.rdsmsmms.stubs;

import com.android.internal.telephony.ISmsImplBase;

/**
 * A stand-in for the phone's SMS service, the "isms" binder that Robolectric lacks. SmsManager
 * asks it which subscription sends and whether SMS goes over IMS before it divides and sends a
 * text. Tests register it with ShadowServiceManager.addBinderService("isms", ISms.class, ...);
 * as an ISms.Stub it is a real Binder.
 */
public class SmsServiceStub extends ISmsImplBase {
    @Override
    public int getPreferredSmsSubscription() {
        return 1;
    }

    @Override
    public boolean isImsSmsSupportedForSubscriber(int subId) {
        return false;
    }
}

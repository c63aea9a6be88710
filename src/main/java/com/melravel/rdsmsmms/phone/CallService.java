package com.melravel.rdsmsmms.phone;

import android.content.Intent;
import android.os.IBinder;
import android.telecom.InCallService;

/**
 * The system binds this service during calls; CallServiceManager reaches the call through it.
 */
public class CallService extends InCallService {

    @Override
    public IBinder onBind(Intent intent) {
        CallServiceManager.INSTANCE.setCallService(this);
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        CallServiceManager.INSTANCE.setCallService(null);
        return super.onUnbind(intent);
    }
}

/*
 * Checks that the CallServiceManager singleton passes mute and speaker changes on to CallService
 * while the service is bound, reading the outcome from the service's call audio state. It also
 * checks that changes stop reaching the service after onUnbind.
 */
package com.melravel.rdsmsmms.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.telecom.CallAudioState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CallServiceManagerTest {

    @Test
    public void mutesAndRoutesTheCallThroughTheBoundService() {
        // create() and then bind() run onCreate and onBind, which the manager needs before it has
        // a service to pass changes to.
        ServiceController<CallService> controller = Robolectric.buildService(CallService.class).create().bind();
        CallService service = controller.get();

        CallServiceManager.INSTANCE.setMuted(true);
        CallServiceManager.INSTANCE.setSpeakerOn(true);
        assertTrue(service.getCallAudioState().isMuted());
        assertEquals(CallAudioState.ROUTE_SPEAKER, service.getCallAudioState().getRoute());
        CallServiceManager.INSTANCE.setSpeakerOn(false);
        assertEquals(CallAudioState.ROUTE_EARPIECE, service.getCallAudioState().getRoute());

        // once unbound, the manager leaves the call alone
        controller.get().onUnbind(new Intent());
        CallServiceManager.INSTANCE.setMuted(false);
        // The call is still muted from earlier, which shows that setMuted(false) had no effect
        // after unbinding.
        assertTrue(service.getCallAudioState().isMuted());
    }
}

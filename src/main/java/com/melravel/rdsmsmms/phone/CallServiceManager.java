/*
 * Forwards mute and speaker commands to the CallService the system currently has bound, which
 * CallService registers on bind and clears on unbind. When none is bound, each command is logged
 * and dropped.
 */
package com.melravel.rdsmsmms.phone;

import android.telecom.CallAudioState;

import com.melravel.rdsmsmms.log.Logg;

/**
 * Acts on the ongoing call through CallService while the system has it bound.
 */
public enum CallServiceManager {
    INSTANCE;

    private CallService mCallService;

    void setCallService(CallService callService) {
        mCallService = callService;
    }

    public void setMuted(boolean muted) {
        if (mCallService == null) {
            Logg.d("CallServiceManager: no call service bound, cannot mute");
            return;
        }
        mCallService.setMuted(muted);
    }

    public void setSpeakerOn(boolean speakerOn) {
        if (mCallService == null) {
            Logg.d("CallServiceManager: no call service bound, cannot set speaker");
            return;
        }
        // Turning the speaker off always routes audio to the earpiece, whatever route was active
        // before.
        mCallService.setAudioRoute(speakerOn ? CallAudioState.ROUTE_SPEAKER : CallAudioState.ROUTE_EARPIECE);
    }
}

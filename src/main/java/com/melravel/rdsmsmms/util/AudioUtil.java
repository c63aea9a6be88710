/*
 * Static helpers that drive the device's audio through the system AudioManager: microphone mute,
 * speakerphone, ringer mode and volume steps. Each call fetches the AudioManager again from the
 * given Context. The mute and speaker setters read the state back after changing it, and hand the
 * request to CallServiceManager when the AudioManager did not apply it.
 */
package com.melravel.rdsmsmms.util;

import android.content.Context;
import android.media.AudioManager;

import com.melravel.rdsmsmms.log.Logg;
import com.melravel.rdsmsmms.phone.CallServiceManager;

public class AudioUtil {
    public static void setMicrophoneMute(final Context context, final boolean onOff) {
        Logg.d("Mute microphone mute: " + (onOff ? "true" : "false"));
        AudioManager audioManager = getAudioManager(context);
        // Returns early when the microphone is already in the wanted state, so the call service is
        // asked only when a real change failed.
        if (audioManager.isMicrophoneMute() == onOff) {
            return;
        }

        // Reading the state back straight after setting it shows whether the change was applied;
        // e.g. asking for true while isMicrophoneMute() still reports false falls through to the
        // call service.
        audioManager.setMicrophoneMute(onOff);
        // The audio manager did not take the change, let the call service handle it
        if (audioManager.isMicrophoneMute() != onOff) {
            CallServiceManager.INSTANCE.setMuted(onOff);
        }
    }

    public static void setSpeakerPhoneOn(final Context context, final boolean onOff) {
        Logg.d("Set speaker phone on: " + (onOff ? "true" : "false"));
        AudioManager audioManager = getAudioManager(context);
        // Same check, set and read-back order as the mute setter, applied to the speakerphone
        // flag.
        if (audioManager.isSpeakerphoneOn() == onOff) {
            return;
        }

        audioManager.setSpeakerphoneOn(onOff);
        // The audio manager did not take the change, let the call service handle it
        if (audioManager.isSpeakerphoneOn() != onOff) {
            CallServiceManager.INSTANCE.setSpeakerOn(onOff);
        }
    }

    public static void setSoundModeNormal(final Context context) {
        Logg.d("Set sound mode - normal");
        AudioManager audioManager = getAudioManager(context);
        // Ringer mode is a device-wide setting and stays in effect after this call returns.
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    }

    public static void setSoundModeVibrate(final Context context) {
        Logg.d("Set sound mode - vibrate");
        AudioManager audioManager = getAudioManager(context);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    }

    public static void setSoundModeSilent(final Context context) {
        Logg.d("Set sound mode - silent");
        AudioManager audioManager = getAudioManager(context);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    }

    public static void RaiseVolume(final Context context) {
        Logg.d("Sound - raise volume");
        AudioManager audioManager = getAudioManager(context);
        // adjustVolume moves one step on the stream the system picks for the current audio
        // context, and FLAG_PLAY_SOUND plays the feedback tone.
        audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
    }

    public static void LowerVolume(final Context context) {
        Logg.d("Sound - lower volume");
        AudioManager audioManager = getAudioManager(context);
        audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
    }

    private static AudioManager getAudioManager(final Context context) {
        return (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }

}

/*
 * Wraps TelephonyManager and ToneGenerator for the call state, building a direct-call intent,
 * checking for a phone radio and a network operator, and playing a short DTMF tone.
 */
package com.melravel.rdsmsmms.util;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.melravel.rdsmsmms.log.Logg;

@SuppressWarnings("deprecation")
public class TelephonyUtil {

  private static final String TEL_INTENT_URI = "tel:";
  private static final int TONE_DURATION_MS = 700;

  /**
   * True while a call rings or is off-hook; idle gives false.
   */
  public static boolean isCallGoingOn(final Context context){
    final TelephonyManager tm = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
    final int callState = tm.getCallState();
    return callState == TelephonyManager.CALL_STATE_OFFHOOK || callState == TelephonyManager.CALL_STATE_RINGING;
  }

  /**
   * Returns null on devices without a phone radio, so callers must check the result.
   */
  public static Intent getPhoneCallIntent(final Context context, String nbrToCall){
    if(!hasPhoneFunctionality(context)) {
      return null;
    }

    //Only use the second part of the phoneNumber if the contact has several ones.
    if(nbrToCall.contains("\n")) {
      // "111\n222" gives "222"; with more lines, still only the second is used.
      nbrToCall = nbrToCall.split("\n")[1];
    }

    // The trailing pound sign of a service code is encoded
    // so it is kept in the call uri
    if (nbrToCall.startsWith("*") && nbrToCall.endsWith("#")) {
      // Example: "*100#" becomes "*100%23".
      nbrToCall = nbrToCall.substring(0, nbrToCall.length() - 1) + Uri.encode("#");
    }

    // ACTION_CALL places the call directly rather than opening the dialer.
    final Intent callIntent = new Intent(Intent.ACTION_CALL);
    final String toCall = TEL_INTENT_URI + nbrToCall;
    callIntent.setData(Uri.parse(toCall));
    Logg.d("TelephonyUtil: Outgoing call: "+toCall);

    return callIntent;
  }

  public static boolean hasPhoneFunctionality(final Context context){
    return ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * True when the operator name is non-empty, taken as a sign that a network is present.
   */
  public static boolean getPhoneNetStatus(final Context context){
    final TelephonyManager tm = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
    return !StringsUtil.isNullOrEmpty(tm.getNetworkOperatorName());
  }

  /**
   * Each call creates a new generator on the DTMF stream at maximum volume and posts its release
   * to the main looper after the 700 ms tone, so it is freed once the tone has ended.
   */
  public static void playTone(int tone){
    final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
    toneG.stopTone();
    toneG.startTone(tone, TONE_DURATION_MS);
    new Handler(Looper.getMainLooper()).postDelayed(toneG::release, TONE_DURATION_MS);
  }

}

/*
 * Handles respond-via-message intents on IntentService's worker thread. It reads the recipient
 * from an sms or smsto data URI and the text from EXTRA_TEXT, then hands both to SmsSendService as
 * an SmsSendItem to send. Intents with another action, or on devices older than KitKat, are
 * ignored, and a missing number or body is logged and dropped.
 */
package com.melravel.rdsmsmms.sms.util;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.melravel.rdsmsmms.log.Logg;
import com.melravel.rdsmsmms.util.StringsUtil;

public class RespondViaSmsService  extends IntentService {
	public RespondViaSmsService(){
		super("RespondViaSmsService");
	}
	@Override
	protected void onHandleIntent(Intent intent) {
        if (RespondViaSmsService.respondViaMessage(intent.getAction())) {
            Uri data = intent.getData();
            String scheme = intent.getScheme();
            String number = "";
            String body = "";

            if (scheme.equals("sms") || scheme.equals("smsto")) {
                // The scheme-specific part is everything after the colon, so smsto:123 gives 123.
                number = data.getSchemeSpecificPart();

                if (intent.hasExtra(Intent.EXTRA_TEXT)) {
                    body = intent.getStringExtra(Intent.EXTRA_TEXT);
                }   
            }
                
            if (StringsUtil.isNullOrEmpty(number) || StringsUtil.isNullOrEmpty(body)) {
                Logg.d("SmsSendsService: Tried to respond via message"
                		+ " but invalid data appended.");
                return;
            }
            SmsSendItem smsSendItem = new SmsSendItem(number, body, getApplicationContext());
            Intent smsSendService = new Intent(getApplicationContext(), SmsSendService.class);
            smsSendService.putExtra(SmsSendService.SMS_TO_SEND, smsSendItem);
            startService(smsSendService);
        }
	}
	
    /**
     * True only when the action is non-null, the device is KitKat or later, and the action is
     * ACTION_RESPOND_VIA_MESSAGE; the null check comes first so equals is never called on null.
     */
    private static boolean respondViaMessage(String intentAction) {
        boolean respond = intentAction != null && SmsUtil.isKitKatDeviceAtLeast()
                && intentAction.equals(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE);

        return respond;
    }
}

/*
 * Static helpers for the messaging features: counting how many 160-character SMS parts a text
 * needs, copying an image into a messaging folder under the SD card path, checking and requesting
 * the default SMS app role on KitKat and later, and formatting a message timestamp for display.
 * The role checks build on each other: isHandiValidToSendMessages delegates to
 * isHandiDefaultSmsApp on KitKat and later, while older devices need no role and always pass.
 */
package com.melravel.rdsmsmms.sms.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony.Sms;
import android.util.Log;

import com.melravel.rdsmsmms.R;
import com.melravel.rdsmsmms.helpers.HandiDate;
import com.melravel.rdsmsmms.util.SmsMmsUtil;
import com.melravel.rdsmsmms.util.StringsUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class SmsUtil {
    private static final String MESSAGING_PATH = "/messaging";
    public static final int SINGLE_SMS_LENGTH = 160;

    public static boolean isKitKatDeviceAtLeast() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Rounds up so that any partial part counts as a full SMS: 160 characters gives 1, 161 gives
     * 2, and an empty message gives 0.
     */
    public static int getNumberOfSms(String message) {
        return (int) Math.ceil(message.length() / (double) SINGLE_SMS_LENGTH);
    }

    /**
     * Returns true only when the copy succeeds. A failure to create the folder is only logged, and
     * the copy is still attempted. A null or missing source file returns false without copying.
     * The copy keeps the source file's name inside getMessagingPath().
     */
    public static boolean copyImageToMessagingFolder(File imageFile, Context context) {
        File messagingFolder = new File(getMessagingPath());
        if (!messagingFolder.exists() && !messagingFolder.mkdirs()) {
            Log.w("smsmms", "SmsUtil: Failed to copy image to Messaging directory. Messaging folder could not be created.");
        }

        if (imageFile != null && imageFile.exists()) {
            String imagePath = getMessagingPath()
                    + "/" + imageFile.getName();
            try {
                FileUtils.copyFile(imageFile,
                        new File(imagePath));
                return true;
            } catch (IOException e) {
                Log.w("smsmms", "SmsUtil: Failed to copy image to Messaging directory");
            }
        }

        return false;
    }

    public static String getMessagingPath() {
        return SmsMmsUtil.getSdCardPath() + MESSAGING_PATH;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void openChangeDefaultSmsSetting(Context context) {
        if (isKitKatDeviceAtLeast()) {
            String packageName = context.getPackageName();
            // When no default SMS app is set, the null result counts as this app not being the
            // default, so the system prompt to switch is shown. Nothing happens if this app
            // already holds the role, or on devices older than KitKat.
            if (Sms.getDefaultSmsPackage(context) == null || !Sms.getDefaultSmsPackage(context).equals(packageName)) {
                Intent intent = new Intent(Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Sms.Intents.EXTRA_PACKAGE_NAME, packageName);
                context.startActivity(intent);
            }

        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isHandiDefaultSmsApp(Context context) {
        // The null check guards the equals call below. A null default, or any other package,
        // counts as not default.
        if (isKitKatDeviceAtLeast() && Sms.getDefaultSmsPackage(context) != null) {
            String packageName = context.getPackageName();
            return Sms.getDefaultSmsPackage(context).equals(packageName);
        }
        return false;
    }

    public static boolean isHandiValidToSendMessages(Context context) {
        if (isKitKatDeviceAtLeast()) {
            return isHandiDefaultSmsApp(context);
        }
        return true;
    }

    /**
     * The checks run from the most recent date to the oldest, and the first match wins. All
     * formats and the yesterday word come from string resources, so they follow the app's
     * localization.
     */
    public static String getSmsMmsDateString(long msgDateInMillis, Context context) {
        HandiDate handiDate = new HandiDate(msgDateInMillis);
        // if today, "15:17"
        if (handiDate.isToday()) {
            return handiDate.format(context.getString(R.string.time_format_simple_date_format));
        } else if (handiDate.isYesterday()) {
            // if yesterday, "Yesterday"
            return context.getString(R.string.sms_yesterday);
        } else if (handiDate.isThisWeek()) {
            // if this week, "Capitalized long day name"
            return StringsUtil.capitalizeString(handiDate.format(context.getString(R.string.weekday_date_format)));
        }
        // else all other dates, should always be "2012-12-12"
        return handiDate.format(context.getString(R.string.no_time_dateformat));
    }
}

/*
 * Keeps one status bar notification, with ID 999, in line with the unread messages.
 * updateNotifications loads them on a new thread. With none it cancels the notification. Otherwise
 * it builds one on its own channel that opens MainActivity, with sound and vibration only when
 * aNotify is true. Each call posts or cancels under the same ID, replacing what was shown.
 */
package com.melravel.rdsmsmms.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.melravel.rdsmsmms.MainActivity;
import com.melravel.rdsmsmms.R;
import com.melravel.rdsmsmms.sms.data.IMessage;
import com.melravel.rdsmsmms.sms.data.Message;
import com.melravel.rdsmsmms.sms.data.MessageLoader;

import java.util.List;

public class SmsStatusBarNotifications {

    private static final int SMS_NOTIFICATION_ID = 999;
    private static final String CHANNEL_ID = "SMSMMS.rd.sms";
    
    /**
     * Returns at once and does the loading on a new thread. If two calls are made close together
     * they may finish in either order, and the one that finishes last decides what is shown.
     */
    public static void updateNotifications(final Context aCtx, final boolean aNotify){
        new Thread(new Runnable() {
            public void run() {
                loadMessagesAndUpdate(aCtx, aNotify);
            }}).start();
    } 
    private static void loadMessagesAndUpdate(Context aCtx, boolean aNotify){
        List<IMessage> messages = MessageLoader.getMessagesFromThisBox(aCtx, Message.UNREAD, false);
        NotificationManager notificationManager = (NotificationManager) aCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no unread messages the notification is removed. Cancelling an ID with nothing
        // posted does nothing.
        if(messages.size() == 0){
            notificationManager.cancel(SMS_NOTIFICATION_ID);
        } else {
            PendingIntent pendingIntent = getPendingIntentForNotif(aCtx, messages);
            String contentTitle = 
                    aCtx.getResources().getString(messages.size() > 1 ? 
                            R.string.sms : 
                                R.string.sms);
            String contentText = messages.size() > 1 ? 
                    aCtx.getResources().getString(R.string.sms_notify): 
                        aCtx.getResources().getString(R.string.sms_notify);

            Notification notification = getNotification(aCtx, aNotify, contentTitle, contentText);
            // The tap action is set on the built notification directly rather than through the
            // builder.
            notification.contentIntent = pendingIntent;
            // From API 26 a notification needs its channel; creating an existing one changes nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        aCtx.getString(R.string.sms), NotificationManager.IMPORTANCE_DEFAULT));
            }
            // Posting under the same ID updates the existing notification rather than adding a
            // second one.
            notificationManager.notify(SMS_NOTIFICATION_ID, notification);
        }        
    }
    
    private static  PendingIntent getPendingIntentForNotif(Context aCtx, 
            List<IMessage> aSmsList) {
        // More than one unread message picks the multiple-message intent. Exactly one picks the
        // single-message intent for that message. Both open MainActivity.
        Intent intent = aSmsList.size() > 1 ? 
                getMultipleMessageIntent(aCtx): 
                getSingleMessageIntent(aCtx,aSmsList.get(0));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent with request code 0
        // before this one is made, so an old one stops working.
        return PendingIntent.getActivity(aCtx, 0, intent, 
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * The app icon, title and text are shown. Lights are always set. Sound and vibration are added
     * only when aNotify is true; otherwise it is posted silently, whatever the channel's sound.
     */
    private static Notification getNotification(Context aCtx, boolean aNotify, String aTitle, String aText) {
        Notification notification = new NotificationCompat.Builder(aCtx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_sleep).setContentTitle(aTitle).setContentText(aText)
                .setSilent(!aNotify).build();
        
        // defaults is a bit set. OR-ing adds each flag without clearing the ones already set, so
        // with aNotify true it holds LIGHTS, SOUND and VIBRATE.
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        if(aNotify){
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        return notification;
    }

    private static Intent getMultipleMessageIntent(Context aCtx) {
        return new Intent(aCtx, MainActivity.class);
    }
    private static Intent getSingleMessageIntent(Context aCtx, IMessage smsMessage) {
        return new Intent(aCtx, MainActivity.class);
    }
    
}

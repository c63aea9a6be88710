/*
 * Builds a notification from a given title, body and small icon, and tapping it opens
 * MainActivity. From Android O it first registers a low-importance channel and builds on that
 * channel. On older versions it uses minimum priority instead. The PendingIntent is kept in an
 * instance field, so repeat calls on one instance reuse it. The notification is returned, not
 * posted here.
 */
package com.melravel.rdsmsmms.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.melravel.rdsmsmms.MainActivity;

public class ServiceNotification {
    private PendingIntent notificationPendingIntent;

    public Notification setNotification(Context context, String title, String body, int smallIcon) {

        // Created on first use. CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward
        // instead of stacking a new one. The request code is 0.
        if(notificationPendingIntent == null) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel notificationChannel = null;
        NotificationCompat.Builder builder = null;
        Notification notification = null;

        String channelName = "ServiceNotification";
        String channelID = "SMSMMS.rd.channel";
        String channelDescription = "I would like to receive travel alerts and notifications for:";

        // From Android O a notification must name a registered channel. Registering the same
        // channel ID again on later calls is allowed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            notificationChannel = new NotificationChannel(channelID, channelName , importance);
            notificationChannel.setDescription(channelDescription);

            builder = new NotificationCompat.Builder(context, channelID);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notification = builder
                    .setSmallIcon(smallIcon)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setContentIntent(notificationPendingIntent)
                    .build();

        } else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Before Android O channel IDs are ignored, so "channel" has no effect here.
            // PRIORITY_MIN places the notification low in the shade, in line with the low
            // importance used from O on.
            notification = new NotificationCompat.Builder(context, "channel")
                    .setSmallIcon(smallIcon)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setContentIntent(notificationPendingIntent)
                    .build();

        } else
        {
             // Below Lollipop the same settings are used as in the branch above.
             notification = new NotificationCompat.Builder(context, "channel")
                    .setSmallIcon(smallIcon)
                     .setContentTitle(title)
                     .setContentText(body)
                     .setPriority(Notification.PRIORITY_MIN)
                     .setContentIntent(notificationPendingIntent)
                     .build();
        }

        return notification;
    }
}

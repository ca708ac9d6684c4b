/*
 * Receives push messages and turns them into one system notification that opens the main screen on
 * the chat view. Each push carrying a message value is appended as a new ">> " line to the static
 * message text, so repeated pushes build a growing list. A push without that value replaces the
 * whole text with a generic line. sendNotification posts the text under notification id 0, so each
 * post replaces the previous one rather than adding another.
 */
package com.evnoto.paykwik;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

public class GCMPushReceiverService extends GcmListenerService {

    /**
     * Shared across calls; nothing in this class clears it, so the list keeps growing for as long
     * as the class stays loaded.
     */
    public static String message = "";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Messages accumulate into one notification text
        if (data.containsKey("message")) {
            // The first message gets no leading line break. For example, pushes A then B give ">>
            // A" and then ">> A\n>> B".
            if (message.equals("")) {
                message = ">> " + data.getString("message");
            } else {
                message = message + "\n>> " + data.getString("message");
            }
        } else {
            message = "New Chat Message From " + getString(R.string.app_name);
        }
        sendNotification(message);
    }

    private void sendNotification(String message) {

        Intent intent = new Intent(this, MainActivity.class);
        // MainActivity checks only that this key exists, not its value, and then opens chat at
        // position 7.
        intent.putExtra("isFromNotification", true);
        // Clears any activities above an existing MainActivity rather than stacking another on
        // top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // ONE_SHOT lets this pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this).setAutoCancel(false)
                .setContentTitle(getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent)
                .setSound(defaultSoundUri, -1)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_notification))
                .setSmallIcon(R.drawable.ic_launcher_notification)
                .setContentText(message);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notificationBuilder.build());
    }
}

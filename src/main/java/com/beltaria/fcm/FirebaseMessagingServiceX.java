/*
 * Receives Firebase Cloud Messaging callbacks: each new registration token is stored in the
 * default shared preferences with a flag asking for it to be synced, and each message carrying a
 * notification payload becomes a system notification that opens HomeActivity. Notifications are
 * grouped by the "mac" value in the data payload with colons removed. The first message for a key
 * records a notification id in a static map, and later messages for that key reuse the id, so the
 * previous notification is replaced. The map and the cached NotificationManager are static, so
 * they outlive one service instance but only last as long as the process.
 */
package com.beltaria.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.beltaria.airmentorx.HomeActivity;
import com.beltaria.airmentorx.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirebaseMessagingServiceX extends FirebaseMessagingService {
    private static final String TAG = "FirebaseMessagingServiceX";
    private static final Logger LOG = LoggerFactory.getLogger(TAG);
    private static NotificationManager notificationManager = null;
    /**
     * Maps a colon-free mac, or "" when the data has no mac, to its notification id. All messages
     * without a mac share the "" key and so share one notification. Entries are never removed
     * here.
     */
    private static Map<String, Integer> mapNotification = new HashMap<String, Integer>();

    /**
     * Called with each new registration token. It is kept where BeltariaService.syncSettings reads
     * it, and the next sync uploads it.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken: " + token);
        // apply() writes asynchronously, so the values may not be on disk yet when this method
        // returns.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("FirebaseToken", token)
                .putBoolean("SyncPushNotification", true)
                .apply();
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived: " + remoteMessage.toString());
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            LOG.info("Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        RemoteMessage.Notification remoteNotification = remoteMessage.getNotification();
        if (remoteNotification != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            Log.d(TAG, "Message Notification Title: " + remoteMessage.getNotification().getTitle());

            sendNotification(remoteNotification.getTitle(), remoteNotification.getBody(), remoteMessage.getData());
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     * Notifications for the same device (by mac) reuse one notification id.
     *
     * @param title FCM message title received.
     * @param body FCM message body received.
     * @param data FCM message data payload.
     */
    private void sendNotification(String title, String body, Map<String, String> data) {
        Intent intent = new Intent(this, HomeActivity.class);
        // With SINGLE_TOP, a HomeActivity already on top receives the intent through onNewIntent
        // instead of a new instance being started.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String tag = "";
        if (data.containsKey("mac")) {
            intent.putExtra("mac", data.get("mac"));

            Bundle bundle = new Bundle();
            bundle.getString("mac", data.get("mac"));
            intent.putExtras(bundle);
            String macAddress = data.get("mac");
            Log.d(TAG, "sendNotification mac: " + macAddress);
            LOG.info("sendNotification mac: " + macAddress);
            // For example, "AA:BB:CC:DD:EE:FF" gives the tag "AABBCCDDEEFF".
            tag = macAddress.replaceAll(":", "");
            Log.d(TAG, "sendNotification tag: " + tag);
            LOG.info("sendNotification tag: " + tag);
        }

        // The cast keeps only the low 32 bits of the clock, so the id may be negative. It only
        // needs to differ between keys that are first seen at different times.
        int notificationId = (int) System.currentTimeMillis();
        // The first message for a tag stores the new id. A second message for the same mac then
        // reuses that id and replaces the first notification.
        if (mapNotification.containsKey(tag)) {
            notificationId = mapNotification.get(tag);

        } else {
            mapNotification.put(tag, notificationId);
        }
        Log.d(TAG, "sendNotification mapNotification id: " + String.valueOf(notificationId));
        LOG.info("sendNotification mapNotification id: " + String.valueOf(notificationId));

        // Using the notification id as request code gives each key its own PendingIntent.
        // FLAG_UPDATE_CURRENT swaps in the newest extras when a matching one already exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentText(body).setAutoCancel(true).setSound(defaultSoundUri).setContentIntent(pendingIntent);


        // Looked up on the first notification and then cached in the static field.
        if (null == notificationManager) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        Log.d(TAG, "sendNotification cancel id: " + String.valueOf(notificationId));
        LOG.info("sendNotification cancel id: " + String.valueOf(notificationId));
        // Cancelling first removes the old notification for this key before the new one is posted
        // under the same id, so each key shows at most one notification.
        notificationManager.cancel(notificationId);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}

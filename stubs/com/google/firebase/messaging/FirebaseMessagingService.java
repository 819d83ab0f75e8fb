// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a started (not bound) Android
// Service with the hooks a subclass overrides; a message is handed to onMessageReceived and a new
// registration token to onNewToken by whoever delivers them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	public void onNewToken(String token) {
	}
}

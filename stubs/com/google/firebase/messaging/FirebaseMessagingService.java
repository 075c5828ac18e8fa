/*
 * Stand-in for Firebase Cloud Messaging's service base class (com.google.firebase:firebase-messaging
 * is served only with the real Play services behind it). Messages sent to a token wait in PushQueue;
 * the run hands them to the service, as Play services would.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Watches the current user's notifications list in Firebase Realtime Database, at
 * Users/<userid>/notifications, and posts a system notification for each child added there. Each
 * onStartCommand detaches the earlier listener through stopListening, takes a new userid from the
 * intent when one is given, then attaches a fresh ChildEventListener if a userid is known.
 * onDestroy detaches it again.
 */
package com.alderex.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class AlderexDetectionService extends Service {
    public int counter=0;
    /**
     * Static, so every instance in the process shares it. stopListening rebuilds the listener path
     * from it, so it must still name the user the listener was attached for.
     */
    static String userid;
    ChildEventListener childEventListener;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    public AlderexDetectionService() { }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FirebaseApp.initializeApp(getApplicationContext());
        // A new start replaces the listener an earlier start attached.
        stopListening();

        // A sticky restart delivers a null intent; keep the last known user then
        if (intent != null && intent.hasExtra("userid")) {
            // Assigned only after stopListening has run, so the old listener is removed from the
            // previous user's path and not the new one.
            this.userid = intent.getStringExtra("userid");
        }
        Log.e("AlderexDetectionService", "Start a service with " + userid);

        childEventListener = new ChildEventListener() {
            // Firebase also calls this once for each child already in the list when the listener
            // is attached, so each start posts one notification per existing entry as well as for
            // new ones.
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                Log.e("AlderexDetectionService", "One notification added to list.");

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(getApplicationContext(), "com.alderex.android.notifications");
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
                mBuilder.setSmallIcon(R.drawable.icon_alderex_white);
                mBuilder.setContentTitle("Test title");
                mBuilder.setContentText("Test notification message here!");

                Intent intentAction = new Intent(getApplicationContext(), ActivitySplash.class);
                intentAction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                mBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intentAction, 0));
                mBuilder.setAutoCancel(true);
                mBuilder.setDefaults(Notification.DEFAULT_SOUND);

                android.app.Notification notification = mBuilder.build();
                NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // From Android O a notification needs a channel whose id matches the one given to
                // the builder; creating a channel that already exists makes no second one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel("com.alderex.android.notifications", "Channel alderex alarm notifications", NotificationManager.IMPORTANCE_DEFAULT);
                    notifyMgr.createNotificationChannel(channel);
                }
                // The id is the current time in milliseconds truncated to an int, so notifications
                // usually stack instead of replacing each other; two posted in the same
                // millisecond share an id, and the later one replaces the earlier.
                notifyMgr.notify((int) System.currentTimeMillis(), notification);
            }

            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {}
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                Log.e("AlderexDetectionService", "Delete 1 notification!");
            }
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {}
            public void onCancelled(@NonNull DatabaseError databaseError) {}
        };

        // Listen for new notifications of the current user
        if (this.userid != null) {
            DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("Users");
            mDatabase.child(this.userid).child("notifications").addChildEventListener(childEventListener);
        }

        // Asks the system to recreate the service after killing it; that restart uses whatever the
        // static userid then holds and attaches nothing if it is null.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopListening();
    }

    private void stopListening() {
        // Needs both values, because the path is rebuilt from userid instead of being stored with
        // the listener.
        if (childEventListener != null && userid != null)
            FirebaseDatabase.getInstance().getReference("Users").child(userid).child("notifications").removeEventListener(childEventListener);
    }
}

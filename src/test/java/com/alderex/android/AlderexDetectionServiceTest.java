/*
 * Checks that AlderexDetectionService, started with a user id, posts a notification for each child
 * under that user's notifications node, including one written before it started, and that a second
 * start does not add a second listener. Both tests write under Users/uid-1/notifications and build
 * the service through Robolectric. With the main looper paused, database callbacks run only when
 * the test idles it, so each write is followed by an idle before anything is asserted.
 */
package com.alderex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** One notification for every entry under the user's notifications, existing ones included. */
public class AlderexDetectionServiceTest extends AlderexTestBase {

    @Test
    public void postsANotificationForEveryEntry() throws Exception {
        DatabaseReference notifications = FirebaseDatabase.getInstance().getReference("Users").child("uid-1").child("notifications");
        // Written before the service starts, so this entry already exists when listening begins
        // and must still be posted.
        notifications.child("first").setValue("motion");
        // The userid extra picks whose notifications node the service watches; it matches the
        // uid-1 path above.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), AlderexDetectionService.class).putExtra("userid", "uid-1");
        Robolectric.buildService(AlderexDetectionService.class, start).create().startCommand(0, 1);
        // Without this idle the already existing entry would not have been handled yet.
        ShadowLooper.idleMainLooper();
        Thread.sleep(5);
        // Written after listening began, so this is the live path; the idle on the next line
        // delivers it.
        notifications.child("second").setValue("sound");
        ShadowLooper.idleMainLooper();

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Two notifications, one each for the first and second entries.
        assertEquals(2, shadowOf(manager).size());
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("com.alderex.android.notifications", posted.getChannelId());
        // Tapping the notification must open ActivitySplash, as the pending intent's saved
        // component shows.
        assertEquals(ActivitySplash.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** A second start leaves one listener, so a new entry is posted once. */
    @Test
    public void aRestartListensOnce() throws Exception {
        DatabaseReference notifications = FirebaseDatabase.getInstance().getReference("Users").child("uid-1").child("notifications");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), AlderexDetectionService.class).putExtra("userid", "uid-1");
        ServiceController<AlderexDetectionService> service = Robolectric.buildService(AlderexDetectionService.class, start).create().startCommand(0, 1);
        // A second start command, id 2, carrying no intent.
        service.withIntent(null).startCommand(0, 2);
        notifications.child("first").setValue("motion");
        ShadowLooper.idleMainLooper();
        // Exactly one log line starting "One notification" under the service's tag means only one
        // listener handled the entry.
        assertEquals(1, ShadowLog.getLogsForTag("AlderexDetectionService").stream().filter(l -> l.msg.startsWith("One notification")).count());
    }
}

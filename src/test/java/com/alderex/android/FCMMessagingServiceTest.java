/*
 * Hands push messages to FCMMessagingService through PushQueue, as Play services would, and checks
 * what the app does with each. The cases are dialogs on the live viewer, system notifications, a
 * stored command and a relaunch on a camera phone with no screen, and a new push token. push()
 * queues a message under this phone's token, delivers it to the service and runs the main looper
 * so the UI work it posts happens. awaitPush() polls the queue of another token for the pushes the
 * app sends back.
 */
package com.alderex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.PushQueue;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The push commands and notifications, handed to the service as Play services would. */
public class FCMMessagingServiceTest extends AlderexTestBase {

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own created
     * service.
     */
    private final FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();

    /**
     * Arguments are read as key, value, key, value; the notification part is null, so the result
     * is a data-only message.
     */
    private static RemoteMessage data(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        return new RemoteMessage(data, null);
    }

    private void push(RemoteMessage message) {
        PushQueue.send("this-phone-token", message);
        PushQueue.deliver("this-phone-token", service);
        // Idling the main looper runs the dialogs and other work the service posts, so the asserts
        // after push() can see them.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Tries 200 times with a 20 ms sleep, about four seconds plus looper time, idling the main
     * looper each round so posted sends can run. It returns the first message taken and fails with
     * an AssertionError if none arrives.
     */
    private static RemoteMessage awaitPush(String token) throws Exception {
        for (int i = 0; i < 200; i++) {
            List<RemoteMessage> waiting = PushQueue.take(token);
            if (!waiting.isEmpty()) return waiting.get(0);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        throw new AssertionError("no push to " + token);
    }

    @Test
    public void aBusyCameraIsExplainedOnTheLiveViewAndTheOwnerMayTakeItOver() throws Exception {
        startAndSignIn("viewer", "owner@gmail.com");
        Global.token = "viewer-token";
        // The live screen reads the camera to address from Global.currentDeviceData; its token
        // "hall-token" is where the viewer's pushes go.
        Global.currentDeviceData = new JSONObject().put("id", "hall").put("name", "Hall").put("token", "hall-token");
        Robolectric.buildActivity(CameraViewPeerService.class).setup();
        // Taking the push that opening the live screen sends means the later awaitPush on
        // hall-token returns the take-over request and not this first message.
        awaitPush("hall-token");

        // A "fullroom" message names who is watching in the dialog. Its positive button sends
        // "forceroom" to the camera, carrying the viewer's own token.
        push(data("cmd", "fullroom", "token", "hall-token", "user", "Ann"));
        AlertDialog full = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ann is watching this camera now.", shadowOf(full).getMessage().toString());
        full.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        RemoteMessage takeOver = awaitPush("hall-token");
        assertEquals("forceroom", takeOver.getData().get("cmd"));
        assertEquals("viewer-token", takeOver.getData().get("token"));

        // Each room message replaces the dialog shown. After "errorroom", the viewer's
        // showingDialogIndex is also expected to hold 12.
        push(data("cmd", "rejectroom"));
        assertEquals("The owner took over this camera.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        push(data("cmd", "errorroom", "token", "hall-token"));
        assertEquals("The camera could not start the stream.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(12, ((CameraViewPeerService) Global.viewer).showingDialogIndex);
    }

    @Test
    public void notificationsOpenTheAppIncludingACameraSharedWithYou() {
        Global.type = 1;
        push(data("cmd", "notification", "title", "Motion at Hall", "message", "Motion was seen"));
        // A notification-only message with no data. Its title is a key and its body is
        // "name|~|camera", which the service turns into readable text.
        PushQueue.send("this-phone-token", new RemoteMessage(new HashMap<String, String>(),
                new RemoteMessage.Notification("***SharedACamera***", "Ann|~|Garden")));
        PushQueue.deliver("this-phone-token", service);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Map<String, Notification> shown = new HashMap<>();
        // Notifications are keyed by title, so two with the same title would leave only the last
        // in the map.
        for (Notification n : shadowOf(manager).getAllNotifications()) shown.put(shadowOf(n).getContentTitle().toString(), n);
        assertEquals("Motion was seen", shadowOf(shown.get("Motion at Hall")).getContentText().toString());
        Notification shared = shown.get("A camera was shared with you");
        assertEquals("Ann shared the camera Garden with you.", shadowOf(shared).getContentText().toString());
        // Tapping the shared-camera notification starts ActivitySplash.
        Intent open = shadowOf(shared.contentIntent).getSavedIntent();
        assertEquals(ActivitySplash.class.getName(), open.getComponent().getClassName());
    }

    /** The camera phone's process ended; a push starts it again, with no screen. */
    @Test
    public void aCameraWithoutItsScreenKeepsTheCommandWakesTheAppAndAnswersStatus() throws Exception {
        startAndSignIn("camera", "owner@gmail.com");
        newProcess();
        // Three effects are checked after the push. The whole data map is stored as JSON in the
        // "lastcmd" preferences under "cmd", ActivitySplash is started, and a "status" push goes
        // back to the asking token carrying this phone's instance token.
        push(data("cmd", "checkstatus", "token", "viewer-token"));
        String kept = RuntimeEnvironment.getApplication().getSharedPreferences("lastcmd", Context.MODE_PRIVATE).getString("cmd", null);
        assertEquals("checkstatus", new JSONObject(kept).getString("cmd"));
        Intent wake = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivitySplash.class.getName(), wake.getComponent().getClassName());
        RemoteMessage status = awaitPush("viewer-token");
        assertEquals("status", status.getData().get("cmd"));
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), status.getData().get("token"));
    }

    @Test
    public void aNewTokenIsSavedForTheViewer() throws Exception {
        startAndSignIn("viewer", "owner@gmail.com");
        // Called directly, as Play services would on a token change. The token must land in the
        // "token" preference and in Users/<uid>/token of the signed-in user.
        service.onNewToken("fresh-token");
        assertEquals("fresh-token", Global.sharedPref.getString("token", null));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("fresh-token", FirebaseDatabase.getInstance().getReference("Users").child(uid).child("token").get().getResult().getValue());
        assertTrue(Global.userid != null);
    }
}

/*
 * Runs ActivitySplash under Robolectric through the helpers of AlderexTestBase. The first test
 * signs in as a camera, checks the stored type, the signed-in email and the device entry in the
 * database, then starts the activity again. The second test signs in as a viewer and checks that
 * no device entry is written. The third test feeds an exception to AlderexExceptionHandler and
 * checks the exit status, that the activity finishes, and the alarm that relaunches
 * ActivitySplash.
 */
package com.alderex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The start and the choice of a mode, and the relaunch after a crash. */
public class ActivitySplashTest extends AlderexTestBase {

    /**
     * Reads the signed-in user's node under "Users" in one blocking call. With no signed-in user,
     * getCurrentUser() returns null and this throws.
     */
    private static DataSnapshot user() {
        return FirebaseDatabase.getInstance().getReference("Users").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).get().getResult();
    }

    @Test
    public void cameraChoiceRegistersThisPhoneAndLaterStartsSkipTheWelcome() {
        Intent next = startAndSignIn("camera", "owner@gmail.com");
        assertEquals(Camera.class.getName(), next.getComponent().getClassName());
        // The choice is stored as "type" in the "appdata" preferences, and a camera choice gives
        // 2.
        assertEquals(2, RuntimeEnvironment.getApplication().getSharedPreferences("appdata", Context.MODE_PRIVATE).getInt("type", 0));
        assertEquals("owner@gmail.com", Global.email);
        DataSnapshot device = user().child("devices").child(Global.imei);
        assertEquals("1", device.child("pref_motion_detection").getValue());
        // The camera registration also writes "{}" to pref_need_update on the user node.
        assertEquals("{}", user().child("pref_need_update").getValue());

        // This second launch has to take its choice from the state stored by the first run. It is
        // expected to show no btn_right and go straight to Camera.
        ActivitySplash again = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        assertNull(again.findViewById(R.id.btn_right));
        assertEquals(Camera.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    /** The account has no profile photo; a later start, in a new process, opens the list too. */
    @Test
    public void viewerChoiceOpensTheCameraListWithoutRegisteringACamera() throws Exception {
        // The third argument is null here, while the camera test passes only two.
        Intent next = startAndSignIn("viewer", "viewer@gmail.com", null);
        assertEquals(CameraList.class.getName(), next.getComponent().getClassName());
        assertEquals(1, Global.type);
        assertTrue(!user().child("devices").exists());

        newProcess();
        ActivitySplash again = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // The relaunch in the fresh process must still lead to CameraList.
        assertEquals(CameraList.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void crashSchedulesTheSplashAndEndsTheProcess() {
        ActivitySplash activity = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        try {
            // The handler is given the running activity, which is what the finishing check below
            // relies on.
            new AlderexExceptionHandler(activity).uncaughtException(Thread.currentThread(), new RuntimeException("Need to restart app!"));
        } catch (SecurityException refusedExit) {
            // The host refuses the exit that the handler asks for.
        }
        // The handler asks for exit status 2, read back through the base class.
        assertEquals(2, exitStatus());
        assertTrue(activity.isFinishing());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm's PendingIntent carries the intent that relaunches the app.
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ActivitySplash.class.getName(), relaunch.getComponent().getClassName());
        // The delay is measured after the handler has run. For example, a trigger 10000 ms ahead
        // that is checked 3 ms later gives 9997, which is inside the accepted window.
        long delay = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue("relaunch in " + delay + " ms", delay > 5000 && delay <= 10000);
    }
}

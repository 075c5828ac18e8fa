/*
 * Runs camera mode end to end on the CameraTestBase harness: registration and settings, motion and
 * sound detection with pushes to the viewer, clip recording, stream room commands, lock detection,
 * the sensitivity dialog, logout, periodic leftover uploads and the premium gates. Most tests call
 * startCamera, then act through the device node under the user, the simulated TestDevice (picture
 * and sound level) or the screen. await and awaitPush wait for each asynchronous effect; camera is
 * the running camera screen.
 */
package com.alderex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.view.View;
import android.widget.EditText;

import android.os.Environment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.PushQueue;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.EglBase;

/** Camera mode, each job from the camera screen's start. */
public class CameraTest extends CameraTestBase {

    @Test
    public void registersAndLoadsItsSettings() throws Exception {
        startCamera();
        DataSnapshot device = read(user().child("devices").child(Global.imei));
        // Registration stores this phone's push token on its device node and clears
        // pref_need_update.
        assertEquals(Global.token, device.child("token").getValue());
        assertEquals(Boolean.FALSE, device.child("pref_need_update").getValue());
        assertTrue(Global.sharedPref.getString("data", "").contains("\"pref_motion_detection\":\"1\""));
        // With no folder chosen, uploads target the Drive root.
        assertEquals("root", camera.driveFolderID);
    }

    @Test
    public void motionIsPhotographedUploadedAndReported() throws Exception {
        startCamera();
        // Photos are saved here before they are uploaded.
        final File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Alderex");
        // Waits for a first frame so there is a picture for the next one to be compared with.
        await(() -> camera.lastBitmapBytes != null, 12);
        // Changes the picture the test device shows, which the camera must see as motion.
        TestDevice.show(0xFFFFFFFF);
        await(() -> folder.list().length > 0, 12);
        // The viewer's notification is titled with the device model, which reads Robolectric here.
        assertEquals("Motion at Robolectric", awaitPush(VIEWER_TOKEN, "notification", 5).getData().get("title"));
        // Running the started upload service sends the photo and removes it, emptying the folder.
        assertTrue(runNextStartedService(AlderexService.class));
        await(() -> folder.list().length == 0, 10);
    }

    /** The viewer phone changes a camera setting: the value, then the notice the camera follows. */
    private static void viewerSets(String key, Object value) {
        user().child("devices").child(Global.imei).child(key).setValue(value);
        // The value is written before the flag, so when the camera reloads on the flag the value
        // is already there.
        user().child("devices").child(Global.imei).child("pref_need_update").setValue(true);
    }

    /**
     * Recording, behind the premium lock: the account is made paid here, by the test alone. A detection
     * records a clip while the microphone hears sound; turning secure mode off ends it and hands it
     * to the upload. The host's video encoder has no surface to draw on, so the clip's bytes are
     * its audio track: the microphone's samples, passed on by the test device's AAC encoder.
     */
    @Test
    public void aDetectionRecordsAClipWithTheMicrophonesSound() throws Exception {
        // Signs in without launching the camera, so account and device settings can be written
        // first.
        Intent next = startAndSignIn("camera", OWNER);
        // Makes the account paid; without it auto record is forced off, as the last test shows.
        user().child("checker").setValue("paid-by-the-test");
        user().child("devices").child(Global.imei).child("pref_auto_record").setValue("true");
        launchCamera(next);
        // Every microphone sample now has magnitude 1234, which the clip check below relies on.
        TestDevice.soundLevel = 1234;
        await(() -> camera.lastBitmapBytes != null, 12);
        TestDevice.show(0xFFFFFFFF);
        assertEquals("Motion at Robolectric", awaitPush(VIEWER_TOKEN, "notification", 10).getData().get("title"));
        await(() -> camera.streamRecorder != null && camera.streamRecorder.recording, 20);
        // Records for half a second before secure mode is turned off.
        Thread.sleep(500);
        // Turning secure mode off ends the recording and hands the clip to upload.
        user().child("devices").child(Global.imei).child("pref_secure_home").setValue("0");
        final Intent[] upload = new Intent[1];
        // Drains started services, keeping the one whose file is the .mp4 clip, since photo
        // uploads start services too.
        await(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
                if (i.getStringExtra("filepath").endsWith(".mp4")) upload[0] = i;
            return upload[0] != null;
        }, 10);
        // The clip's bytes are read as 16-bit little-endian samples, since they hold only the
        // audio track.
        ByteBuffer clip = ByteBuffer.wrap(Files.readAllBytes(new File(upload[0].getStringExtra("filepath")).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertTrue("the clip holds " + clip.remaining() + " bytes", clip.remaining() > 8820);
        while (clip.remaining() > 1) assertEquals(1234, Math.abs(clip.getShort()));
    }

    /** A clip stopped before its video encoder gave its format is still finished and handed on. */
    @Test
    public void aClipStoppedBeforeItsFirstFrameIsStillFinished() throws Exception {
        // A one-element array lets the callback lambda hand the finished path back.
        final String[] finished = new String[1];
        StreamRecorder recorder = new StreamRecorder(EglBase.create().getEglBaseContext());
        StreamRecorder.eventCallbacks = path -> finished[0] = path;
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4").getPath();
        recorder.startRecord(path, 640, 480);
        // Stopped at once after starting, before any frame or format; the callback must still fire
        // with the path.
        recorder.stopRecord(RuntimeEnvironment.getApplication(), null);
        // The callback is static, so it is cleared here to keep it out of other tests.
        StreamRecorder.eventCallbacks = null;
        recorder.release();
        assertEquals(path, finished[0]);
    }

    @Test
    public void soundAboveTheThresholdAlertsTheOwnerAndSoundsTheSiren() throws Exception {
        startCamera();
        // Siren on auto (2) and sound detection on, each followed by the reload flag.
        viewerSets("pref_auto_siren_alarm", "2");
        viewerSets("pref_sound_detection", "1");
        await(() -> camera.soundMeter.isRunning(), 5);
        // A level of 9000 crosses the threshold: the viewer gets a sound push and alarm_1 plays.
        TestDevice.soundLevel = 9000;
        assertEquals("Sound at Robolectric", awaitPush(VIEWER_TOKEN, "notification", 5).getData().get("title"));
        assertTrue(shadowOf(camera.soundPool).wasResourcePlayed(R.raw.alarm_1));
        TestDevice.soundLevel = 0;
        // Backdating the alarm start by 61 seconds makes the camera end the alarm and reset
        // startAlarmTime to 0.
        camera.startAlarmTime = System.currentTimeMillis() - 61000;
        await(() -> camera.startAlarmTime == 0, 3);
    }

    @Test
    public void aViewerAskingForTheStreamIsToldTheRoomToJoin() throws Exception {
        startCamera();
        Map<String, Object> ask = new HashMap<>();
        ask.put("cmd", "openroom");
        ask.put("token", VIEWER_TOKEN);
        ask.put("user", "owner");
        // Written to the device's streaming command node, as a viewer asking for the stream would
        // do.
        user().child("devices").child(Global.imei).child("pref_streaming_command").setValue(ask);
        RemoteMessage join = awaitPush(VIEWER_TOKEN, "joinroom", 10);
        assertEquals(Global.token, join.getData().get("token"));
        DataSnapshot command = read(user().child("devices").child(Global.imei).child("pref_streaming_command"));
        assertEquals("joinroom", command.child("cmd").getValue());
        // The same room id sent to the viewer is written back on the command node with cmd
        // joinroom.
        assertEquals(join.getData().get("roomid"), command.child("roomid").getValue());
    }

    @Test
    public void aCameraThatCannotOpenItsLensReportsTheFailedRoom() throws Exception {
        startCamera();
        CameraManager cameras = (CameraManager) camera.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).removeCamera("0");
        // With both camera ids removed, no lens can be opened.
        shadowOf(cameras).removeCamera("1");
        Map<String, Object> ask = new HashMap<>();
        ask.put("cmd", "openroom");
        ask.put("token", VIEWER_TOKEN);
        user().child("devices").child(Global.imei).child("pref_streaming_command").setValue(ask);
        // Both failures are reported, each on its own HTTP thread: their order is not fixed.
        final List<String> errors = new ArrayList<>();
        await(() -> {
            for (RemoteMessage m : PushQueue.take(VIEWER_TOKEN))
                if ("errorroom".equals(m.getData().get("cmd"))) errors.add(m.getData().get("message"));
            // Exactly two errorroom pushes are collected; the next line needs only one to carry
            // the open failure.
            return errors.size() == 2;
        }, 10);
        assertTrue(errors.toString(), errors.contains("Cannot open camera!"));
    }

    @Test
    public void databaseCommandsAnswerStatusAndWakeTheCamera() throws Exception {
        startCamera();
        Map<String, Object> check = new HashMap<>();
        check.put("cmd", "checkstatus");
        check.put("token", "someone");
        user().child("devices").child(Global.imei).child("pref_streaming_command").setValue(check);
        // A checkstatus command is answered with a status push to the asking token carrying the
        // camera's own token; the command node is then cleared.
        assertEquals(Global.token, awaitPush("someone", "status", 5).getData().get("token"));
        await(() -> !read(user().child("devices").child(Global.imei).child("pref_streaming_command")).exists(), 3);
        // Records how often the wake lock was taken, so wakeup must take it exactly once more.
        int held = shadowOf(camera.wakeLock).getTimesHeld();
        check.put("cmd", "wakeup");
        user().child("devices").child(Global.imei).child("pref_streaming_command").setValue(check);
        await(() -> shadowOf(camera.wakeLock).getTimesHeld() == held + 1, 3);
        // With no stream open there is no camera to switch, and the command is only cleared.
        check.put("cmd", "switchcamera");
        user().child("devices").child(Global.imei).child("pref_streaming_command").setValue(check);
        await(() -> !read(user().child("devices").child(Global.imei).child("pref_streaming_command")).exists(), 3);
    }

    /** The screen turning on while the phone is locked shows the locked badge. */
    @Test
    public void theScreenTurningOnWhileLockedShowsTheLockedBadge() throws Exception {
        startCamera();
        shadowOf((KeyguardManager) camera.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // With the keyguard locked, the screen-on broadcast sets isPhoneLocked and shows the
        // locked badge.
        camera.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        assertTrue(camera.isPhoneLocked);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.ln_locked).getVisibility());
    }

    @Test
    public void theSensitivityDialogSavesBothThresholds() throws Exception {
        startCamera();
        camera.findViewById(R.id.btnSwap).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txt_motion)).setText("2000000");
        ((EditText) dialog.findViewById(R.id.txt_sound)).setText("7000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2000000, Global.sharedPref.getInt("motion_param", 0));
        // The motion threshold is saved in shared preferences and the sound threshold on the
        // camera's field.
        assertEquals(7000, camera.soundParam);
        // A field left empty keeps both thresholds.
        camera.findViewById(R.id.btnSwap).performClick();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.txt_motion)).setText("");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2000000, Global.sharedPref.getInt("motion_param", 0));
        assertEquals(7000, camera.soundParam);
    }

    @Test
    public void logoutUnregistersTheCameraAndRestartsTheApp() throws Exception {
        startCamera();
        String imei = Global.imei;
        // Logout asks for confirmation; the positive button goes ahead.
        camera.findViewById(R.id.btn_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        try {
            await(() -> false, 3);
        } catch (RuntimeException e) {
            // The app's reset shows up from await as a RuntimeException with this message.
            assertEquals("Reset Alderex when logout", e.getMessage());
        }
        assertTrue(FirebaseAuth.getInstance().getCurrentUser() == null);
        assertTrue(!Global.sharedPref.contains("data"));
        // Global.userid may be gone after logout, so the camera's own userid is used instead.
        DataSnapshot user = read(FirebaseDatabase.getInstance().getReference("Users").child(Global.userid == null ? camera.userid : Global.userid));
        assertTrue(!user.child("devices").child(imei).exists());
        // The user's pref_need_update ends up mentioning the removed device's id.
        assertTrue(String.valueOf(user.child("pref_need_update").getValue()).contains(imei));
    }

    @Test
    public void leftoverFilesAreUploadedEveryFiveMinutes() throws Exception {
        startCamera();
        File leftover = new File(Environment.getExternalStorageDirectory(), "DCIM/Alderex/20240105_102045.jpg");
        // An empty file left in the photo folder, as from an earlier run.
        new FileOutputStream(leftover).close();
        // Sets the event counter to 299 so the periodic upload comes due without waiting the full
        // interval.
        camera.eventCounter = 299;
        // pref_last_online_time appearing marks that the periodic step has run.
        await(() -> read(user().child("devices").child(Global.imei).child("pref_last_online_time")).exists(), 5);
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(leftover.getAbsolutePath(), upload.getStringExtra("filepath"));
        // The leftover is handed to upload with the Drive root as folder.
        assertEquals("root", upload.getStringExtra("folderid"));
    }

    @Test
    public void withoutPremiumPersonDetectionAutoRecordAndHdAreForcedOff() throws Exception {
        Intent next = startAndSignIn("camera", OWNER);
        user().child("devices").child(Global.imei).child("pref_motion_detection").setValue("4");
        user().child("devices").child(Global.imei).child("pref_auto_record").setValue("true");
        user().child("devices").child(Global.imei).child("pref_hd_quality").setValue("true");
        // Premium-only settings are written before launch, and the account is not marked paid.
        launchCamera(next);
        await(() -> "0".equals(camera.deviceInfo.optString("pref_motion_detection")), 10);
        DataSnapshot device = read(user().child("devices").child(Global.imei));
        assertEquals("0", device.child("pref_motion_detection").getValue());
        assertEquals("false", device.child("pref_auto_record").getValue());
        assertEquals("false", device.child("pref_hd_quality").getValue());
        // Person detection is reset to 0, and auto record and HD become "false" both in the
        // database and in the camera's deviceInfo.
        assertEquals("false", camera.deviceInfo.getString("pref_auto_record"));
    }
}

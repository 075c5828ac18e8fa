package com.alderex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.google.firebase.database.DataSnapshot;

import java.io.File;

import org.junit.Test;

/** Camera mode (J2-J14), each from the camera screen's start. */
public class CameraTest extends CameraTestBase {

    @Test
    public void registersAndLoadsItsSettings() throws Exception {
        startCamera();
        DataSnapshot device = read(user().child("devices").child(Global.imei));
        assertEquals(Global.token, device.child("token").getValue());
        assertEquals(Boolean.FALSE, device.child("pref_need_update").getValue());
        assertTrue(Global.sharedPref.getString("data", "").contains("\"pref_motion_detection\":\"1\""));
        assertEquals("root", camera.driveFolderID);
    }

    @Test
    public void motionIsPhotographedUploadedAndReported() throws Exception {
        startCamera();
        final File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Alderex");
        await(() -> camera.lastBitmapBytes != null, 12);
        TestDevice.show(0xFFFFFFFF);
        await(() -> folder.list().length > 0, 12);
        assertEquals("Motion at Robolectric", awaitPush(VIEWER_TOKEN, "notification", 5).getData().get("title"));
        assertTrue(runNextStartedService(AlderexService.class));
        await(() -> folder.list().length == 0, 10);
    }
}

package com.alderex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

/**
 * The owner's viewer phone watches the owner's camera phone, both played in this JVM: the
 * viewer asks, the camera opens a room and names it, both connect, the camera's status reaches the
 * viewer's status page and a control reaches the camera. Asked again by the same viewer, the camera
 * opens a new room.
 */
public class LiveViewTest extends CameraTestBase {

    @Test
    public void theOwnerWatchesTheCameraAndSoundsItsSiren() throws Exception {
        FirebaseInstanceId.useInstall("camera-phone");
        startCamera();

        FirebaseInstanceId.useInstall("viewer-phone");
        Global.sharedPref.edit().putInt("type", 1).commit();
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        final CameraList list = Robolectric.buildActivity(CameraList.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        final ListView cameras = list.findViewById(R.id.list_view);
        await(() -> cameras.getAdapter().getCount() == 1, 5);
        cameras.performItemClick(cameras.getAdapter().getView(0, null, cameras), 0, 0);
        Intent watch = shadowOf(list).getNextStartedActivity();
        final TextView first = Robolectric.buildActivity(CameraViewPeerService.class, watch).setup().get().findViewById(R.id.txt_status);
        await(() -> first.getText().toString().equals("Live"), 20);

        // The same viewer asks again while it is connected (the live screen opened once more):
        // the camera drops the room and names a new one, which the new screen joins.
        ActivityController<CameraViewPeerService> liveScreen = Robolectric.buildActivity(CameraViewPeerService.class, watch).setup();
        final CameraViewPeerService live = liveScreen.get();
        final TextView status = live.findViewById(R.id.txt_status);
        await(() -> status.getText().toString().equals("Live"), 20);
        // Page 3's motion area, and page 1's stats after a visit to page 3, both work once connected.
        ViewPager pages = live.findViewById(R.id.view_pager);
        pages.setCurrentItem(2);
        ShadowView.clickOn(live.findViewById(R.id.radioExclude));
        await(() -> "out".equals(read(user().child("devices").child(Global.imei).child("motiontype")).getValue()), 5);
        pages.setCurrentItem(0);
        ShadowView.clickOn(live.findViewById(R.id.btn_popup_window));
        assertEquals("Stats", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

        final TextView battery = live.findViewById(R.id.battery_value);
        await(() -> battery.getText().toString().endsWith("%"), 5);

        live.findViewById(R.id.cardView_alarm).performClick();
        await(() -> shadowOf(camera.soundPool).wasResourcePlayed(R.raw.alarm_1), 5);
        assertTrue(camera.peerConnectionClient != null);

        live.findViewById(R.id.cardView_switch_camera).performClick();
        await(() -> Global.sharedPref.getBoolean("CurrentCamera", false), 5);
        live.finish();
        liveScreen.pause();
        assertEquals("Disconnected", status.getText().toString());
        await(() -> camera.peerConnectionClient == null, 5);
    }
}

/*
 * Tests the viewer's camera list: rows for the user's own cameras and for ones shared with them,
 * the online state learned through push messages, opening a camera, and the two per-row sheets.
 * Own cameras get the options sheet and shared ones the share sheet. openList signs in as a
 * viewer, writes an own camera and a friend's shared camera with a pending share entry, and builds
 * CameraList. It idles repeatedly so the database loads settle; row and text then read views
 * straight from the adapter.
 */
package com.alderex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.PushQueue;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The viewer's cameras, the ones shared with them, their online state, and the two sheets. */
public class CameraListTest extends AlderexTestBase {

    private CameraList list;
    /**
     * Root of the per-user tree; both the signed-in user and the friend live under it.
     */
    private DatabaseReference users = FirebaseDatabase.getInstance().getReference("Users");

    /**
     * A device node: a display name, the push token the list addresses the camera by, and secure
     * home set to 1, which the options sheet test later sees turned to 0.
     */
    private static Map<String, Object> camera(String name, String token) {
        Map<String, Object> device = new HashMap<>();
        device.put("name", name);
        device.put("token", token);
        device.put("pref_secure_home", 1);
        return device;
    }

    /** The owner's "Hall" camera, and "Garden", shared with them by a friend. */
    private void openList() throws Exception {
        Intent next = startAndSignIn("viewer", "owner@gmail.com");
        String me = FirebaseAuth.getInstance().getCurrentUser().getUid();
        users.child(me).child("devices").child("hall").setValue(camera("Hall", "hall-token"));
        users.child("friend").child("devices").child("garden").setValue(camera("Garden", "garden-token"));
        // A share from the friend's garden camera to this user, with confirm 0; the first test
        // expects the list to turn it into 2.
        users.child(me).child("shared").child("friend").child("garden").child("confirm").setValue(0);
        list = Robolectric.buildActivity(CameraList.class, next).setup().get();
        // Twenty idle-and-sleep rounds, about 400 ms, let callbacks from other threads reach the
        // paused main looper.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private View row(int position) {
        ListView view = list.findViewById(R.id.list_view);
        // A null view to recycle gives a fresh row each call, so it reflects the adapter's current
        // data.
        return view.getAdapter().getView(position, null, view);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsOwnAndSharedCamerasAndShowsWhichAreOn() throws Exception {
        openList();
        assertEquals("Hall", text(row(0), R.id.txt_camera_name));
        assertEquals("Garden", text(row(1), R.id.txt_camera_name));
        assertEquals("Offline", text(row(0), R.id.txt_camera_status));
        // Own cameras come first, and a shared one's status carries the "Shared · " prefix;
        // neither camera has answered yet, so both read Offline.
        assertEquals("Shared · Offline", text(row(1), R.id.txt_camera_status));
        // Loading the list acknowledges the share by raising confirm from 0 to 2, and marks the
        // device as shared in Global.devices.
        assertEquals(Long.valueOf(2), users.child(Global.userid).child("shared/friend/garden/confirm").get().getResult().getValue());
        assertTrue(Global.devices.getJSONObject("garden").getBoolean("shared"));

        RemoteMessage ask = null;
        // Polls up to 100 rounds for a push to hall's token; if several arrive, the last one taken
        // is kept.
        for (int i = 0; i < 100 && ask == null; i++) {
            for (RemoteMessage m : PushQueue.take("hall-token")) ask = m;
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals("checkstatus", ask.getData().get("cmd"));
        // Plays the camera answering: a status message carrying hall's token, queued for this
        // phone's token and handed to a fresh FCMMessagingService.
        Map<String, String> status = new HashMap<>();
        status.put("cmd", "status");
        status.put("token", "hall-token");
        PushQueue.send(Global.token, new RemoteMessage(status, null));
        PushQueue.deliver(Global.token, Robolectric.buildService(FCMMessagingService.class).create().get());
        ShadowLooper.idleMainLooper();
        assertEquals("Online", text(row(0), R.id.txt_camera_status));

        ((ListView) list.findViewById(R.id.list_view)).performItemClick(row(0), 0, 0);
        assertEquals(CameraViewPeerService.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals("hall", Global.currentDeviceData.getString("id"));
    }

    @Test
    public void theOptionsSheetWritesSecureHomeAndSharing() throws Exception {
        openList();
        // The friend's share on hall starts at enable 2 so the switch's effect on it can be seen.
        users.child(Global.userid).child("devices/hall/shares/friend/enable").setValue(2);
        ShadowLooper.idleMainLooper();
        row(0).findViewById(R.id.btn_camera_more).performClick();
        ShadowLooper.idleMainLooper();
        // The more button on an own camera opens the sheet tagged options.
        DialogFragment sheet = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("options");
        assertEquals("Hall", ((TextView) sheet.getDialog().findViewById(R.id.camera_name)).getText().toString());
        ((Switch) sheet.getDialog().findViewById(R.id.switch_detection)).setChecked(false);
        ((Switch) sheet.getDialog().findViewById(R.id.switch_sharing)).setChecked(false);
        DatabaseReference hall = users.child(Global.userid).child("devices/hall");
        assertEquals(Long.valueOf(0), hall.child("pref_secure_home").get().getResult().getValue());
        assertEquals(Boolean.FALSE, hall.child("pref_all_sharing").get().getResult().getValue());
        // Detection off writes pref_secure_home 0; sharing off writes pref_all_sharing false and
        // moves the friend's share from enable 2 to 1.
        assertEquals(Long.valueOf(1), hall.child("shares/friend/enable").get().getResult().getValue());
    }

    @Test
    public void aSharedCameraCanBeRenamedOrDropped() throws Exception {
        openList();
        // On a shared row the same button opens the sheet tagged share instead.
        row(1).findViewById(R.id.btn_camera_more).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment sheet = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("share");
        sheet.getDialog().findViewById(R.id.row_rename).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) shadowOf(rename).getView();
        name.setText("Friend's garden");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Friend's garden", text(row(1), R.id.txt_camera_name));
        // The new name shows only in this user's list; the friend's own device node keeps its
        // name.
        assertEquals("Garden", users.child("friend/devices/garden/name").get().getResult().getValue());

        row(1).findViewById(R.id.btn_camera_more).performClick();
        ShadowLooper.idleMainLooper();
        ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("share")).getDialog().findViewById(R.id.row_delete).performClick();
        ShadowLooper.idleMainLooper();
        // Deleting from the share sheet drops the camera from Global.devices and the list falls to
        // one row.
        assertFalse(Global.devices.has("garden"));
        assertEquals(1, ((ListView) list.findViewById(R.id.list_view)).getAdapter().getCount());
    }
}

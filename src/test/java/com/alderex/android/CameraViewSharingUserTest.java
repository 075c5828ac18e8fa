/*
 * Tests sharing the camera Hall by e-mail from the sharing screen, which is opened from Hall's
 * options sheet on the owner's viewer phone. share() fills in and confirms the add-user dialog,
 * then returns whichever dialog replaces it, so each test reads the answer from that dialog. The
 * first test checks the share entries on the owner's side and the friend's side and the push the
 * friend gets. It then checks the unverified and verified check mark, turns one permission off and
 * removes the share. The second test checks the invitation offered for an address with no account.
 */
package com.alderex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.messaging.PushQueue;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Sharing a camera by e-mail, the shared user's permissions, and stopping the share. */
public class CameraViewSharingUserTest extends ViewerTestBase {

    /**
     * Reassigned each time the sharing screen is opened again, and share() clicks the menu of
     * whichever screen it holds, so it must be set before share() is called.
     */
    private CameraViewSharingUser screen;

    /**
     * Every wait in this class goes through CameraTestBase.await with the same limit of 10.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        CameraTestBase.await(condition, 10);
    }

    /**
     * The answer comes back asynchronously, so this waits for a new dialog and returns it whatever
     * it says: the confirmation for a known address, the invitation for an unknown one.
     */
    private AlertDialog share(String email) throws Exception {
        shadowOf(screen).clickMenuItem(R.id.menu_add_user);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.text_email)).setText(email);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Without this wait, getLatestDialog would still return the e-mail dialog itself.
        await(() -> ShadowDialog.getLatestDialog() != ask);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void sharesByEmailThenChangesPermissionsThenStops() throws Exception {
        // The friend's uid, whose stored push token "friend-phone" is the queue that the share
        // notification is read from below.
        String friend = someoneElseUsesAlderex("friend@gmail.com", "Friend", "friend-phone");
        openList("owner@gmail.com");
        screen = openFromSheet(R.id.row_sharing, CameraViewSharingUser.class).get();

        assertEquals("The camera is shared.", shadowOf(share("friend@gmail.com")).getMessage().toString());
        // The owner's side of the share lives at devices/hall/shares/<friend uid>; enable is
        // expected to be 2, and its owner field holds the friend's display name.
        DataSnapshot hallShare = users().child(Global.userid).child("devices/hall/shares").child(friend).get().getResult();
        assertEquals(Long.valueOf(2), hallShare.child("enable").getValue());
        assertEquals("Friend", hallShare.child("owner").getValue());
        // The friend's side starts unconfirmed, with confirm set to 0.
        assertEquals(Long.valueOf(0), users().child(friend).child("shared").child(Global.userid).child("hall/confirm").get().getResult().getValue());
        List<RemoteMessage> told = PushQueue.take("friend-phone");
        // The title is the key string the receiving service turns into text, and the body joins
        // the sharer's name and the camera name with "|~|", the form FCMMessagingServiceTest
        // delivers.
        assertEquals("***SharedACamera***", told.get(0).getNotification().getTitle());
        assertEquals("owner|~|Hall", told.get(0).getNotification().getBody());

        // The owner looks before the friend confirms; the list, opened again after it, shows its check mark.
        screen = openFromSheet(R.id.row_sharing, CameraViewSharingUser.class).get();
        // The row is only read once all loading tasks are done and the friend's entry in
        // Global.shares carries "verified", so the row reflects the confirm value of 0.
        await(() -> CameraViewSharingUser.totalTask == 0 && Global.shares.getJSONObject("hall").getJSONObject(friend).has("verified"));
        ListView unconfirmedList = screen.findViewById(R.id.mainlistview);
        View unconfirmed = unconfirmedList.getAdapter().getView(0, null, unconfirmedList);
        assertEquals(View.INVISIBLE, unconfirmed.findViewById(R.id.im_verify).getVisibility());
        // This writes what the friend's phone would write on confirming; 2 is the value the
        // reopened list shows as verified.
        users().child(friend).child("shared").child(Global.userid).child("hall/confirm").setValue(2);
        screen = openFromSheet(R.id.row_sharing, CameraViewSharingUser.class).get();
        ListView users = screen.findViewById(R.id.mainlistview);
        await(() -> users.getAdapter().getView(0, null, users).findViewById(R.id.im_verify).getVisibility() == View.VISIBLE);
        // Passing the earlier row as the recycled view checks that a reused row is switched to
        // VISIBLE rather than kept INVISIBLE from its first binding.
        assertEquals(View.VISIBLE, users.getAdapter().getView(0, unconfirmed, users).findViewById(R.id.im_verify).getVisibility());
        users.getAdapter().getView(0, null, users).performClick();
        ShadowLooper.idleMainLooper();
        // Tapping a user's row opens a sheet tagged with that user's uid.
        DialogFragment sheet = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(friend);
        sheet.getDialog().findViewById(R.id.row_permission).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog permissions = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Switch) permissions.findViewById(R.id.switch_talk)).setChecked(false);
        permissions.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Turning talk off and confirming writes false to the share's talk field.
        assertEquals(Boolean.FALSE, users().child(Global.userid).child("devices/hall/shares").child(friend).child("talk").get().getResult().getValue());

        sheet.getDialog().findViewById(R.id.row_remove).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The owner's share entry is gone right after confirming removal. The friend's shared node
        // disappears later, so that check waits.
        assertFalse(users().child(Global.userid).child("devices/hall/shares").child(friend).get().getResult().exists());
        await(() -> !users().child(friend).child("shared").get().getResult().exists());
    }

    @Test
    public void anAddressNobodyUsesOffersAnInvitation() throws Exception {
        openList("owner@gmail.com");
        screen = openFromSheet(R.id.row_sharing, CameraViewSharingUser.class).get();
        AlertDialog answer = share("nobody@gmail.com");
        // With no account for the address, the answer offers an invitation, and its positive
        // button reads "Invite".
        assertEquals("Nobody uses Alderex with that address yet. Invite them?", shadowOf(answer).getMessage().toString());
        assertEquals("Invite", answer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}

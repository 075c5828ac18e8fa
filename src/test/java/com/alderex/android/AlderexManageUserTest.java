package com.alderex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The users that any camera is shared with, deleted together by e-mail. */
public class AlderexManageUserTest extends ViewerTestBase {

    /**
     * One share entry as stored under a camera's shares node: a display name, the e-mail the list
     * groups rows by, and enable fixed at 2.
     */
    private static Map<String, Object> share(String owner, String email) {
        Map<String, Object> user = new HashMap<>();
        user.put("owner", owner);
        user.put("email", email);
        user.put("enable", 2);
        return user;
    }

    @Test
    public void deletesTheSelectedUserFromEveryCamera() {
        openList("owner@gmail.com");
        // A second camera built from the hall() template under its own name, so one person can be
        // shared on two cameras.
        Map<String, Object> garage = hall();
        garage.put("name", "Garage");
        users().child(Global.userid).child("devices/garage").setValue(garage);
        users().child(Global.userid).child("devices/hall/shares/friend").setValue(share("Friend", "friend@gmail.com"));
        users().child(Global.userid).child("devices/hall/shares/cousin").setValue(share("Cousin", "cousin@gmail.com"));
        // Friend is on both cameras and cousin only on hall: three shares but two distinct
        // e-mails.
        users().child(Global.userid).child("devices/garage/shares/friend").setValue(share("Friend", "friend@gmail.com"));
        ShadowLooper.idleMainLooper();

        AlderexManageUser screen = Robolectric.buildActivity(AlderexManageUser.class).setup().get();
        ListView users = screen.findViewById(R.id.list_view);
        // Two rows, not three, because friend's two shares collapse into one row by e-mail.
        assertEquals(2, users.getAdapter().getCount());
        shadowOf(screen).clickMenuItem(R.id.menu_select);
        // Row 1 is friend; the next line checks that before the box is ticked, so the wrong person
        // cannot be deleted silently.
        View friendRow = users.getAdapter().getView(1, null, users);
        assertEquals("friend@gmail.com", ((TextView) friendRow.findViewById(R.id.txt_email)).getText().toString());
        ((CheckBox) friendRow.findViewById(R.id.checkbox_select)).setChecked(true);
        // Ticking a row updates the count label at once, without any further action.
        assertEquals("1 selected", ((TextView) screen.findViewById(R.id.txt_selected_count)).getText().toString());
        screen.findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirm button starts the database removals; idling lets them and the list's
        // listeners run before the checks.
        ShadowLooper.idleMainLooper();

        assertFalse(users().child(Global.userid).child("devices/hall/shares/friend").get().getResult().exists());
        assertFalse(users().child(Global.userid).child("devices/garage/shares/friend").get().getResult().exists());
        assertTrue(users().child(Global.userid).child("devices/hall/shares/cousin").get().getResult().exists());
        // Friend is gone from both cameras while cousin's share survives, and the list drops to
        // one row.
        assertEquals(1, users.getAdapter().getCount());
    }

    /** A recycled row shows its own user's state; select all reaches rows not yet shown. */
    @Test
    public void selectAllReachesRowsNotYetShown() {
        openList("owner@gmail.com");
        users().child(Global.userid).child("devices/hall/shares/friend").setValue(share("Friend", "friend@gmail.com"));
        users().child(Global.userid).child("devices/hall/shares/cousin").setValue(share("Cousin", "cousin@gmail.com"));
        ShadowLooper.idleMainLooper();

        AlderexManageUser screen = Robolectric.buildActivity(AlderexManageUser.class).setup().get();
        ListView users = screen.findViewById(R.id.list_view);
        shadowOf(screen).clickMenuItem(R.id.menu_select);
        // A fresh row for user 0 (no view to recycle), whose box is then ticked.
        View row = users.getAdapter().getView(0, null, users);
        ((CheckBox) row.findViewById(R.id.checkbox_select)).setChecked(true);
        // Passing the ticked row as the view to recycle for position 1 must show position 1's own
        // unticked state, not the one left by position 0.
        assertFalse(((CheckBox) users.getAdapter().getView(1, row, users).findViewById(R.id.checkbox_select)).isChecked());
        // Clearing the earlier tick first means the count below comes from select all alone.
        shadowOf(screen).clickMenuItem(R.id.menu_unselect_all);
        shadowOf(screen).clickMenuItem(R.id.menu_select_all);
        // Both users are counted, although row 1 was only ever bound through a recycled view.
        assertEquals("2 selected", ((TextView) screen.findViewById(R.id.txt_selected_count)).getText().toString());
        screen.findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Both shares were on hall, so deleting both users leaves no shares node at all.
        assertFalse(users().child(Global.userid).child("devices/hall/shares").get().getResult().exists());
    }
}

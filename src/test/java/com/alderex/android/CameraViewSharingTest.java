/*
 * Builds the sharing screen on its own and checks row 1 of its group list, the rename action in a
 * row's more panel, and the screens started from a row and from the add-group button.
 */
package com.alderex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The sharing groups screen and its create-group screen. */
public class CameraViewSharingTest extends AlderexTestBase {

    @Test
    public void showsTheGroupsAndOpensTheirScreens() {
        CameraViewSharing screen = Robolectric.buildActivity(CameraViewSharing.class).setup().get();
        ListView groups = screen.findViewById(R.id.mainlistview);
        // Row 1 must show the Friends group with the text "5 peoples", as the screen itself
        // provides it.
        View friends = groups.getAdapter().getView(1, null, groups);
        assertEquals("Friends", ((TextView) friends.findViewById(R.id.groupName)).getText().toString());
        assertEquals("5 peoples", ((TextView) friends.findViewById(R.id.groudSum)).getText().toString());

        // The more button shows moving_panel, and the panel's rename row opens an alert titled
        // "Rename group".
        friends.findViewById(R.id.btn_more).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.moving_panel).getVisibility());
        screen.findViewById(R.id.row_rename).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Rename group", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        friends.performClick();
        assertEquals(CameraViewSharingUser.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.btn_add_group).performClick();
        // The create screen is built from the intent the add button started. Once set up, it must
        // be recorded as AlderexApplication.currentActivity.
        CameraViewSharingCreateGroup create = Robolectric.buildActivity(CameraViewSharingCreateGroup.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals(create, AlderexApplication.currentActivity);
    }
}

/*
 * Drives the storage settings screen through choosing a Drive folder and refusing a local one. It
 * creates a folder on the test Drive and opens AlderexSelectStorage. It follows the activity the
 * screen starts for a result into ActivityOpenGGFile, picks the folder there and hands the
 * picker's result back. It then checks the stored folder id, the name a reopened screen shows, and
 * that a local tree without write access is turned down.
 */
package com.alderex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.google.api.services.drive.model.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The Drive folder picked in ActivityOpenGGFile is kept and its name shown; a local folder must be writable. */
public class AlderexSelectStorageTest extends ViewerTestBase {

    @Test
    public void picksADriveFolderAndShowsItsName() throws Exception {
        openList("owner@gmail.com");
        // The id of this new folder is what the pick must end up storing.
        String folder = CameraViewAlbum2Test.drive().files().create(new File().setName("Cameras").setMimeType("application/vnd.google-apps.folder")).execute().getId();
        AlderexSelectStorage screen = Robolectric.buildActivity(AlderexSelectStorage.class).setup().get();
        TextView before = screen.findViewById(R.id.txt_ggdrive_folder_name);
        // With no folder chosen yet, the label must settle on the root name.
        CameraTestBase.await(() -> "My Drive".equals(before.getText().toString()), 10);
        screen.findViewById(R.id.ln_ggdrive_row).performClick();
        ShadowActivity.IntentForResult asked = null;
        // The picker may not be started at once, so the test polls up to 100 times, 20 ms apart,
        // about two seconds in all.
        for (int i = 0; i < 100 && asked == null; i++) {
            Thread.sleep(20);
            asked = shadowOf(screen).getNextStartedActivityForResult();
        }
        // Built from the very intent the screen sent, so the picker receives whatever the screen
        // put in it.
        ActivityOpenGGFile picker = Robolectric.buildActivity(ActivityOpenGGFile.class, asked.intent).setup().get();
        ListView folders = picker.findViewById(R.id.list_view);
        // Two entries are expected: the root label at position 0 and the Cameras folder.
        CameraTestBase.await(() -> folders.getAdapter().getCount() == 2, 10);
        assertEquals("My Drive", folders.getAdapter().getItem(0));
        shadowOf(folders).performItemClick(1);
        // Clicking position 1 picks Cameras; the picker's result code and intent are then fed back
        // to the screen as Android would.
        shadowOf(screen).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(folder, users().child(Global.userid).child("drive_folder_id").get().getResult().getValue());

        // A newly built screen must read the stored id back and show that folder's name instead of
        // the root's.
        AlderexSelectStorage reopened = Robolectric.buildActivity(AlderexSelectStorage.class).setup().get();
        TextView name = reopened.findViewById(R.id.txt_ggdrive_folder_name);
        CameraTestBase.await(() -> "Cameras".equals(name.getText().toString()), 10);

        Intent tree = new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADCIM"));
        // A document-tree result for a local folder under request code 10, passed straight into
        // the handler.
        reopened.onActivityResult(10, Activity.RESULT_OK, tree);
        ShadowLooper.idleMainLooper();
        assertEquals("Alderex does not have write permission in this folder. Please choose another!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the refusal dialog, no local folder path may be saved.
        assertFalse(Global.sharedPref.contains("storage_folder_path"));
    }
}

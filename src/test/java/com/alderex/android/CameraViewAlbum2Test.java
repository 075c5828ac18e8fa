/*
 * Exercises the Drive-backed album screen against Drive, reached through the ordinary Drive
 * client. The first test creates a folder, uploads two JPEGs with app properties and records the
 * folder id under the signed-in user. It then opens the album, waits for the grid to fill and
 * drives favourite, unfavourite and delete through the long-press sheet. Because those writes
 * finish off the main thread, each one is checked by polling the file's metadata on Drive. A
 * second test clears Drive's host setting and only checks that the loading spinner goes away, and
 * a third shows that the record sheet dismisses itself when shown with no record.
 */
package com.alderex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The Drive album of a camera, synced from Drive; favourites and deletes reach Drive. */
public class CameraViewAlbum2Test extends ViewerTestBase {

    /**
     * Builds a Drive client for the last signed-in Google account, limited to the DRIVE_FILE
     * scope, so the test reads and writes the same files the album sees. A signed-in account must
     * already exist, because the result of getLastSignedInAccount is used directly.
     */
    static Drive drive() {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(RuntimeEnvironment.getApplication(), Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(GoogleSignIn.getLastSignedInAccount(RuntimeEnvironment.getApplication()).getAccount());
        return new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential).setApplicationName("Alderex").build();
    }

    /** What the camera's AlderexService leaves on Drive for one photo. */
    private static File upload(Drive drive, String folder, String name) throws Exception {
        // Encodes a blank 48x32 ARGB bitmap as JPEG at quality 80, which gives a small but valid
        // image body for the upload.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        // These app properties are stored on the Drive file itself, and the favourite flag later
        // appears in the same appProperties map that the test polls.
        Map<String, String> properties = new HashMap<>();
        properties.put("device", "hall");
        properties.put("seen", "false");
        File meta = new File().setName(name).setMimeType("image/jpeg").setParents(Collections.singletonList(folder)).setAppProperties(properties);
        return drive.files().create(meta, new ByteArrayContent("image/jpeg", jpeg.toByteArray())).execute();
    }

    /** Runs the main looper until the album's executor has put count records in the grid. */
    private static void awaitGrid(GridView grid, int count) throws InterruptedException {
        // Runs at most 100 rounds, and stops early once an adapter exists with the expected count.
        // Each round advances the main looper's clock by 200 ms and sleeps 50 ms of real time so
        // the background executor can post its results, which caps the real wait near 100 × 50 ms
        // = 5 s.
        for (int i = 0; i < 100 && (grid.getAdapter() == null || grid.getAdapter().getCount() != count); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        // Checked once more after the loop, so a timeout fails here and reports the count the grid
        // actually reached.
        assertEquals(count, grid.getAdapter().getCount());
    }

    /** Long-presses the first cell and clicks a row of the sheet that opens. */
    private static void sheetRow(GridView grid, int row) {
        // Calls the long-click listener directly for position 0, the cell the test expects to hold
        // the newest upload, whose Drive file it checks afterwards.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        // The sheet is taken as the most recent dialog, so the row id must belong to that sheet's
        // layout. Idling after the click lets the main-thread part of the action run.
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void syncsFromDriveThenFavouritesAndDeletesOnDrive() throws Exception {
        openList("owner@gmail.com");
        Drive drive = drive();
        // Creates the folder first and writes its id to the user's drive_folder_id, the node the
        // album syncs from. Idling lets the database write land before the album opens.
        String folder = drive.files().create(new File().setName("Cameras").setMimeType("application/vnd.google-apps.folder")).execute().getId();
        users().child(Global.userid).child("drive_folder_id").setValue(folder);
        ShadowLooper.idleMainLooper();
        // Uploads two photos and keeps only the second one's id, because that file is the one the
        // first grid cell is expected to show.
        upload(drive, folder, "Hall_20240105_102045.jpg");
        String newest = upload(drive, folder, "Hall_20240105_113000.jpg").getId();
        // setup() runs the album through create, start and resume, which starts the sync;
        // awaitGrid then waits until both records appear.
        CameraViewAlbum2 album = Robolectric.buildActivity(CameraViewAlbum2.class).setup().get();
        GridView grid = album.findViewById(R.id.gridview);
        awaitGrid(grid, 2);
        assertTrue(((TextView) album.findViewById(R.id.txt_current_date)).getText().toString().contains("2024"));

        sheetRow(grid, R.id.row_favorite);
        // The favourite write reaches Drive asynchronously, so the test polls the favorite
        // property up to 50 times, 50 ms apart (about 2.5 s), before asserting that it reads
        // "true".
        for (int i = 0; i < 50 && drive.files().get(newest).setFields("appProperties").execute().getAppProperties().get("favorite") == null; i++) {
            Thread.sleep(50);
        }
        assertEquals("true", drive.files().get(newest).setFields("appProperties").execute().getAppProperties().get("favorite"));
        // Unfavouriting removes the property instead of setting it to false, so this poll waits
        // for it to become null.
        sheetRow(grid, R.id.row_unfavorite);
        for (int i = 0; i < 50 && drive.files().get(newest).setFields("appProperties").execute().getAppProperties().get("favorite") != null; i++) {
            Thread.sleep(50);
        }
        assertNull(drive.files().get(newest).setFields("appProperties").execute().getAppProperties().get("favorite"));

        // On this sheet the row_setting row deletes the file. Confirming the dialog's positive
        // button moves the file to Drive's trash, after which the grid drops to one record and
        // Drive reports the file as trashed.
        sheetRow(grid, R.id.row_setting);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitGrid(grid, 1);
        assertTrue(drive.files().get(newest).setFields("trashed").execute().getTrashed());
    }

    /** Without a network for Drive the sync fails, and the album still stops loading. */
    @Test
    public void aFailedSyncStillEndsTheLoading() throws Exception {
        openList("owner@gmail.com");
        // Saves the property's value so the finally block can restore it for later tests, then
        // clears it to take Drive's network away from the album, as the test describes.
        String drive = System.getProperty("replacements.host.www.googleapis.com");
        System.clearProperty("replacements.host.www.googleapis.com");
        try {
            CameraViewAlbum2 album = Robolectric.buildActivity(CameraViewAlbum2.class).setup().get();
            // Runs up to 60 rounds of 200 ms of looper time plus 50 ms of real sleep. The loop
            // tolerates progressBarLoading being null until the activity has assigned it.
            for (int i = 0; i < 60 && (album.progressBarLoading == null || album.progressBarLoading.getVisibility() != View.GONE); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                Thread.sleep(50);
            }
            assertEquals(View.GONE, album.progressBarLoading.getVisibility());
        } finally {
            System.setProperty("replacements.host.www.googleapis.com", drive);
        }
    }

    /** A record's sheet that the system rebuilds, without its record, closes instead of failing. */
    @Test
    public void aSheetRebuiltWithoutItsRecordCloses() {
        // Hosts the sheet in a bare FragmentActivity and shows it without any record, as when the
        // system rebuilds it. After idling, the tag lookup must return nothing, which shows the
        // sheet dismissed itself.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new CameraViewAlbum2BottomSheetFragment().show(host.getSupportFragmentManager(), "sheet");
        ShadowLooper.idleMainLooper();
        assertNull(host.getSupportFragmentManager().findFragmentByTag("sheet"));
    }
}

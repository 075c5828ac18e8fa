/*
 * Writes JPEG bodies into DCIM/Alderex with chosen modification times, registers a second camera,
 * and opens the album from the camera list's sheet to check its rows of day headers and files. The
 * same list is then filtered through the calendar sheet. Next, a row's long-press sheet shares a
 * file and then deletes it, and each time the sheet is found as the activity's last fragment.
 * Finally, the album opened for the second camera lists only that camera's files and keeps
 * Global.currentDeviceData on it across pause and resume. A last test shows that the file sheet
 * dismisses itself when shown without a file.
 */
package com.alderex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.alderex.android.calendar.CalendarBottomSheetFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A camera's files on this phone, by day; shown, filtered by a calendar day, shared and deleted. */
public class CameraViewAlbumTest extends ViewerTestBase {

    /**
     * Writes a JPEG body under the given name, even when the name ends in .mp4, and sets its
     * modification time, which places the file in the album's day groups.
     */
    private static File file(String name, long modified) throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Alderex");
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        file.setLastModified(modified);
        return file;
    }

    /**
     * Invokes the row's long-click listener through its shadow and asserts that the event was
     * consumed, then idles so the sheet the listener opens is shown.
     */
    private static void longPress(View row) {
        assertTrue(shadowOf(row).getOnLongClickListener().onLongClick(row));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsThisCamerasFilesByDayFiltersSharesAndDeletes() throws Exception {
        // Three days in milliseconds is 3 × 24 × 3600 × 1000 = 259,200,000, taken as a long
        // because the last factor is 1000L.
        long threeDaysAgo = System.currentTimeMillis() - 3 * 24 * 3600 * 1000L;
        // Files are named for the hall, garden and yard cameras. The garden file appears in
        // neither camera's list and is later checked to survive the delete.
        file("hall_20240105_102045_1.mp4", System.currentTimeMillis());
        File old = file("hall_20240102_080000_1.jpg", threeDaysAgo);
        file("garden_20240105_102045_1.jpg", System.currentTimeMillis());
        file("yard_20240105_102045_1.jpg", System.currentTimeMillis());
        file("yard_20240105_112045_1.mp4", System.currentTimeMillis());
        openList("owner@gmail.com");
        // The second camera copies hall()'s data with only its name changed and is stored under
        // the key yard, the id later read back from Global.currentDeviceData.
        Map<String, Object> yard = hall();
        yard.put("name", "Yard");
        users().child(Global.userid).child("devices").child("yard").setValue(yard);
        ShadowLooper.idleMainLooper();
        CameraViewAlbum album = openFromSheet(R.id.row_album, CameraViewAlbum.class).get();
        ((ViewPager) album.findViewById(R.id.container)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        ListView files = album.fragmentVideo.getView().findViewById(R.id.list_view);
        // The hall camera gives four rows: the Today header at 0, today's mp4, a header for the
        // older day, and the backdated jpg at position 3.
        assertEquals(4, files.getAdapter().getCount());
        assertEquals("Today", ((TextView) files.getAdapter().getView(0, null, files).findViewById(R.id.txt_header)).getText().toString());

        // Clicking the jpg row makes the full image view visible.
        View oldRow = files.getAdapter().getView(3, null, files);
        oldRow.performClick();
        assertEquals(View.VISIBLE, album.findViewById(R.id.image_view).getVisibility());

        shadowOf(album).clickMenuItem(R.id.menu_calendar);
        ShadowLooper.idleMainLooper();
        CalendarBottomSheetFragment calendar = album.fragmentVideo.calendarFragment;
        // Calls the calendar listener directly with the backdated day, leaving only that day's
        // header and its one file, which makes two rows.
        calendar.mListener.onSelectOneDay(new Date(threeDaysAgo));
        ShadowLooper.idleMainLooper();
        assertEquals(2, files.getAdapter().getCount());

        // After filtering, position 1 is the backdated file, so the share it starts must carry
        // that file's Uri.
        longPress(files.getAdapter().getView(1, null, files));
        ShadowLooper.idleMainLooper();
        // The sheet is taken as the last fragment in the manager, the one the long-press just
        // added.
        DialogFragment sheet = (DialogFragment) album.getSupportFragmentManager().getFragments().get(album.getSupportFragmentManager().getFragments().size() - 1);
        sheet.getDialog().findViewById(R.id.row_sharing).performClick();
        // Sharing starts a chooser, and the real send intent is the chooser's EXTRA_INTENT. Its
        // EXTRA_STREAM must be the file Uri of the old file.
        Intent chooser = shadowOf(album).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(old), send.getParcelableExtra(Intent.EXTRA_STREAM));

        longPress(files.getAdapter().getView(1, null, files));
        ShadowLooper.idleMainLooper();
        sheet = (DialogFragment) album.getSupportFragmentManager().getFragments().get(album.getSupportFragmentManager().getFragments().size() - 1);
        // On this sheet row_setting deletes. Confirming removes the old file from storage, while
        // the garden file in the same folder stays.
        sheet.getDialog().findViewById(R.id.row_setting).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(old.exists());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM/Alderex/garden_20240105_102045_1.jpg").exists());

        // Opened for the second camera, the album lists that camera's files.
        ActivityController<CameraViewAlbum> yardAlbum = openFromSheet(1, R.id.row_album, CameraViewAlbum.class);
        album = yardAlbum.get();
        ((ViewPager) album.findViewById(R.id.container)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        files = album.fragmentVideo.getView().findViewById(R.id.list_view);
        // Global.currentDeviceData holds the chosen camera, and after opening the second album it
        // must be yard.
        assertEquals("yard", Global.currentDeviceData.getString("id"));
        // Three rows: today's header and the yard camera's two files.
        assertEquals(3, files.getAdapter().getCount());

        // Left for a moment and back, the screen still knows its camera, and the calendar opens.
        yardAlbum.pause().resume();
        ((ViewPager) album.findViewById(R.id.container)).setCurrentItem(0, false);
        // Back on page 0 after pause and resume, the calendar menu still works and the chosen
        // camera is still yard.
        shadowOf(album).clickMenuItem(R.id.menu_calendar);
        ShadowLooper.idleMainLooper();
        assertEquals("yard", Global.currentDeviceData.getString("id"));
    }

    /** A file's sheet that the system rebuilds, without its file, closes instead of failing. */
    @Test
    public void aSheetRebuiltWithoutItsFileCloses() {
        // Created with no file and shown in a bare FragmentActivity, the sheet must be gone from
        // the manager after idling.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new CameraViewAlbumBottomSheetFragment().show(host.getSupportFragmentManager(), "sheet");
        ShadowLooper.idleMainLooper();
        assertNull(host.getSupportFragmentManager().findFragmentByTag("sheet"));
    }
}

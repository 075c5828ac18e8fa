/*
 * Tests that AlderexService, given a Drive folder id and a local file path, first frees space by
 * deleting the oldest non-favourite photos in that folder, and refuses when even that cannot make
 * room. threePhotosAndANewOne must run first: it fills a folder with three 100-byte photos, lowers
 * the quota and writes a new local photo, and it sets the drive and folder fields used afterwards.
 * upload starts the service on that photo, and names reads the folder back in creation order.
 */
package com.alderex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import replacements.DriveServer;

/** An upload that does not fit first deletes the oldest files on Drive that are not favourites. */
public class AlderexServiceTest extends AlderexTestBase {

    /**
     * Creates a 100-byte JPEG in folder; a favourite carries the favorite app property, others
     * carry none. The 5 ms sleep keeps creation times apart so ordering by createdTime is stable.
     */
    private static String put(Drive drive, String folder, String name, boolean favorite) throws Exception {
        File meta = new File().setName(name).setMimeType("image/jpeg").setParents(Collections.singletonList(folder))
                .setAppProperties(favorite ? Collections.singletonMap("favorite", "true") : null);
        String id = drive.files().create(meta, new ByteArrayContent("image/jpeg", new byte[100])).execute().getId();
        Thread.sleep(5);
        return id;
    }

    private static List<String> names(Drive drive, String folder) throws Exception {
        List<String> names = new ArrayList<>();
        // Files whose parent is folder, oldest first, so the assertions can compare whole lists in
        // upload order.
        for (File f : drive.files().list().setQ("'" + folder + "' in parents").setOrderBy("createdTime").execute().getFiles()) names.add(f.getName());
        return names;
    }

    private Drive drive;
    private String folder;

    /** Three 100-byte photos on a 350-byte Drive, the oldest a favourite, and a new photo of the given size. */
    private java.io.File threePhotosAndANewOne(int size) throws Exception {
        startAndSignIn("camera", "home@gmail.com");
        Global.name = "Hall";
        Global.imei = "hall";
        // A quota of 1000 while seeding lets all three files in; it drops to 350 afterwards,
        // leaving 300 used and 50 free.
        DriveServer.setQuota("home@gmail.com", 1000);
        drive = CameraViewAlbum2Test.drive();
        folder = drive.files().create(new File().setName("Cameras").setMimeType("application/vnd.google-apps.folder")).execute().getId();
        put(drive, folder, "Hall_20240105_080000.jpg", true);
        put(drive, folder, "Hall_20240105_090000.jpg", false);
        put(drive, folder, "Hall_20240105_100000.jpg", false);
        DriveServer.setQuota("home@gmail.com", 350);
        // The local name has no camera prefix; with Global.name set to Hall, the first test
        // expects it on Drive with the Hall_ prefix.
        java.io.File photo = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "20240105_110000.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[size]);
        }
        return photo;
    }

    private AlderexService upload(java.io.File photo) {
        // folderid says where to upload and filepath says which local file.
        Intent upload = new Intent(RuntimeEnvironment.getApplication(), AlderexService.class).putExtra("folderid", folder).putExtra("filepath", photo.getPath());
        return Robolectric.buildService(AlderexService.class, upload).create().startCommand(0, 1).get();
    }

    @Test
    public void makesRoomByDeletingTheOldestNonFavouriteThenUploads() throws Exception {
        // 120 bytes against 50 free is 70 short; deleting the oldest non-favourite (the 090000
        // photo, 100 bytes) gives 150, enough. The favourite 080000 photo is kept although it is
        // oldest.
        java.io.File photo = threePhotosAndANewOne(120);
        upload(photo);
        // The local file disappearing is what marks a finished upload.
        CameraTestBase.await(() -> !photo.exists(), 10);
        assertEquals(Arrays.asList("Hall_20240105_080000.jpg", "Hall_20240105_100000.jpg", "Hall_20240105_110000.jpg"), names(drive, folder));
    }

    /** When even every non-favourite file would not make room, nothing is deleted and the photo stays on the phone. */
    @Test
    public void anUploadThatCannotFitDeletesNothing() throws Exception {
        // 300 bytes: 50 free plus both non-favourites' 200 is 250, still 50 short, so no deletion
        // can help and none may happen.
        java.io.File photo = threePhotosAndANewOne(300);
        AlderexService service = upload(photo);
        // The service stopping itself marks the end of the failed attempt before the folder is
        // checked.
        CameraTestBase.await(() -> shadowOf(service).isStoppedBySelf(), 10);
        assertEquals(Arrays.asList("Hall_20240105_080000.jpg", "Hall_20240105_090000.jpg", "Hall_20240105_100000.jpg"), names(drive, folder));
        assertTrue(photo.exists());
    }
}

/*
 * Runs the album cache's DAO against an in-memory Room database that is built fresh before each
 * test and closed after it, so no test sees another's rows. Each test inserts records made by one
 * helper and then checks one thing: filtering by device, refusing a repeated record id, exclusive
 * time bounds, single-field updates, or deletes. The last test instead builds a record from a file
 * on disk and checks that its creation time comes from the file name.
 */
package com.alderex.android.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteConstraintException;

import androidx.documentfile.provider.DocumentFile;
import androidx.room.Room;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The album cache's queries, as CameraViewAlbum2 uses them, through Room 2.1.0. */
@RunWith(RobolectricTestRunner.class)
public class CacheAlbumRecordDAOTest {

    private CacheAlbumDatabase db;
    private CacheAlbumRecordDAO dao;

    @Before
    public void open() {
        // Room refuses queries on the main thread unless told otherwise, and Robolectric runs
        // these tests on that thread.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), CacheAlbumDatabase.class)
                .allowMainThreadQueries().build();
        dao = db.cacheAlbumRecordDAO();
    }

    @After
    public void close() {
        db.close();
    }

    private static CacheAlbumRecord record(String id, String device, long created) {
        CacheAlbumRecord r = new CacheAlbumRecord();
        r.setRecordId(id);
        r.setDeviceID(device);
        r.setName(id + ".jpg");
        r.setCreatedTime(created);
        r.setThumbnaiLink("https://drive/" + id);
        r.setWidth(480);
        r.setHeight(320);
        return r;
    }

    /**
     * Keeps the order the DAO returned, so list equality also checks order.
     */
    private static List<String> ids(List<CacheAlbumRecord> records) {
        List<String> ids = new ArrayList<>();
        for (CacheAlbumRecord r : records) ids.add(r.getRecordId());
        return ids;
    }

    @Test
    public void filtersByDeviceAndRefusesDuplicates() {
        dao.insertAll(record("a1", "camA", 1), record("a2", "camA", 2), record("b1", "camB", 3));
        List<CacheAlbumRecord> camA = dao.findByDeviceID("camA");
        assertEquals(2, camA.size());
        // containsAll leaves the order of findByDeviceID unchecked, and get(0) below works either
        // way because every helper record is 480 wide.
        assertTrue(ids(camA).containsAll(Arrays.asList("a1", "a2")));
        assertEquals(480, (int) camA.get(0).getWidth());
        assertEquals(3, dao.getAll().size());
        // An id with no row, "zz", is dropped from the result rather than failing the lookup.
        assertEquals(Arrays.asList("b1"), ids(dao.loadAllByIds(new String[] {"b1", "zz"})));
        try {
            // A second a1, even with a new time, must raise a constraint error; falling through to
            // the AssertionError means it was stored.
            dao.insertAll(record("a1", "camA", 9));
            throw new AssertionError("a second a1 was stored");
        } catch (SQLiteConstraintException expected) {
        }
    }

    @Test
    public void timeBoundsAreExclusive() {
        dao.insertAll(record("t100", "cam", 100), record("t200", "cam", 200), record("t300", "cam", 300), record("o200", "other", 200));
        // Bounds 100 and 300 exclude t100 and t300, leaving t200, and o200 matches the time but
        // not the device.
        assertEquals(Arrays.asList("t200"), ids(dao.findByDeviceIDAndTime("cam", 100L, 300L)));
        // Widening each bound by one, to 99 and 301, admits all three cam records.
        assertEquals(3, dao.findByDeviceIDAndTime("cam", 99L, 301L).size());
    }

    @Test
    public void updatesFavouriteAndThumbnailOfOneRecord() {
        dao.insertAll(record("r1", "cam", 1), record("r2", "cam", 2));
        dao.updateFavorite("r1", true);
        dao.updateThumbnail("r2", "https://drive/new");
        CacheAlbumRecord r1 = dao.loadAllByIds(new String[] {"r1"}).get(0);
        CacheAlbumRecord r2 = dao.loadAllByIds(new String[] {"r2"}).get(0);
        assertEquals(Boolean.TRUE, r1.getFavorited());
        // r1 keeps its helper thumbnail, so updateFavorite changed no other field.
        assertEquals("https://drive/r1", r1.getThumbnaiLink());
        assertEquals("https://drive/new", r2.getThumbnaiLink());
        // r2 was never marked, so its favourite is still null rather than false.
        assertEquals(null, r2.getFavorited());
    }

    @Test
    public void deletesOneRecordOrADevice() {
        dao.insertAll(record("a1", "camA", 1), record("a2", "camA", 2), record("b1", "camB", 3));
        // A newly built a1 with equal fields removes the stored one, so the caller does not need
        // the object it read back.
        dao.delete(record("a1", "camA", 1));
        assertEquals(Arrays.asList("a2"), ids(dao.findByDeviceID("camA")));
        dao.deleteByDeviceID("camB");
        assertEquals(Arrays.asList("a2"), ids(dao.getAll()));
    }

    /** A file on this phone is dated, to the second, by the stamp before the last underscore of its name. */
    @Test
    public void aLocalFileIsDatedByItsNameToTheSecond() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "hall_20240105_102045_1.jpg");
        new FileOutputStream(file).close();
        CacheAlbumRecord r = new CacheAlbumRecord(RuntimeEnvironment.getApplication(), "hall", DocumentFile.fromFile(file));
        // The expected time is parsed in the default time zone and locale, so it matches only if
        // the record reads the stamp the same way and to whole seconds.
        assertEquals(Long.valueOf(new SimpleDateFormat("yyyyMMdd_HHmmss").parse("20240105_102045").getTime()), r.getCreatedTime());
    }
}

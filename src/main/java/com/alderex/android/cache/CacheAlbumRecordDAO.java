/*
 * Declares the queries Room implements for the cache table. They cover lookup and deletion per
 * device, lookup within a time window, bulk insert, single-row delete, and in-place updates of the
 * favorite flag and thumbnail link.
 */
package com.alderex.android.cache;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface CacheAlbumRecordDAO {
    /**
     * LIKE is not exact equality: % and _ in a device ID act as wildcards, and ASCII letters match
     * regardless of case.
     */
    @Query("SELECT * FROM CacheAlbumRecord WHERE deviceID LIKE :deviceid")
    List<CacheAlbumRecord> findByDeviceID(String deviceid);
    /**
     * Uses the default conflict strategy, so inserting a recordId that already exists fails.
     */
    @Insert
    void insertAll(CacheAlbumRecord... records);
    @Delete
    void delete(CacheAlbumRecord user);
    @Query("DELETE FROM CacheAlbumRecord WHERE deviceID LIKE :deviceid")
    void deleteByDeviceID(String deviceid);
    @Query("SELECT * FROM CacheAlbumRecord")
    List<CacheAlbumRecord> getAll();
    @Query("SELECT * FROM CacheAlbumRecord WHERE recordId IN (:recordIds)")
    List<CacheAlbumRecord> loadAllByIds(String[] recordIds);
    /**
     * Both bounds are exclusive and are compared with the stored epoch milliseconds.
     */
    @Query("SELECT * FROM CacheAlbumRecord WHERE deviceID LIKE :deviceid AND createdTime > :startTime AND createdTime < :endTime")
    List<CacheAlbumRecord> findByDeviceIDAndTime(String deviceid,Long startTime, Long endTime);
    /**
     * recordid reaches the recordId column because SQLite column names ignore case.
     */
    @Query("UPDATE CacheAlbumRecord SET favorited = :favorite WHERE recordid LIKE :record")
    void updateFavorite(String record,Boolean favorite);
    @Query("UPDATE CacheAlbumRecord SET thumbnaiLink = :thumbnail WHERE recordid LIKE :record")
    void updateThumbnail(String record,String thumbnail);
}

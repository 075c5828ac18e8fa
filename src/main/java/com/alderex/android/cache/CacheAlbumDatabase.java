/*
 * Declares the Room database that stores CacheAlbumRecord rows in a file named AlbumCache at
 * schema version 4. It hands out one shared instance, built on first request.
 */
package com.alderex.android.cache;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {CacheAlbumRecord.class}, version = 4)
public abstract class CacheAlbumDatabase extends RoomDatabase {
    public abstract CacheAlbumRecordDAO cacheAlbumRecordDAO();
    private static CacheAlbumDatabase instance;
    // The instance is built from the application context, so the cached database never holds on to
    // the caller's context.
    public static CacheAlbumDatabase getInstance(Context context){
        if(instance == null){
            instance = Room.databaseBuilder(
                    context.getApplicationContext(),
                    CacheAlbumDatabase.class,
                    "AlbumCache")
                    .build();
        }
        return instance;
    }
}

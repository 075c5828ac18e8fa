/*
 * Supplies the concrete database behind CacheAlbumDatabase. It provides an open helper whose
 * delegate creates, drops and validates the CacheAlbumRecord table, an invalidation tracker
 * watching that table, a method that empties it, and a lazily built DAO. Room calls
 * createOpenHelper and createInvalidationTracker while it initializes. The delegate callbacks then
 * run when the file is created, opened or migrated, and onOpen stores the live database in
 * mDatabase. The hash inserted into room_master_table is the same string passed to RoomOpenHelper,
 * which ties a stored file to this schema.
 */
package com.alderex.android.cache;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class CacheAlbumDatabase_Impl extends CacheAlbumDatabase {
  /**
   * Volatile, so the unlocked first read in cacheAlbumRecordDAO sees a DAO that another thread
   * fully built under the lock.
   */
  private volatile CacheAlbumRecordDAO _cacheAlbumRecordDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate version 4 matches the @Database version. RoomOpenHelper uses these callbacks either
    // to build a fresh file or to check one after migration.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Types and nullability here must agree with validateMigration below. Only recordId is NOT
        // NULL, and it is the sole primary key. The boxed Integer, Long and Boolean fields become
        // nullable INTEGER columns.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CacheAlbumRecord` (`recordId` TEXT NOT NULL, `width` INTEGER, `height` INTEGER, `name` TEXT, `thumbnaiLink` TEXT, `mimeType` TEXT, `createdTime` INTEGER, `duration` INTEGER, `length` INTEGER, `deviceID` TEXT, `favorited` INTEGER, PRIMARY KEY(`recordId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row at id 42 that holds this schema's identity hash.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7d62add59211ed21f04fff99ce268f65')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the app table is dropped. If createAllTables runs afterwards, its INSERT OR REPLACE
        // overwrites the existing hash row.
        _db.execSQL("DROP TABLE IF EXISTS `CacheAlbumRecord`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds any callbacks registered on the builder and may be null. The builder in
        // CacheAlbumDatabase registers none.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) mCallbacks.get(_i)).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the open database for RoomDatabase's own use, then sets up the invalidation
        // tracker on it before any registered callback sees it.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) mCallbacks.get(_i)).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Builds the expected schema by hand. Each Column takes a name, an SQL type, a NOT NULL
        // flag, and its position in the primary key, where 0 means it is not part of the key.
        final HashMap<String, TableInfo.Column> _columnsCacheAlbumRecord = new HashMap<String, TableInfo.Column>(11);
        _columnsCacheAlbumRecord.put("recordId", new TableInfo.Column("recordId", "TEXT", true, 1));
        _columnsCacheAlbumRecord.put("width", new TableInfo.Column("width", "INTEGER", false, 0));
        _columnsCacheAlbumRecord.put("height", new TableInfo.Column("height", "INTEGER", false, 0));
        _columnsCacheAlbumRecord.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsCacheAlbumRecord.put("thumbnaiLink", new TableInfo.Column("thumbnaiLink", "TEXT", false, 0));
        _columnsCacheAlbumRecord.put("mimeType", new TableInfo.Column("mimeType", "TEXT", false, 0));
        _columnsCacheAlbumRecord.put("createdTime", new TableInfo.Column("createdTime", "INTEGER", false, 0));
        _columnsCacheAlbumRecord.put("duration", new TableInfo.Column("duration", "INTEGER", false, 0));
        _columnsCacheAlbumRecord.put("length", new TableInfo.Column("length", "INTEGER", false, 0));
        _columnsCacheAlbumRecord.put("deviceID", new TableInfo.Column("deviceID", "TEXT", false, 0));
        _columnsCacheAlbumRecord.put("favorited", new TableInfo.Column("favorited", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCacheAlbumRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCacheAlbumRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCacheAlbumRecord = new TableInfo("CacheAlbumRecord", _columnsCacheAlbumRecord, _foreignKeysCacheAlbumRecord, _indicesCacheAlbumRecord);
        // Reads the real table from the file and compares its columns, foreign keys and indices.
        // Any mismatch, such as a nullable recordId or a missing favorited column, stops the open
        // with both descriptions in the message.
        final TableInfo _existingCacheAlbumRecord = TableInfo.read(_db, "CacheAlbumRecord");
        if (! _infoCacheAlbumRecord.equals(_existingCacheAlbumRecord)) {
          throw new IllegalStateException("Migration didn't properly handle CacheAlbumRecord(com.alderex.android.cache.CacheAlbumRecord).\n"
                  + " Expected:\n" + _infoCacheAlbumRecord + "\n"
                  + " Found:\n" + _existingCacheAlbumRecord);
        }
      }
    }, "7d62add59211ed21f04fff99ce268f65", "e32d70f76e7287a47baa7da0bcfc769d");
    // Uses the file name from the builder, which is AlbumCache here.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The file is not opened yet; the helper opens it, and runs the callbacks above, on first
    // access to a readable or writable database.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so both maps are empty and only CacheAlbumRecord is
    // observed for changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "CacheAlbumRecord");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the delete, checkpoint and vacuum below all
    // run synchronously.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `CacheAlbumRecord`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends, even if the delete threw. A full WAL checkpoint moves
      // pending pages into the main file, and VACUUM then shrinks that file. VACUUM cannot run
      // inside a transaction, so it is skipped while an outer transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public CacheAlbumRecordDAO cacheAlbumRecordDAO() {
    // Double-checked locking: once the DAO exists, the first read skips the lock, and the second
    // check under the lock stops two threads from each creating one.
    if (_cacheAlbumRecordDAO != null) {
      return _cacheAlbumRecordDAO;
    } else {
      synchronized(this) {
        if(_cacheAlbumRecordDAO == null) {
          _cacheAlbumRecordDAO = new CacheAlbumRecordDAO_Impl(this);
        }
        return _cacheAlbumRecordDAO;
      }
    }
  }
}

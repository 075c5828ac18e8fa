/*
 * Maps CacheAlbumRecord objects to and from the CacheAlbumRecord table. The constructor compiles
 * one insertion adapter, one deletion adapter and three shared statements against the given
 * database. Each write binds its values, runs in its own transaction and, for a shared statement,
 * hands the statement back afterwards. Each read builds a RoomSQLiteQuery and passes it to
 * __query, which turns the cursor rows into records and frees the query. Columns are written in
 * the same order the reads expect, and a null value is always bound as SQL NULL.
 */
package com.alderex.android.cache;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * The DAO for CacheAlbumRecordDAO, written by hand in the form Room 2.1.0 generates, since no
 * annotation processor runs in this build. Every value is bound as a statement parameter.
 */
@SuppressWarnings("unchecked")
public final class CacheAlbumRecordDAO_Impl implements CacheAlbumRecordDAO {
  /**
   * Every adapter and statement below is compiled against this database, and every write runs
   * inside one of its transactions.
   */
  private final RoomDatabase __db;

  /**
   * INSERT OR ABORT makes a row that breaks a constraint fail the statement with an exception
   * instead of replacing the existing row.
   */
  private final EntityInsertionAdapter __insertionAdapterOfCacheAlbumRecord;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfCacheAlbumRecord;

  /**
   * Shared statements are compiled once and reused across calls, so every acquire() must be paired
   * with a release().
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByDeviceID;

  private final SharedSQLiteStatement __preparedStmtOfUpdateFavorite;

  private final SharedSQLiteStatement __preparedStmtOfUpdateThumbnail;

  public CacheAlbumRecordDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCacheAlbumRecord = new EntityInsertionAdapter<CacheAlbumRecord>(__db) {
      @Override
      public String createQuery() {
        // The eleven column names must stay in the same order as the bind indices 1 to 11 below.
        return "INSERT OR ABORT INTO `CacheAlbumRecord`(`recordId`,`width`,`height`,`name`,`thumbnaiLink`,`mimeType`,`createdTime`,`duration`,`length`,`deviceID`,`favorited`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CacheAlbumRecord value) {
        bindString(stmt, 1, value.getRecordId());
        // The Integer is widened to long for binding, and a null width is stored as NULL rather
        // than 0.
        bindLong(stmt, 2, value.getWidth() == null ? null : (long) value.getWidth());
        bindLong(stmt, 3, value.getHeight() == null ? null : (long) value.getHeight());
        bindString(stmt, 4, value.getName());
        bindString(stmt, 5, value.getThumbnaiLink());
        bindString(stmt, 6, value.getMimeType());
        bindLong(stmt, 7, value.getCreatedTime());
        bindLong(stmt, 8, value.getDuration());
        bindLong(stmt, 9, value.getLength());
        bindString(stmt, 10, value.getDeviceID());
        // A Boolean is stored as 1 or 0, and null as NULL; __query reads it back with != 0.
        bindLong(stmt, 11, value.getFavorited() == null ? null : (value.getFavorited() ? 1L : 0L));
      }
    };
    this.__deletionAdapterOfCacheAlbumRecord = new EntityDeletionOrUpdateAdapter<CacheAlbumRecord>(__db) {
      @Override
      public String createQuery() {
        // Only the recordId of the passed record is used; its other fields play no part in
        // choosing the row.
        return "DELETE FROM `CacheAlbumRecord` WHERE `recordId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CacheAlbumRecord value) {
        bindString(stmt, 1, value.getRecordId());
      }
    };
    this.__preparedStmtOfDeleteByDeviceID = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // SQLite's LIKE ignores ASCII case, and any % or _ in the bound argument acts as a
        // wildcard.
        return "DELETE FROM CacheAlbumRecord WHERE deviceID LIKE ?";
      }
    };
    this.__preparedStmtOfUpdateFavorite = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // SQLite column names are case-insensitive, so recordid here names the recordId column.
        return "UPDATE CacheAlbumRecord SET favorited = ? WHERE recordid LIKE ?";
      }
    };
    this.__preparedStmtOfUpdateThumbnail = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE CacheAlbumRecord SET thumbnaiLink = ? WHERE recordid LIKE ?";
      }
    };
  }

  /**
   * A null string takes the bindNull branch, so the column gets SQL NULL.
   */
  private static void bindString(SupportSQLiteProgram stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  /**
   * This takes a boxed Long so that callers can pass nullable Integer, Long or Boolean-derived
   * values directly.
   */
  private static void bindLong(SupportSQLiteProgram stmt, int index, Long value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindLong(index, value);
    }
  }

  @Override
  public void insertAll(final CacheAlbumRecord... records) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All records go in under one transaction. If, say, the second of three fails, the exception
      // skips setTransactionSuccessful, endTransaction rolls back, and none of the three rows
      // remain.
      __insertionAdapterOfCacheAlbumRecord.insert(records);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final CacheAlbumRecord user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A record whose recordId matches no row deletes nothing and raises no error.
      __deletionAdapterOfCacheAlbumRecord.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByDeviceID(final String deviceid) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction starts and released in finally after it
    // ends, so it goes back to the pool even when the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByDeviceID.acquire();
    __db.beginTransaction();
    try {
      bindString(_stmt, 1, deviceid);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByDeviceID.release(_stmt);
    }
  }

  @Override
  public void updateFavorite(final String record, final Boolean favorite) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFavorite.acquire();
    __db.beginTransaction();
    try {
      // A null favorite sets the column to NULL rather than to false.
      bindLong(_stmt, 1, favorite == null ? null : (favorite ? 1L : 0L));
      bindString(_stmt, 2, record);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateFavorite.release(_stmt);
    }
  }

  @Override
  public void updateThumbnail(final String record, final String thumbnail) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateThumbnail.acquire();
    __db.beginTransaction();
    try {
      bindString(_stmt, 1, thumbnail);
      bindString(_stmt, 2, record);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateThumbnail.release(_stmt);
    }
  }

  @Override
  public List<CacheAlbumRecord> findByDeviceID(final String deviceid) {
    // A null deviceid binds NULL, and LIKE NULL is never true, so the list comes back empty.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM CacheAlbumRecord WHERE deviceID LIKE ?", 1);
    bindString(_statement, 1, deviceid);
    return __query(_statement);
  }

  @Override
  public List<CacheAlbumRecord> getAll() {
    return __query(RoomSQLiteQuery.acquire("SELECT * FROM CacheAlbumRecord", 0));
  }

  @Override
  public List<CacheAlbumRecord> loadAllByIds(final String[] recordIds) {
    // This builds one placeholder per id. For example, three ids give "recordId IN (?,?,?)" with
    // arguments 1 to 3, and an empty array gives "IN ()", which SQLite accepts and which matches
    // no row.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM CacheAlbumRecord WHERE recordId IN (");
    // A null array fails here with a NullPointerException.
    final int _inputSize = recordIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _inputSize);
    int _argIndex = 1;
    for (String _item : recordIds) {
      // A null element binds NULL, which never matches inside IN.
      bindString(_statement, _argIndex, _item);
      _argIndex++;
    }
    return __query(_statement);
  }

  @Override
  public List<CacheAlbumRecord> findByDeviceIDAndTime(final String deviceid, final Long startTime, final Long endTime) {
    // Both bounds are exclusive. With start 100 and end 200, rows at 100 and 200 are left out and
    // 101 to 199 are kept. A null bound compares as NULL and returns no rows.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM CacheAlbumRecord WHERE deviceID LIKE ? AND createdTime > ? AND createdTime < ?", 3);
    bindString(_statement, 1, deviceid);
    bindLong(_statement, 2, startTime);
    bindLong(_statement, 3, endTime);
    return __query(_statement);
  }

  /**
   * All four reads share this method. It closes the cursor and releases the query in finally, so
   * the caller must not reuse the statement afterwards.
   */
  private List<CacheAlbumRecord> __query(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Column positions are looked up once by name before the loop, and a missing column throws
      // here before any row is read.
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "recordId");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfThumbnaiLink = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnaiLink");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
      final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createdTime");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
      final int _cursorIndexOfDeviceID = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceID");
      final int _cursorIndexOfFavorited = CursorUtil.getColumnIndexOrThrow(_cursor, "favorited");
      final List<CacheAlbumRecord> _result = new ArrayList<CacheAlbumRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CacheAlbumRecord _item = new CacheAlbumRecord();
        _item.setRecordId(_cursor.getString(_cursorIndexOfRecordId));
        // The isNull check keeps a NULL column as null rather than letting getInt report a number
        // for it.
        _item.setWidth(_cursor.isNull(_cursorIndexOfWidth) ? null : _cursor.getInt(_cursorIndexOfWidth));
        _item.setHeight(_cursor.isNull(_cursorIndexOfHeight) ? null : _cursor.getInt(_cursorIndexOfHeight));
        _item.setName(_cursor.getString(_cursorIndexOfName));
        _item.setThumbnaiLink(_cursor.getString(_cursorIndexOfThumbnaiLink));
        _item.setMimeType(_cursor.getString(_cursorIndexOfMimeType));
        _item.setCreatedTime(_cursor.isNull(_cursorIndexOfCreatedTime) ? null : _cursor.getLong(_cursorIndexOfCreatedTime));
        _item.setDuration(_cursor.isNull(_cursorIndexOfDuration) ? null : _cursor.getLong(_cursorIndexOfDuration));
        _item.setLength(_cursor.isNull(_cursorIndexOfLength) ? null : _cursor.getLong(_cursorIndexOfLength));
        _item.setDeviceID(_cursor.getString(_cursorIndexOfDeviceID));
        // Any nonzero stored value reads back as true.
        _item.setFavorited(_cursor.isNull(_cursorIndexOfFavorited) ? null : _cursor.getInt(_cursorIndexOfFavorited) != 0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}

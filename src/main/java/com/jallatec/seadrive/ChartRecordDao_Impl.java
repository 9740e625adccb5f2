/*
 * Stores and reads ChartRecord rows through Room, with each row addressed in SQL by its chartId
 * and holding a nullable download flag and byte count. The constructor builds one insert, one
 * delete and one update adapter over the shared RoomDatabase. Each write method wraps its adapter
 * call in a transaction that commits only if the call returns normally. Each read binds a chartId
 * into a pooled query and maps the cursor back to a ChartRecord or a boolean, closing the cursor
 * and releasing the query on every exit.
 */
package com.jallatec.seadrive;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ChartRecordDao_Impl implements ChartRecordDao {
  private final RoomDatabase __db;

  // The adapters are built once here and reused; each supplies its SQL through createQuery and its
  // values through bind.
  private final EntityInsertionAdapter<ChartRecord> __insertionAdapterOfChartRecord;

  private final EntityDeletionOrUpdateAdapter<ChartRecord> __deletionAdapterOfChartRecord;

  private final EntityDeletionOrUpdateAdapter<ChartRecord> __updateAdapterOfChartRecord;

  public ChartRecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChartRecord = new EntityInsertionAdapter<ChartRecord>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict fail the statement with an exception instead of
        // replacing the existing row.
        return "INSERT OR ABORT INTO `ChartRecord` (`chartId`,`isDownloaded`,`chartBytes`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChartRecord value) {
        // The bound positions follow the column list above: 1 is chartId, 2 is isDownloaded and 3
        // is chartBytes.
        if (value.getChartId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getChartId());
        }
        final Integer _tmp;
        // SQLite stores the flag as an integer: true becomes 1 and false becomes 0. A null flag
        // stays NULL rather than defaulting to false.
        _tmp = value.isDownloaded() == null ? null : (value.isDownloaded() ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        if (value.getChartBytes() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getChartBytes());
        }
      }
    };
    this.__deletionAdapterOfChartRecord = new EntityDeletionOrUpdateAdapter<ChartRecord>(__db) {
      @Override
      public String createQuery() {
        // Only chartId is bound, so a record deletes the row that shares its chartId whatever its
        // other fields hold.
        return "DELETE FROM `ChartRecord` WHERE `chartId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChartRecord value) {
        if (value.getChartId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getChartId());
        }
      }
    };
    this.__updateAdapterOfChartRecord = new EntityDeletionOrUpdateAdapter<ChartRecord>(__db) {
      @Override
      public String createQuery() {
        // The same getter fills the new chartId and the WHERE parameter. An update can therefore
        // rewrite the flag and the size, but it never moves a row to another chartId.
        return "UPDATE OR ABORT `ChartRecord` SET `chartId` = ?,`isDownloaded` = ?,`chartBytes` = ? WHERE `chartId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChartRecord value) {
        if (value.getChartId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getChartId());
        }
        final Integer _tmp;
        _tmp = value.isDownloaded() == null ? null : (value.isDownloaded() ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        if (value.getChartBytes() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getChartBytes());
        }
        // Position 4 is the WHERE parameter, so the row is matched by the record's current
        // chartId.
        if (value.getChartId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getChartId());
        }
      }
    };
  }

  @Override
  public void insertAll(final ChartRecord... chartRecord) {
    __db.assertNotSuspendingTransaction();
    // All records passed in one call are inserted together. If any insert throws,
    // setTransactionSuccessful is skipped and endTransaction rolls back the whole batch.
    __db.beginTransaction();
    try {
      __insertionAdapterOfChartRecord.insert(chartRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ChartRecord chartRecord) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count of removed rows is dropped, so deleting a record that has no matching row
      // completes silently.
      __deletionAdapterOfChartRecord.handle(chartRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateChartRecord(final ChartRecord... chartRecord) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The records are updated one after another inside one transaction. A record whose chartId
      // matches no row changes nothing and raises no error.
      __updateAdapterOfChartRecord.handleMultiple(chartRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public ChartRecord findByChartId(final String chartId) {
    // LIMIT 1 stops at the first match. With no match, the method returns null instead of
    // throwing.
    final String _sql = "SELECT * FROM  ChartRecord WHERE chartId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null chartId binds SQL NULL, and "chartId = NULL" is never true in SQL, so the lookup
    // returns null.
    if (chartId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, chartId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, so a schema missing any of the three names makes this throw
      // rather than read the wrong column.
      final int _cursorIndexOfChartId = CursorUtil.getColumnIndexOrThrow(_cursor, "chartId");
      final int _cursorIndexOfIsDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "isDownloaded");
      final int _cursorIndexOfChartBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "chartBytes");
      final ChartRecord _result;
      if(_cursor.moveToFirst()) {
        final String _tmpChartId;
        if (_cursor.isNull(_cursorIndexOfChartId)) {
          _tmpChartId = null;
        } else {
          _tmpChartId = _cursor.getString(_cursorIndexOfChartId);
        }
        final Boolean _tmpIsDownloaded;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsDownloaded)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsDownloaded);
        }
        // Any nonzero integer reads back as true. For example, a stored 2 yields true, 0 yields
        // false and NULL yields null.
        _tmpIsDownloaded = _tmp == null ? null : _tmp != 0;
        final Long _tmpChartBytes;
        if (_cursor.isNull(_cursorIndexOfChartBytes)) {
          _tmpChartBytes = null;
        } else {
          _tmpChartBytes = _cursor.getLong(_cursorIndexOfChartBytes);
        }
        _result = new ChartRecord(_tmpChartId,_tmpIsDownloaded,_tmpChartBytes);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // These cleanups run even when mapping throws; release hands the query back to Room's pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean exists(final String chartId) {
    // EXISTS yields one row holding 0 or 1, so the value is read from column 0 without a name
    // lookup.
    final String _sql = "SELECT EXISTS (SELECT 1 FROM ChartRecord WHERE chartId = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (chartId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, chartId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        // A cursor with no row is taken as "not present".
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // An empty list means the entity needs no type converters.
    return Collections.emptyList();
  }
}

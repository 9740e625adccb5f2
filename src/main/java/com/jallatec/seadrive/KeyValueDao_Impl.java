/*
 * Persists key/value string pairs in the KeyValue table through Room. Writes address a row by its
 * integer uid, while reads look it up by keyName. The constructor builds three adapters holding
 * the insert, delete and update SQL, and insertAll, delete and updateKeyValue each run theirs in a
 * transaction on the shared RoomDatabase. findByKey and exists bind a keyName into pooled queries
 * and turn the cursor into a KeyValue or a boolean. To change a stored value, a caller fetches the
 * row with findByKey and passes back an object that keeps the fetched uid.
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
public final class KeyValueDao_Impl implements KeyValueDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<KeyValue> __insertionAdapterOfKeyValue;

  private final EntityDeletionOrUpdateAdapter<KeyValue> __deletionAdapterOfKeyValue;

  private final EntityDeletionOrUpdateAdapter<KeyValue> __updateAdapterOfKeyValue;

  public KeyValueDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfKeyValue = new EntityInsertionAdapter<KeyValue>(__db) {
      @Override
      public String createQuery() {
        // A conflicting row makes the insert throw instead of overwriting it. Inside insertAll,
        // that discards every record of the call.
        return "INSERT OR ABORT INTO `KeyValue` (`uid`,`keyName`,`value`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, KeyValue value) {
        // A null uid is bound as SQL NULL, not as zero.
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getUid());
        }
        if (value.getKeyName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getKeyName());
        }
        if (value.getValue() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getValue());
        }
      }
    };
    this.__deletionAdapterOfKeyValue = new EntityDeletionOrUpdateAdapter<KeyValue>(__db) {
      @Override
      public String createQuery() {
        // Deletion matches on uid alone, so a KeyValue carrying only a keyName and a null uid
        // removes nothing.
        return "DELETE FROM `KeyValue` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, KeyValue value) {
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getUid());
        }
      }
    };
    this.__updateAdapterOfKeyValue = new EntityDeletionOrUpdateAdapter<KeyValue>(__db) {
      @Override
      public String createQuery() {
        // The same uid fills the SET and the WHERE parameter, so an update can change keyName and
        // value but leaves uid as it was.
        return "UPDATE OR ABORT `KeyValue` SET `uid` = ?,`keyName` = ?,`value` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, KeyValue value) {
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getUid());
        }
        if (value.getKeyName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getKeyName());
        }
        if (value.getValue() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getValue());
        }
        // A null uid in this WHERE position matches no row, so the update then changes nothing.
        if (value.getUid() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getUid());
        }
      }
    };
  }

  @Override
  public void insertAll(final KeyValue... keyValue) {
    // This check fails if the thread is already inside a suspending Room transaction, before the
    // blocking work starts.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The transaction makes the whole varargs batch commit, or roll back, as one.
      __insertionAdapterOfKeyValue.insert(keyValue);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final KeyValue keyValue) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The deleted-row count is ignored, so a missing row goes unreported.
      __deletionAdapterOfKeyValue.handle(keyValue);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateKeyValue(final KeyValue... keyValue) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If any record's update throws, the updates already applied in this call are rolled back
      // too.
      __updateAdapterOfKeyValue.handleMultiple(keyValue);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public KeyValue findByKey(final String keyName) {
    // If several rows share a keyName, LIMIT 1 returns only one of them, and there is no ORDER BY
    // to say which.
    final String _sql = "SELECT * FROM KeyValue WHERE keyName = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Passing null binds NULL, which never equals anything in SQL, so the result is null.
    if (keyName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfKeyName = CursorUtil.getColumnIndexOrThrow(_cursor, "keyName");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final KeyValue _result;
      if(_cursor.moveToFirst()) {
        final Integer _tmpUid;
        // Each column is checked with isNull first, because getInt returns a primitive and cannot
        // carry NULL. A NULL uid therefore stays null.
        if (_cursor.isNull(_cursorIndexOfUid)) {
          _tmpUid = null;
        } else {
          _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        }
        final String _tmpKeyName;
        if (_cursor.isNull(_cursorIndexOfKeyName)) {
          _tmpKeyName = null;
        } else {
          _tmpKeyName = _cursor.getString(_cursorIndexOfKeyName);
        }
        final String _tmpValue;
        if (_cursor.isNull(_cursorIndexOfValue)) {
          _tmpValue = null;
        } else {
          _tmpValue = _cursor.getString(_cursorIndexOfValue);
        }
        _result = new KeyValue(_tmpUid,_tmpKeyName,_tmpValue);
      } else {
        // No matching row yields null, so callers must check the result before using it.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean exists(final String keyName) {
    // The subquery stops at the first row with this keyName. The outer EXISTS returns 1 if such a
    // row exists and 0 if not.
    final String _sql = "SELECT EXISTS (SELECT 1 FROM KeyValue WHERE keyName = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (keyName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyName);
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
        _result = false;
      }
      return _result;
    } finally {
      // Both cleanups run on every exit, including an exception while reading.
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // No converters are needed because every column is a plain integer or string.
    return Collections.emptyList();
  }
}

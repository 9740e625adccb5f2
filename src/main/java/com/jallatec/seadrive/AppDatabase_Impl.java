/*
 * Builds the SQLite open helper that creates the KeyValue and ChartRecord tables, plus a one-row
 * master table holding the schema identity hash, and sets up invalidation tracking for both
 * tables. onOpen records the opened database and starts the tracker on it. Each DAO is built on
 * first request and then reused. clearAllTables empties both tables in one transaction.
 */
package com.jallatec.seadrive;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.Set;

/**
 * Room's implementation of AppDatabase, which Room.databaseBuilder loads by name: it creates the
 * KeyValue and ChartRecord tables and hands out the DAO implementations.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Stored in room_master_table when the tables are created, and passed to RoomOpenHelper as both
  // identity and legacy hash so it can be compared with the stored value on open.
  private static final String IDENTITY_HASH = "6c1b0e7f3a5d4b2e9f8a7c6d5e4f3a2b";

  // Volatile so the unlocked first check in keyValueDao sees a DAO fully built by another thread;
  // _chartRecordDao works the same way.
  private volatile KeyValueDao _keyValueDao;

  private volatile ChartRecordDao _chartRecordDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `KeyValue` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT, `keyName` TEXT, `value` TEXT)");
        // In this table only chartId, the primary key, is NOT NULL; isDownloaded holds
        // ChartRecord's Boolean as an INTEGER 0 or 1.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ChartRecord` (`chartId` TEXT NOT NULL, `isDownloaded` INTEGER, `chartBytes` INTEGER, PRIMARY KEY(`chartId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id 42 with INSERT OR REPLACE keeps a single master row even if this runs
        // again.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(?, ?)", new Object[] {42, IDENTITY_HASH});
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `KeyValue`");
        db.execSQL("DROP TABLE IF EXISTS `ChartRecord`");
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // No shadow tables or views exist, so both maps stay empty and only the two table names are
    // observed.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "KeyValue", "ChartRecord");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction. endTransaction in finally commits only if
      // setTransactionSuccessful was reached, so an exception in either delete leaves both tables
      // as they were.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `KeyValue`");
      _db.execSQL("DELETE FROM `ChartRecord`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(KeyValueDao.class, KeyValueDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ChartRecordDao.class, ChartRecordDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public KeyValueDao keyValueDao() {
    // Double-checked locking: once the DAO is set it is returned without taking the lock, and the
    // second check under the lock keeps two threads from each building one.
    if (_keyValueDao != null) {
      return _keyValueDao;
    }
    synchronized (this) {
      if (_keyValueDao == null) {
        _keyValueDao = new KeyValueDao_Impl(this);
      }
      return _keyValueDao;
    }
  }

  @Override
  public ChartRecordDao chartRecordDao() {
    if (_chartRecordDao != null) {
      return _chartRecordDao;
    }
    synchronized (this) {
      if (_chartRecordDao == null) {
        _chartRecordDao = new ChartRecordDao_Impl(this);
      }
      return _chartRecordDao;
    }
  }
}

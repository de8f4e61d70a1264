/*
 * Concrete HistoryDatabase that Room.databaseBuilder returns. Its open delegate creates, drops and
 * validates the Publish table at schema version 1. Its invalidation tracker watches Publish so
 * that Flow queries run again after writes, and publishDao lazily builds one PublishDao_Impl bound
 * to this database. The column list appears twice, in the CREATE statement and in the validation
 * map, and both must match the fields of Publish.
 */
package com.evrenia.hassalarm.history;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class HistoryDatabase_Impl extends HistoryDatabase {
  private volatile PublishDao _publishDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Version 1 must equal the version in HistoryDatabase's @Database; the identity string here is
    // the same one createAllTables stores, and Room compares the two when it opens an existing
    // file.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "4bb51770684233f7417df16ba074ed67", "4bb51770684233f7417df16ba074ed67") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // successful is a Boolean kept as INTEGER 0 or 1; the nullable Kotlin fields are the
        // columns without NOT NULL; AUTOINCREMENT keeps SQLite from reusing the ids of deleted
        // rows.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `Publish` (`timestamp` INTEGER NOT NULL, `successful` INTEGER NOT NULL, `triggerTimestamp` INTEGER, `errorMessage` TEXT, `creatorPackage` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed key with OR REPLACE keeps room_master_table at a single row.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4bb51770684233f7417df16ba074ed67')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `Publish`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Starts change tracking on each open, which the Flow from getAll depends on to emit
        // again.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(@NonNull final SQLiteConnection connection) {
        // Each column records its name, type, NOT NULL flag and primary key position, so only id,
        // at position 1, is a key.
        final Map<String, TableInfo.Column> _columnsPublish = new HashMap<String, TableInfo.Column>(6);
        _columnsPublish.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublish.put("successful", new TableInfo.Column("successful", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublish.put("triggerTimestamp", new TableInfo.Column("triggerTimestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublish.put("errorMessage", new TableInfo.Column("errorMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublish.put("creatorPackage", new TableInfo.Column("creatorPackage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublish.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysPublish = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesPublish = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPublish = new TableInfo("Publish", _columnsPublish, _foreignKeysPublish, _indicesPublish);
        // Read back from the open file; a difference in the columns or keys fails validation.
        final TableInfo _existingPublish = TableInfo.read(connection, "Publish");
        if (!_infoPublish.equals(_existingPublish)) {
          // The message holds both descriptions, so the differing column can be found by comparing
          // them.
          return new RoomOpenDelegate.ValidationResult(false, "Publish(com.evrenia.hassalarm.history.Publish).\n"
                  + " Expected:\n" + _infoPublish + "\n"
                  + " Found:\n" + _existingPublish);
        }
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Publish is the only table watched; with no views or shadow tables, both maps stay empty.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Publish");
  }

  @Override
  public void clearAllTables() {
    super.performClear(false, "Publish");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PublishDao.class, PublishDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public PublishDao publishDao() {
    // Checked twice around the lock with the volatile field, so concurrent first calls still share
    // one PublishDao_Impl.
    if (_publishDao != null) {
      return _publishDao;
    } else {
      synchronized(this) {
        if(_publishDao == null) {
          _publishDao = new PublishDao_Impl(this);
        }
        return _publishDao;
      }
    }
  }
}

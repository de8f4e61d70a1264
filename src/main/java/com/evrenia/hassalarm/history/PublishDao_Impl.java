/*
 * Room-backed storage for Publish records: inserting arrays of them, streaming all rows newest
 * first, and deleting every row. Inserts and deletes are suspend calls run through
 * DBUtil.performSuspending and finished through the Continuation. The query returns a Flow from
 * FlowUtil that re-runs it when the "publish" table changes. One RoomDatabase and one insert
 * adapter, both set in the constructor, are shared by every call.
 */
package com.evrenia.hassalarm.history;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class PublishDao_Impl implements PublishDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<Publish> __insertAdapterOfPublish;

  public PublishDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfPublish = new EntityInsertAdapter<Publish>() {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif turns an id of 0 into NULL so SQLite assigns a fresh rowid: a new Publish with id
        // 0 gets a generated id, while one with id 5 is stored as 5. OR ABORT makes a clashing id
        // fail the insert. The column order here must match the bind indexes 1 to 6 below.
        return "INSERT OR ABORT INTO `Publish` (`timestamp`,`successful`,`triggerTimestamp`,`errorMessage`,`creatorPackage`,`id`) VALUES (?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final Publish entity) {
        statement.bindLong(1, entity.getTimestamp());
        // Booleans are stored as the integers 1 or 0. On reading, any nonzero value counts as
        // true.
        final int _tmp = entity.getSuccessful() ? 1 : 0;
        statement.bindLong(2, _tmp);
        // Nullable fields are bound as SQL NULL rather than passed through, because bindLong and
        // bindText take only non-null values.
        if (entity.getTriggerTimestamp() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getTriggerTimestamp());
        }
        if (entity.getErrorMessage() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getErrorMessage());
        }
        if (entity.getCreatorPackage() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getCreatorPackage());
        }
        statement.bindLong(6, entity.getId());
      }
    };
  }

  @Override
  @Nullable
  public Object insertAll(@NonNull final Publish[] publish,
      @NonNull final Continuation<? super Unit> $completion) {
    // The arguments ask for a writable connection inside a transaction. The whole array is written
    // in one transaction, so if one row aborts, the exception ends the call and no row of that
    // batch is kept.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfPublish.insert(_connection, publish);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  @NonNull
  public Flow<List<Publish>> getAll() {
    final String _sql = "SELECT * FROM publish ORDER BY timestamp DESC";
    return FlowUtil.createFlow(__db, false, new String[] {"publish"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column positions are looked up by name once per query run rather than assumed from
        // SELECT *, and a missing column throws.
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfSuccessful = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "successful");
        final int _columnIndexOfTriggerTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "triggerTimestamp");
        final int _columnIndexOfErrorMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "errorMessage");
        final int _columnIndexOfCreatorPackage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "creatorPackage");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final List<Publish> _result = new ArrayList<Publish>();
        while (_stmt.step()) {
          final long _tmpTimestamp;
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp);
          final boolean _tmpSuccessful;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfSuccessful));
          _tmpSuccessful = _tmp != 0;
          final Long _tmpTriggerTimestamp;
          if (_stmt.isNull(_columnIndexOfTriggerTimestamp)) {
            _tmpTriggerTimestamp = null;
          } else {
            _tmpTriggerTimestamp = _stmt.getLong(_columnIndexOfTriggerTimestamp);
          }
          final String _tmpErrorMessage;
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null;
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage);
          }
          final String _tmpCreatorPackage;
          if (_stmt.isNull(_columnIndexOfCreatorPackage)) {
            _tmpCreatorPackage = null;
          } else {
            _tmpCreatorPackage = _stmt.getText(_columnIndexOfCreatorPackage);
          }
          // The id is not a constructor argument, so it is read and set on the item afterwards.
          final Publish _item = new Publish(_tmpTimestamp,_tmpSuccessful,_tmpTriggerTimestamp,_tmpErrorMessage,_tmpCreatorPackage);
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          _item.setId(_tmpId);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even when reading a row throws.
        _stmt.close();
      }
    });
  }

  @Override
  @Nullable
  public Object deleteAll(@NonNull final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM publish";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // A single step runs the DELETE, which returns no rows.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return Unit.INSTANCE;
    }, $completion);
  }

  // The list is empty because every column maps straight to a long, Long, boolean or String, so no
  // type converter is needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

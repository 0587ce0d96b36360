/*
 * Saves, updates, deletes and reads FileLog rows in a Room database. When a Sentry span is active,
 * each operation runs inside a child span of it. The constructor prepares three reusable write
 * statements, and each suspend method hands a Callable to CoroutinesRoom.execute. Writes run in a
 * transaction. Each read binds its arguments to a RoomSQLiteQuery, maps cursor rows into FileLog
 * objects and releases the query after one run. observeAllLogs instead returns LiveData that runs
 * its query again whenever the FileLog table changes. upsert holds no SQL of its own and passes
 * the call to the interface's DefaultImpls.
 */
package app.filelist;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.lifecycle.LiveData;

import io.sentry.ISpan;
import io.sentry.Sentry;
import io.sentry.SpanStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import kotlin.coroutines.Continuation;

import kotlin.Unit;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FileLogDaoImpl implements FileLogDao {
    // The database that every statement, query and transaction in this class runs against. The
    // three statement holders below are bound to it, so they must not be used with another
    // database.
    private final RoomDatabase __db;

    // Turns a FileLog into one INSERT. Because the statement uses OR ABORT, a constraint conflict
    // makes the insert throw instead of replacing or skipping the row, and that exception leaves
    // insert() before setTransactionSuccessful().
    private final EntityInsertionAdapter<FileLog> __insertionAdapterOfFileLog;

    // Holds one reusable UPDATE statement. Callers must pair acquire() with release() so the
    // statement can be handed out again.
    private final SharedSQLiteStatement __updateAdapterOfFileLog;

    // Holds one reusable DELETE that takes no arguments. It follows the same acquire/release rule
    // as the update holder.
    private final SharedSQLiteStatement __deletionAdapterOfAllFileLogs;

    // Only builds the statement holders and runs no SQL. Each SQL text is supplied through its
    // createQuery() override.
    public FileLogDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfFileLog = new EntityInsertionAdapter<FileLog>(__db) {
            @Override
            protected String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, and any other id is written as given.
                // For example, a FileLog whose id is 0 is inserted with NULL in the id column,
                // while one whose id is 12 is inserted with 12.
                return "INSERT OR ABORT INTO `FileLog` (`id`,`fileName`,`filePath`,`isUpload`,`status`,`originalFileSize`,`logGeneratedTime`,`operationCompleted`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
            }

            // Binds the entity's columns in the order of the INSERT statement
            @Override
            protected void bind(SupportSQLiteStatement stmt, FileLog value) {
                // Position 1 is the value that nullif compares with 0, so a new entity that still
                // has its default id of 0 goes in as NULL.
                stmt.bindLong(1, value.getId());
                stmt.bindString(2, value.getFileName());
                // filePath may be null and is then bound through bindNull instead of bindString.
                if (value.getFilePath() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getFilePath());
                }
                // The boolean is stored as 1 or 0. On read, any nonzero integer maps back to true.
                final int _tmp = value.isUpload() ? 1 : 0;
                stmt.bindLong(4, _tmp);
                // Positions 5 to 8 follow the column list of the INSERT: status, originalFileSize,
                // logGeneratedTime, then operationCompleted.
                stmt.bindLong(5, value.getStatus());
                stmt.bindLong(6, value.getOriginalFileSize());
                stmt.bindLong(7, value.getLogGeneratedTime());
                stmt.bindLong(8, value.getOperationCompleted());
            }
        };
        this.__updateAdapterOfFileLog = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The placeholders are numbered in SQL order: 1 filePath, 2 status, 3 isUpload, 4
                // operationCompleted, 5 id. This is not the order of updateStatus's parameters, so
                // the binding there must follow this list. An id that matches no row changes
                // nothing and raises no error.
                final String _query = "UPDATE FileLog SET filePath=?, status=?, isUpload=?, operationCompleted=? WHERE FileLog.id = ?";
                return _query;
            }
        };
        this.__deletionAdapterOfAllFileLogs = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Has no WHERE clause, so every FileLog row is removed, including rows with status
                // -1 that observeAllLogs hides.
                final String _query = "DELETE FROM FileLog";
                return _query;
            }
        };
    }

    // Returns an empty list because every column here is read and written as a plain string or
    // integer, with no type converter.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public Object upsert(final FileLog fileLog, final Continuation<? super Long> $completion) {
        // Passes this instance and the same continuation to FileLogDao.DefaultImpls.upsert. Its
        // result is whatever that default implementation returns.
        return FileLogDao.DefaultImpls.upsert(FileLogDaoImpl.this, fileLog, $completion);
    }

    @Override
    public Object insert(final FileLog fileLog, final Continuation<? super Long> $completion) {
        // The true argument asks Room to run the callable as a write in a transaction. The Long
        // the coroutine resumes with is the row id that insertAndReturnId reports.
        return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // Traces the query as a child of the current Sentry span, if any
                final ISpan _sentrySpan = Sentry.getSpan();
                // The span is null when no span is active on the current scope, and every later
                // use checks for that null. Each method in this class opens its child span the
                // same way.
                final ISpan _sentryQuerySpan = _sentrySpan != null ? _sentrySpan.startChild("db.sql.room", "com.example.pctomobiletransfer.transferLog.FileLogDao") : null;
                // beginTransaction() sits before the try, so the endTransaction() in finally only
                // follows a beginTransaction() that returned. setTransactionSuccessful() is reached
                // only when insertAndReturnId() returns without throwing, and the span is marked OK
                // only after it. On an exception the span is still ended, but without that status.
                __db.beginTransaction();
                try {
                    // For an entity that was bound with id 0, this is the id SQLite chose for the
                    // new row, so callers can learn the stored id from it.
                    final Long _result = __insertionAdapterOfFileLog.insertAndReturnId(fileLog);
                    __db.setTransactionSuccessful();
                    if (_sentryQuerySpan != null) {
                        _sentryQuerySpan.setStatus(SpanStatus.OK);
                    }
                    return _result;
                } finally {
                    __db.endTransaction();
                    if (_sentryQuerySpan != null) {
                        _sentryQuerySpan.finish();
                    }
                }
            }
        }, $completion);
    }

    @Override
    public Object updateStatus(final String actualPath, final boolean isUpload, final int status,
                               final long id, final int operationCompleted, final Continuation<? super Unit> $completion) {
        // Writes to a single row chosen by id. Like insert, it runs through CoroutinesRoom.execute
        // with the transaction flag set, and it resumes with Unit.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                final ISpan _sentrySpan = Sentry.getSpan();
                final ISpan _sentryQuerySpan = _sentrySpan != null ? _sentrySpan.startChild("db.sql.room", "com.example.pctomobiletransfer.transferLog.FileLogDao") : null;
                // The statement comes from the shared update statement and must go back through
                // release(_stmt). All five arguments are bound again on every call, so no value carries
                // over from an earlier update.
                final SupportSQLiteStatement _stmt = __updateAdapterOfFileLog.acquire();
                int _argIndex = 1;
                // actualPath fills placeholder 1, the filePath column, so the new path replaces
                // whatever was stored there.
                _stmt.bindString(_argIndex, actualPath);
                _argIndex = 2;
                _stmt.bindLong(_argIndex, status);
                _argIndex = 3;
                // isUpload is turned into 1 or 0, as in the insert binding, so both writes store
                // the same encoding.
                final int _tmp = isUpload ? 1 : 0;
                _stmt.bindLong(_argIndex, _tmp);
                _argIndex = 4;
                _stmt.bindLong(_argIndex, operationCompleted);
                _argIndex = 5;
                // id is bound last because it fills the WHERE placeholder. Moving it to a lower
                // index would write the id into a SET column.
                _stmt.bindLong(_argIndex, id);
                // The inner finally calls endTransaction() and ends the span, and the outer finally
                // then calls release(_stmt). The shared statement is handed back after that cleanup whether the
                // write succeeds or throws.
                try {
                    __db.beginTransaction();
                    try {
                        // The number of changed rows is not checked. An update that matches
                        // nothing still commits and marks the span OK.
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        if (_sentryQuerySpan != null) {
                            _sentryQuerySpan.setStatus(SpanStatus.OK);
                        }
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                        if (_sentryQuerySpan != null) {
                            _sentryQuerySpan.finish();
                        }
                    }
                } finally {
                    __updateAdapterOfFileLog.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public LiveData observeAllLogs() {
        // Leaves out rows whose status is -1 and lists the highest id first. A row updated to
        // status -1 therefore drops out of the next emitted list.
        final String _sql = "SELECT * FROM FileLog where FileLog.status!=-1 order by FileLog.id desc";
        // The query takes zero arguments, so nothing is bound, and this one query object is reused
        // on every run.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The table array names FileLog, so any committed change to that table runs the callable
        // again and emits a new list. The false argument means each run is not wrapped in a
        // transaction.
        return __db.getInvalidationTracker().createLiveData(new String[]{"FileLog"}, false, new Callable<List<FileLog>>() {
            @Override
            public List<FileLog> call() throws Exception {
                final ISpan _sentrySpan = Sentry.getSpan();
                final ISpan _sentryQuerySpan = _sentrySpan != null ? _sentrySpan.startChild("db.sql.room", "com.example.pctomobiletransfer.transferLog.FileLogDao") : null;
                // No cancellation signal is passed, so a run cannot be cancelled from outside once
                // it has started. The false flag asks for the live cursor instead of a copy.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Column positions are looked up by name once, before the loop, so the mapping
                    // does not depend on the column order of SELECT *. A missing column throws
                    // here, before any row is read.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
                    final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
                    final int _cursorIndexOfIsUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "isUpload");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfOriginalFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "originalFileSize");
                    final int _cursorIndexOfLogGeneratedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "logGeneratedTime");
                    final int _cursorIndexOfOperationCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "operationCompleted");
                    // The list is sized to the row count. An empty table produces an empty list,
                    // never null.
                    final List<FileLog> _result = new ArrayList<FileLog>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final FileLog _item;
                        final String _tmpFileName;
                        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
                        final long _tmpOriginalFileSize;
                        _tmpOriginalFileSize = _cursor.getLong(_cursorIndexOfOriginalFileSize);
                        // Only fileName and originalFileSize go through the constructor. The other
                        // six columns are then applied one by one through setters.
                        _item = new FileLog(_tmpFileName,_tmpOriginalFileSize);
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        final String _tmpFilePath;
                        // A NULL filePath is kept as null instead of being read with getString.
                        if (_cursor.isNull(_cursorIndexOfFilePath)) {
                            _tmpFilePath = null;
                        } else {
                            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
                        }
                        _item.setFilePath(_tmpFilePath);
                        final boolean _tmpIsUpload;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsUpload);
                        // For example, a stored 1 or 5 becomes true and a stored 0 becomes false.
                        _tmpIsUpload = _tmp != 0;
                        _item.setUpload(_tmpIsUpload);
                        final int _tmpStatus;
                        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                        _item.setStatus(_tmpStatus);
                        final long _tmpLogGeneratedTime;
                        _tmpLogGeneratedTime = _cursor.getLong(_cursorIndexOfLogGeneratedTime);
                        _item.setLogGeneratedTime(_tmpLogGeneratedTime);
                        final int _tmpOperationCompleted;
                        _tmpOperationCompleted = _cursor.getInt(_cursorIndexOfOperationCompleted);
                        _item.setOperationCompleted(_tmpOperationCompleted);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // The cursor is closed and the span finished even if mapping throws. Read
                    // spans never get SpanStatus.OK, unlike the write spans.
                    _cursor.close();
                    if (_sentryQuerySpan != null) {
                        _sentryQuerySpan.finish();
                    }
                }
            }

            // The query is reused on every invalidation, so it is released only with the callable
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public Object findByStatus(final int status, final Continuation<? super List<FileLog>> $completion) {
        // Matches one exact status and returns every such row, highest id first. If no row
        // matches, the result is an empty list.
        final String _sql = "SELECT * FROM FileLog where FileLog.status=? order by FileLog.id desc";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, status);
        // The signal is handed to CoroutinesRoom.execute, which can use it to cancel the running
        // query if the coroutine is cancelled.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // false runs the read outside a transaction. The statement was bound before the callable
        // exists, so the callable only reads from it.
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<FileLog>>() {
            @Override
            public List<FileLog> call() throws Exception {
                final ISpan _sentrySpan = Sentry.getSpan();
                final ISpan _sentryQuerySpan = _sentrySpan != null ? _sentrySpan.startChild("db.sql.room", "com.example.pctomobiletransfer.transferLog.FileLogDao") : null;
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
                    final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
                    final int _cursorIndexOfIsUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "isUpload");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfOriginalFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "originalFileSize");
                    final int _cursorIndexOfLogGeneratedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "logGeneratedTime");
                    final int _cursorIndexOfOperationCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "operationCompleted");
                    // Mapping matches observeAllLogs column for column. A change to FileLog's
                    // columns must be made in every read method of this class.
                    final List<FileLog> _result = new ArrayList<FileLog>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final FileLog _item;
                        final String _tmpFileName;
                        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
                        final long _tmpOriginalFileSize;
                        _tmpOriginalFileSize = _cursor.getLong(_cursorIndexOfOriginalFileSize);
                        _item = new FileLog(_tmpFileName,_tmpOriginalFileSize);
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        final String _tmpFilePath;
                        if (_cursor.isNull(_cursorIndexOfFilePath)) {
                            _tmpFilePath = null;
                        } else {
                            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
                        }
                        _item.setFilePath(_tmpFilePath);
                        final boolean _tmpIsUpload;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsUpload);
                        _tmpIsUpload = _tmp != 0;
                        _item.setUpload(_tmpIsUpload);
                        final int _tmpStatus;
                        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                        _item.setStatus(_tmpStatus);
                        final long _tmpLogGeneratedTime;
                        _tmpLogGeneratedTime = _cursor.getLong(_cursorIndexOfLogGeneratedTime);
                        _item.setLogGeneratedTime(_tmpLogGeneratedTime);
                        final int _tmpOperationCompleted;
                        _tmpOperationCompleted = _cursor.getInt(_cursorIndexOfOperationCompleted);
                        _item.setOperationCompleted(_tmpOperationCompleted);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    if (_sentryQuerySpan != null) {
                        _sentryQuerySpan.finish();
                    }
                    // release() runs after every single execution, unlike the observed query, which
                    // calls it from finalize. This callable and its bound statement therefore
                    // serve one run only.
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object findLatestByFileName(final String fileName,
                                       final Continuation<? super FileLog> $completion) {
        // With the highest id first and limit 1, the result is the newest row for that file name.
        // For example, rows with ids 3 and 8 named the same give row 8.
        final String _sql = "SELECT * FROM FileLog where FileLog.fileName=? order by FileLog.id desc limit 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // fileName is bound with bindString, and the comparison is exact equality in SQL.
        _statement.bindString(_argIndex, fileName);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // The method resumes with one FileLog or null, never a list.
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<FileLog>() {
            @Override
            public FileLog call() throws Exception {
                final ISpan _sentrySpan = Sentry.getSpan();
                final ISpan _sentryQuerySpan = _sentrySpan != null ? _sentrySpan.startChild("db.sql.room", "com.example.pctomobiletransfer.transferLog.FileLogDao") : null;
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
                    final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
                    final int _cursorIndexOfIsUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "isUpload");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfOriginalFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "originalFileSize");
                    final int _cursorIndexOfLogGeneratedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "logGeneratedTime");
                    final int _cursorIndexOfOperationCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "operationCompleted");
                    final FileLog _result;
                    // moveToFirst returns false when no row matches, and the method then returns
                    // null instead of throwing.
                    if (_cursor.moveToFirst()) {
                        final String _tmpFileName;
                        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
                        final long _tmpOriginalFileSize;
                        _tmpOriginalFileSize = _cursor.getLong(_cursorIndexOfOriginalFileSize);
                        _result = new FileLog(_tmpFileName,_tmpOriginalFileSize);
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        _result.setId(_tmpId);
                        final String _tmpFilePath;
                        if (_cursor.isNull(_cursorIndexOfFilePath)) {
                            _tmpFilePath = null;
                        } else {
                            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
                        }
                        _result.setFilePath(_tmpFilePath);
                        final boolean _tmpIsUpload;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsUpload);
                        _tmpIsUpload = _tmp != 0;
                        _result.setUpload(_tmpIsUpload);
                        final int _tmpStatus;
                        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                        _result.setStatus(_tmpStatus);
                        final long _tmpLogGeneratedTime;
                        _tmpLogGeneratedTime = _cursor.getLong(_cursorIndexOfLogGeneratedTime);
                        _result.setLogGeneratedTime(_tmpLogGeneratedTime);
                        final int _tmpOperationCompleted;
                        _tmpOperationCompleted = _cursor.getInt(_cursorIndexOfOperationCompleted);
                        _result.setOperationCompleted(_tmpOperationCompleted);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    if (_sentryQuerySpan != null) {
                        _sentryQuerySpan.finish();
                    }
                    // The query is released here, after one run, just as in findByStatus.
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object findPendingByFileName(final String fileName,
                                        final Continuation<? super FileLog> $completion) {
        // A row qualifies only when its fileName matches, operationCompleted is 0 and its status
        // is 3, 2 or 0. The newest of those is returned. For example, if a name has row 9 with
        // status 1 and row 4 with status 2, both with operationCompleted 0, the result is row 4,
        // because row 9 fails the status test.
        final String _sql = "SELECT * FROM FileLog where (FileLog.fileName=? and FileLog.operationCompleted=0 and (FileLog.status=3 or FileLog.status=2 or FileLog.status=0) ) order by FileLog.id desc limit 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // Only the file name is bound. The status values and the operationCompleted test are
        // written into the SQL text.
        _statement.bindString(_argIndex, fileName);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<FileLog>() {
            @Override
            public FileLog call() throws Exception {
                final ISpan _sentrySpan = Sentry.getSpan();
                final ISpan _sentryQuerySpan = _sentrySpan != null ? _sentrySpan.startChild("db.sql.room", "com.example.pctomobiletransfer.transferLog.FileLogDao") : null;
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
                    final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
                    final int _cursorIndexOfIsUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "isUpload");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfOriginalFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "originalFileSize");
                    final int _cursorIndexOfLogGeneratedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "logGeneratedTime");
                    final int _cursorIndexOfOperationCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "operationCompleted");
                    final FileLog _result;
                    // Mapping repeats findLatestByFileName, so the returned FileLog has the same
                    // fields set in the same way.
                    if (_cursor.moveToFirst()) {
                        final String _tmpFileName;
                        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
                        final long _tmpOriginalFileSize;
                        _tmpOriginalFileSize = _cursor.getLong(_cursorIndexOfOriginalFileSize);
                        _result = new FileLog(_tmpFileName,_tmpOriginalFileSize);
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        _result.setId(_tmpId);
                        final String _tmpFilePath;
                        if (_cursor.isNull(_cursorIndexOfFilePath)) {
                            _tmpFilePath = null;
                        } else {
                            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
                        }
                        _result.setFilePath(_tmpFilePath);
                        final boolean _tmpIsUpload;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsUpload);
                        _tmpIsUpload = _tmp != 0;
                        _result.setUpload(_tmpIsUpload);
                        final int _tmpStatus;
                        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                        _result.setStatus(_tmpStatus);
                        final long _tmpLogGeneratedTime;
                        _tmpLogGeneratedTime = _cursor.getLong(_cursorIndexOfLogGeneratedTime);
                        _result.setLogGeneratedTime(_tmpLogGeneratedTime);
                        final int _tmpOperationCompleted;
                        _tmpOperationCompleted = _cursor.getInt(_cursorIndexOfOperationCompleted);
                        _result.setOperationCompleted(_tmpOperationCompleted);
                    } else {
                        // No qualifying row gives null, so callers must handle a missing result.
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    if (_sentryQuerySpan != null) {
                        _sentryQuerySpan.finish();
                    }
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object findRetryableByFileName(final String fileName,
                                          final Continuation<? super FileLog> $completion) {
        // A row qualifies when operationCompleted is 0 and its status is -1 or 0, and the highest
        // id wins. A row with status 0 and operationCompleted 0 also passes
        // findPendingByFileName's filter, so both lookups can return the same row.
        final String _sql = "SELECT * FROM FileLog where (FileLog.fileName=? and FileLog.operationCompleted=0 and (FileLog.status=-1 or FileLog.status=0) ) order by FileLog.id desc limit 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // As in the other name lookups, the name is the only bound argument.
        _statement.bindString(_argIndex, fileName);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<FileLog>() {
            @Override
            public FileLog call() throws Exception {
                final ISpan _sentrySpan = Sentry.getSpan();
                final ISpan _sentryQuerySpan = _sentrySpan != null ? _sentrySpan.startChild("db.sql.room", "com.example.pctomobiletransfer.transferLog.FileLogDao") : null;
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
                    final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
                    final int _cursorIndexOfIsUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "isUpload");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfOriginalFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "originalFileSize");
                    final int _cursorIndexOfLogGeneratedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "logGeneratedTime");
                    final int _cursorIndexOfOperationCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "operationCompleted");
                    final FileLog _result;
                    // Reads at most one row, because limit 1 caps the cursor.
                    if (_cursor.moveToFirst()) {
                        final String _tmpFileName;
                        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
                        final long _tmpOriginalFileSize;
                        _tmpOriginalFileSize = _cursor.getLong(_cursorIndexOfOriginalFileSize);
                        _result = new FileLog(_tmpFileName,_tmpOriginalFileSize);
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        _result.setId(_tmpId);
                        final String _tmpFilePath;
                        if (_cursor.isNull(_cursorIndexOfFilePath)) {
                            _tmpFilePath = null;
                        } else {
                            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
                        }
                        _result.setFilePath(_tmpFilePath);
                        final boolean _tmpIsUpload;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsUpload);
                        _tmpIsUpload = _tmp != 0;
                        _result.setUpload(_tmpIsUpload);
                        final int _tmpStatus;
                        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                        _result.setStatus(_tmpStatus);
                        final long _tmpLogGeneratedTime;
                        _tmpLogGeneratedTime = _cursor.getLong(_cursorIndexOfLogGeneratedTime);
                        _result.setLogGeneratedTime(_tmpLogGeneratedTime);
                        final int _tmpOperationCompleted;
                        _tmpOperationCompleted = _cursor.getInt(_cursorIndexOfOperationCompleted);
                        _result.setOperationCompleted(_tmpOperationCompleted);
                    } else {
                        // No qualifying row gives null, as in the other single-row lookups.
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    if (_sentryQuerySpan != null) {
                        _sentryQuerySpan.finish();
                    }
                    // Released after its single run, so the suspend call builds a new query every
                    // time it is invoked.
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object deleteAll(final Continuation<? super Unit> $completion) {
        // Uses the same nesting as updateStatus: acquire the statement, run it in a transaction
        // with the span, then release the statement last.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                final ISpan _sentrySpan = Sentry.getSpan();
                final ISpan _sentryQuerySpan = _sentrySpan != null ? _sentrySpan.startChild("db.sql.room", "com.example.pctomobiletransfer.transferLog.FileLogDao") : null;
                final SupportSQLiteStatement _stmt = __deletionAdapterOfAllFileLogs.acquire();
                try {
                    __db.beginTransaction();
                    try {
                        // Rows removed before an exception are rolled back, because
                        // setTransactionSuccessful() is only reached after the delete returns.
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        if (_sentryQuerySpan != null) {
                            _sentryQuerySpan.setStatus(SpanStatus.OK);
                        }
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                        if (_sentryQuerySpan != null) {
                            _sentryQuerySpan.finish();
                        }
                    }
                } finally {
                    // Runs after endTransaction() and the span cleanup, whether the delete
                    // succeeded or threw, so the shared statement is always handed back.
                    __deletionAdapterOfAllFileLogs.release(_stmt);
                }
            }
        }, $completion);
    }
}

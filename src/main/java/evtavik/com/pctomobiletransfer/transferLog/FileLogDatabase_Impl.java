/*
 * Implements the Room database for a single FileLog table. createOpenHelper supplies a delegate
 * that creates, drops, validates and opens the schema, and it forwards those events to any
 * registered callbacks. The DAO is created once per database and then cached. clearAllTables
 * empties the table in a transaction, then checkpoints and vacuums. The invalidation tracker
 * watches FileLog alone.
 */
package evtavik.com.pctomobiletransfer.transferLog;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.filelist.FileLogDao;
import app.filelist.FileLogDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FileLogDatabase_Impl extends FileLogDatabase {
    /**
     * Volatile, so the unlocked read in getDao sees a DAO published by another thread.
     */
    private volatile FileLogDao dao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Schema version 3, as declared on FileLogDatabase. The first hash passed after this delegate is the same identity hash
        // stored in room_master_table, so a schema change has to update both.
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Column names, types and nullability here must match the expected map in onValidateSchema, or
                // validation fails on the table this creates.
                db.execSQL("CREATE TABLE IF NOT EXISTS `FileLog` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fileName` TEXT NOT NULL, `filePath` TEXT, `isUpload` INTEGER NOT NULL, `status` INTEGER NOT NULL, `originalFileSize` INTEGER NOT NULL, `logGeneratedTime` INTEGER NOT NULL, `operationCompleted` INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The fixed primary key keeps a single row, which is replaced rather than
                // duplicated if this runs again.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd67c18b54a8bff008004ce2416b91ddd')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Only FileLog is dropped; room_master_table stays, and each callback hears of the
                // destructive migration after the drop.
                db.execSQL("DROP TABLE IF EXISTS `FileLog`");
                // The callback list may be null when none were registered, so every loop in this
                // delegate checks it first.
                if (FileLogDatabase_Impl.this.mCallbacks != null) {
                    int size = FileLogDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) FileLogDatabase_Impl.this.mCallbacks.get(i)).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                if (FileLogDatabase_Impl.this.mCallbacks != null) {
                    int size = FileLogDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) FileLogDatabase_Impl.this.mCallbacks.get(i)).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The database is stored and the invalidation tracker is set up before user
                // callbacks run, so a callback that queries or observes tables finds them ready.
                FileLogDatabase_Impl.this.mDatabase = db;
                FileLogDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (FileLogDatabase_Impl.this.mCallbacks != null) {
                    int size = FileLogDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) FileLogDatabase_Impl.this.mCallbacks.get(i)).onOpen(db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Removes full-text search sync triggers before a migration; the schema created
                // above has no such tables.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // In the expected shape, id is the only primary key column and filePath is the
                // only nullable column; every other column is NOT NULL, matching the CREATE
                // statement.
                HashMap hashMap = new HashMap(8);
                hashMap.put("id", new TableInfo.Column("id", "INTEGER", true, 1, (String) null, 1));
                hashMap.put("fileName", new TableInfo.Column("fileName", "TEXT", true, 0, (String) null, 1));
                hashMap.put("filePath", new TableInfo.Column("filePath", "TEXT", false, 0, (String) null, 1));
                hashMap.put("isUpload", new TableInfo.Column("isUpload", "INTEGER", true, 0, (String) null, 1));
                hashMap.put("status", new TableInfo.Column("status", "INTEGER", true, 0, (String) null, 1));
                hashMap.put("originalFileSize", new TableInfo.Column("originalFileSize", "INTEGER", true, 0, (String) null, 1));
                hashMap.put("logGeneratedTime", new TableInfo.Column("logGeneratedTime", "INTEGER", true, 0, (String) null, 1));
                hashMap.put("operationCompleted", new TableInfo.Column("operationCompleted", "INTEGER", true, 0, (String) null, 1));
                // The two empty sets state that no foreign keys and no indices are expected on
                // FileLog.
                TableInfo expected = new TableInfo("FileLog", hashMap, new HashSet(0), new HashSet(0));
                TableInfo found = TableInfo.read(db, "FileLog");
                if (expected.equals(found)) {
                    return new RoomOpenHelper.ValidationResult(true, (String) null);
                }
                // On mismatch, both table descriptions go into the message, so the error shows
                // which column differs.
                return new RoomOpenHelper.ValidationResult(false, "FileLog(evtavik.com.pctomobiletransfer.TransferLog.FileLog).\n Expected:\n" + expected + "\n Found:\n" + found);
            }
        }, "d67c18b54a8bff008004ce2416b91ddd", "2db9f3c7a17d2046eeff1ccdef0ec2a5");
        // Builds the platform helper with the configured file name and this RoomOpenHelper as its
        // callback, so create, open and upgrade events all pass through the delegate above.
        SupportSQLiteOpenHelper.Configuration builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(openHelper).build();
        return configuration.sqliteOpenHelperFactory.create(builder);
    }

    @Override
    public void clearAllTables() {
        // assertNotMainThread returns early when main-thread queries are allowed, which the
        // FileLogDatabase builder enables.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `FileLog`");
            super.setTransactionSuccessful();
        } finally {
            // endTransaction runs even if the delete throws, and it commits only when
            // setTransactionSuccessful was reached. The checkpoint then writes the write-ahead log
            // into the main file so VACUUM can shrink it.
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped when the caller already
            // holds one around this call.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The empty maps mean no shadow tables and no views, so only changes to FileLog are
        // tracked.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), new String[]{"FileLog"});
    }

    @Override
    public List getAutoMigrations(Map autoMigrationSpecsMap) {
        // No automatic migrations exist, so upgrades rely on the destructive fallback set on the
        // builder.
        return Arrays.asList(new Migration[0]);
    }

    @Override
    public Set getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override
    protected Map getRequiredTypeConverters() {
        HashMap hashMap = new HashMap();
        // The converters FileLogDaoImpl reports are keyed by the DAO class, as Room expects for
        // required type converters.
        hashMap.put(FileLogDao.class, FileLogDaoImpl.getRequiredConverters());
        return hashMap;
    }

    @Override
    public FileLogDao getDao() {
        FileLogDao result;
        // The unlocked read serves calls after the first, and the locked re-check ensures only one
        // FileLogDaoImpl is created per database.
        if (this.dao != null) {
            return this.dao;
        }
        synchronized (this) {
            if (this.dao == null) {
                this.dao = new FileLogDaoImpl(this);
            }
            result = this.dao;
        }
        return result;
    }
}

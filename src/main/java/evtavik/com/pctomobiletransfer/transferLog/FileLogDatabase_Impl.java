package evtavik.com.pctomobiletransfer.TransferLog;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;

import filelog.FileLogDao;
import filelog.FileLogDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import r2.g_2;

import s2.i_2;
import s2.j_2;

public final class FileLogDatabase_Impl extends FileLogDatabase {
    private volatile FileLogDao dao;

    @Override
    protected j_2 h(DatabaseConfiguration configuration) {
        // Schema version 1. The first hash passed after this delegate is the same identity hash
        // stored in room_master_table, so a schema change has to update both.
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void a(i_2 db) {
                // Column names, types and nullability here must match the expected map in g, or
                // validation fails on the table this creates.
                db.k("CREATE TABLE IF NOT EXISTS `FileLog` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fileName` TEXT NOT NULL, `filePath` TEXT, `isUpload` INTEGER NOT NULL, `status` INTEGER NOT NULL, `originalFileSize` INTEGER NOT NULL, `logGeneratedTime` INTEGER NOT NULL, `operationCompleted` INTEGER NOT NULL)");
                db.k("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 holds the schema identity hash; INSERT OR REPLACE keeps that single row
                // current instead of adding another.
                db.k("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd67c18b54a8bff008004ce2416b91ddd')");
            }

            @Override
            public void b(i_2 db) {
                // This removes every log row; callbacks run only after the table is gone.
                db.k("DROP TABLE IF EXISTS `FileLog`");
                if (FileLogDatabase_Impl.this.h != null) {
                    int size = FileLogDatabase_Impl.this.h.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) FileLogDatabase_Impl.this.h.get(i)).b(db);
                    }
                }
            }

            @Override
            protected void c(i_2 db) {
                if (FileLogDatabase_Impl.this.h != null) {
                    int size = FileLogDatabase_Impl.this.h.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) FileLogDatabase_Impl.this.h.get(i)).a(db);
                    }
                }
            }

            @Override
            public void d(i_2 db) {
                // The database is stored before callbacks run so they can reach it through this
                // instance.
                FileLogDatabase_Impl.this.a = db;
                FileLogDatabase_Impl.this.t(db);
                if (FileLogDatabase_Impl.this.h != null) {
                    int size = FileLogDatabase_Impl.this.h.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) FileLogDatabase_Impl.this.h.get(i)).c(db);
                    }
                }
            }

            @Override
            public void e(i_2 db) {
            }

            @Override
            public void f(i_2 db) {
                r2.c_2.a(db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult g(i_2 db) {
                // Initial capacity 8 matches the eight FileLog columns.
                HashMap hashMap = new HashMap(8);
                // Only id has primary-key position 1; every other column uses 0.
                hashMap.put("id", new g_2.a_2("id", "INTEGER", true, 1, (String) null, 1));
                hashMap.put("fileName", new g_2.a_2("fileName", "TEXT", true, 0, (String) null, 1));
                hashMap.put("filePath", new g_2.a_2("filePath", "TEXT", false, 0, (String) null, 1));
                hashMap.put("isUpload", new g_2.a_2("isUpload", "INTEGER", true, 0, (String) null, 1));
                hashMap.put("status", new g_2.a_2("status", "INTEGER", true, 0, (String) null, 1));
                hashMap.put("originalFileSize", new g_2.a_2("originalFileSize", "INTEGER", true, 0, (String) null, 1));
                hashMap.put("logGeneratedTime", new g_2.a_2("logGeneratedTime", "INTEGER", true, 0, (String) null, 1));
                hashMap.put("operationCompleted", new g_2.a_2("operationCompleted", "INTEGER", true, 0, (String) null, 1));
                // The table has no foreign keys or indices, so both sets are empty.
                g_2 expected = new g_2("FileLog", hashMap, new HashSet(0), new HashSet(0));
                g_2 found = g_2.a(db, "FileLog");
                if (expected.equals(found)) {
                    return new RoomOpenHelper.ValidationResult(true, (String) null);
                }
                // The message shows the expected and found schemas side by side, so the differing
                // column can be traced.
                return new RoomOpenHelper.ValidationResult(false, "FileLog(evtavik.com.pctomobiletransfer.TransferLog.FileLog).\n Expected:\n" + expected + "\n Found:\n" + found);
            }
        }, "d67c18b54a8bff008004ce2416b91ddd", "2db9f3c7a17d2046eeff1ccdef0ec2a5");
        j_2.b_2 builder = j_2.b_2.a(configuration.b).c(configuration.c).b(openHelper).a();
        return configuration.a.a(builder);
    }

    @Override
    protected InvalidationTracker g() {
        // Only FileLog is tracked, so observers are notified of changes to that table alone.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), new String[]{"FileLog"});
    }

    @Override
    public List j(Map autoMigrationSpecsMap) {
        // No automatic migrations are defined.
        return Arrays.asList(new q2.a_2[0]);
    }

    @Override
    public Set n() {
        return new HashSet();
    }

    @Override
    protected Map o() {
        HashMap hashMap = new HashMap();
        // The DAO's required converters are registered under its interface type.
        hashMap.put(FileLogDao.class, FileLogDao_Impl.getRequiredConverters());
        return hashMap;
    }

    @Override
    public FileLogDao getDao() {
        FileLogDao result;
        // The volatile field allows this unlocked fast path; the re-check under the lock keeps a
        // single DAO per database.
        if (this.dao != null) {
            return this.dao;
        }
        synchronized (this) {
            if (this.dao == null) {
                this.dao = new FileLogDao_Impl(this);
            }
            result = this.dao;
        }
        return result;
    }
}

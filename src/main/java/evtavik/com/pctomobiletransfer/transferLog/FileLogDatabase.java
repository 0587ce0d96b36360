/*
 * Keeps one process-wide Room database of file transfer logs and exposes its DAO. The Companion
 * builds it lazily under a lock on the class and stores it in a volatile static field. The file is
 * file_logs.db, queries may run on the main thread, and the data is dropped when no migration path
 * exists.
 */
package evtavik.com.pctomobiletransfer.TransferLog;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.filelist.FileLogDao;

public abstract class FileLogDatabase extends RoomDatabase {
    public static final FileLogDatabase.Companion Companion = new FileLogDatabase.Companion();
    /**
     * Volatile, so the unlocked read in getDatabase sees a fully built database once another
     * thread has stored it.
     */
    private static volatile FileLogDatabase instance;

    public static final FileLogDatabase getStoredInstance() {
        return instance;
    }

    public static final void setStoredInstance(FileLogDatabase database) {
        FileLogDatabase.instance = database;
    }

    public abstract FileLogDao getDao();

    public static final class Companion {
        private Companion() {
        }

        public final FileLogDatabase getInstance() {
            return FileLogDatabase.getStoredInstance();
        }

        public final void setInstance(FileLogDatabase database) {
            FileLogDatabase.setStoredInstance(database);
        }

        // Lazily builds the shared database instance on first use.
        public final FileLogDatabase getDatabase(Context context) {
            if (getInstance() == null) {
                synchronized (FileLogDatabase.class) {
                    // Checked again under the lock because another thread may have built the
                    // database between the first check and taking the lock; without this, two
                    // databases could be built.
                    if (FileLogDatabase.Companion.getInstance() == null) {
                        FileLogDatabase.Companion.setInstance(Room.databaseBuilder(context.getApplicationContext(), FileLogDatabase.class, "file_logs.db").fallbackToDestructiveMigration().allowMainThreadQueries().build());
                    }
                }
            }
            FileLogDatabase database = getInstance();
            return (FileLogDatabase) database;
        }
    }
}

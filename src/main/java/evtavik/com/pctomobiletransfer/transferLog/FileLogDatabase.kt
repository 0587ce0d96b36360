/*
 * Room database for FileLog rows, handed out as one lazily built, process-wide instance through
 * getDatabase.
 */
package evtavik.com.pctomobiletransfer.transferLog

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.filelist.FileLog
import app.filelist.FileLogDao

@Database(entities = [FileLog::class], version = 3)
abstract class FileLogDatabase : RoomDatabase(){
    abstract val dao : FileLogDao

    companion object{
        /**
         * Volatile, so a thread outside the lock sees the instance once another thread assigns it.
         */
        @Volatile private var instance : FileLogDatabase?= null
        fun getDatabase(context: Context): FileLogDatabase {
            if(instance == null){
                synchronized(FileLogDatabase::class.java){
                    // Checked again inside the lock so that two racing callers build only one
                    // database.
                    if(instance == null){
                        instance = Room.databaseBuilder(
                            context.applicationContext,
                            FileLogDatabase::class.java,
                            "file_logs.db"
                        ).fallbackToDestructiveMigration().build()
                    }
                }
            }
            return instance!!
        }
    }
}

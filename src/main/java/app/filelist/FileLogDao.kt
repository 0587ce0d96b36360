/*
 * Room reads and writes the transfer log rows. upsert chooses between inserting and a column
 * update, and the queries return newest rows first, ordered by id.
 */
package app.filelist

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface FileLogDao {
    /** Inserts a new row, or saves the changed columns of a stored one; returns its id. */
    suspend fun upsert(fileLog: FileLog): Long {
        // Room gives an autoGenerate row its id on insert, so id 0 marks a row that was never
        // stored.
        if (fileLog.id == 0L) return insert(fileLog)
        // A null filePath is stored as an empty string.
        updateStatus(fileLog.filePath ?: "", fileLog.isUpload, fileLog.status, fileLog.id, fileLog.operationCompleted)
        return fileLog.id
    }

    @Insert
    suspend fun insert(fileLog: FileLog): Long

    @Query("UPDATE FileLog SET filePath=:actualPath, status=:status, isUpload=:isUpload, operationCompleted=:operationCompleted WHERE FileLog.id = :id")
    suspend fun updateStatus(actualPath: String, isUpload: Boolean, status: Int, id: Long, operationCompleted: Int)

    /**
     * Rows still at status -1 are left out, so announced files appear only once they start.
     */
    @Query("SELECT * FROM FileLog where FileLog.status!=-1 order by FileLog.id desc")
    fun observeAllLogs(): LiveData<List<FileLog>>

    @Query("SELECT * FROM FileLog where FileLog.status=:status order by FileLog.id desc")
    suspend fun findByStatus(status: Int): List<FileLog>

    /**
     * When several rows share a name, the highest id wins; null when none match.
     */
    @Query("SELECT * FROM FileLog where FileLog.fileName=:fileName order by FileLog.id desc limit 1")
    suspend fun findLatestByFileName(fileName: String): FileLog?

    @Query("SELECT * FROM FileLog where (FileLog.fileName=:fileName and FileLog.operationCompleted=0 and (FileLog.status=3 or FileLog.status=2 or FileLog.status=0) ) order by FileLog.id desc limit 1")
    suspend fun findPendingByFileName(fileName: String): FileLog?

    @Query("SELECT * FROM FileLog where (FileLog.fileName=:fileName and FileLog.operationCompleted=0 and (FileLog.status=-1 or FileLog.status=0) ) order by FileLog.id desc limit 1")
    suspend fun findRetryableByFileName(fileName: String): FileLog?

    @Query("DELETE FROM FileLog")
    suspend fun deleteAll()
}

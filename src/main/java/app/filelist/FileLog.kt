package app.filelist

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row of the transfer log. status: -1 announced (FSIZ), 0 running, 1 done, 2 failed.
 * isUpload is true when the phone sent the file (RETR).
 */
@Entity(tableName = "FileLog")
class FileLog(var fileName: String, var originalFileSize: Long) {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var filePath: String? = null
    var isUpload: Boolean = false
    var status: Int = -1
    var logGeneratedTime: Long = System.currentTimeMillis()
    var operationCompleted: Int = 0

    constructor(fileName: String, filePath: String?, isUpload: Boolean, status: Int) : this(fileName, 0) {
        this.filePath = filePath
        this.isUpload = isUpload
        this.status = status
    }
}

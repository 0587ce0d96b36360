/*
 * Gives the home screen the transfer log as LiveData from the log database's DAO, and a way to
 * delete the whole log.
 */
package ftp.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.filelist.FileLog
import evtavik.com.pctomobiletransfer.transferLog.FileLogDatabase

class HomeViewModel(application: Application) : AndroidViewModel(application) {
    private val dao = FileLogDatabase.getDatabase(application).dao

    // The transfer log, newest first, without the announced (-1) rows.
    val fileList: LiveData<List<FileLog>> = dao.observeAllLogs()

    /**
     * Deletes every row through the DAO; because it is suspend, callers must run it from a
     * coroutine.
     */
    suspend fun clearFileList() = dao.deleteAll()
}

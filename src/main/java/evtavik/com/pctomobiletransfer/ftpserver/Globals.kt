/*
 * Holds process-wide server state: the root directory that commands resolve paths against and
 * confine them to, and a weakly held proxy connector. chRootDir stays null until getChRootDir
 * runs, and until then violatesChroot rejects every file.
 */
package evtavik.com.pctomobiletransfer.ftpserver

import prefs.PrefsStore
import android.annotation.SuppressLint
import android.content.Context
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.coroutines.isActive

object Globals {
    var chRootDir: File? = null
    @Volatile
    private var proxyConnector: WeakReference<ProxyConnector?>? = null
    private lateinit var storeData: PrefsStore

    // Storage mode 1 uses the saved SD card path, any other mode the internal storage
    @SuppressLint("SdCardPath")
    fun getChRootDir(context: Context?, storageMode: Int): File {

        // Rebuilt on each call. Mode 1 reads the saved SD card path and falls back to internal
        // storage when none is saved.
        storeData = PrefsStore(context!!, "Mobile_To_PC_File_Transfer", "PCtoMobile")

        val file = when (storageMode) {
            0 -> {
                File("storage/emulated/0")
            }
            1 -> {
                val sdCardPath = storeData.getString("sd_card_path_", "storage/emulated/0")
                File(sdCardPath!!)
            }
            else -> File("storage/emulated/0")
        }
        // Cached so that chRootDir returns it.
        chRootDir = file
        return file
    }

    fun getProxyConnector(): ProxyConnector? {
        val connector = proxyConnector?.get()
        // A collected connector and an inactive one both read as null.
        return if (connector !== null && !connector.isActive) null
        else connector
    }

    fun setProxyConnector(proxyConnector: ProxyConnector?) {
        this.proxyConnector = WeakReference<ProxyConnector?>(proxyConnector)
    }
}

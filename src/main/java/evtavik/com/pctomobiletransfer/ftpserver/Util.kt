package evtavik.com.pctomobiletransfer.ftpserver

object Util {
    // The version name shown in the drawer; kept here so the banner needs no Context.
    private const val VERSION = "11.5"

    fun getVersion(): String {
        return VERSION
    }
}

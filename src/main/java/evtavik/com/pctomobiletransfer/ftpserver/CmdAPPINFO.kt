/*
 * Reads client details sent as JSON in the command parameter and records them for the home screen
 * and preferences. On a successful parse, it posts the version to a HomeFragment LiveData, stores
 * the client version and sets a display name, then stores that name too. The display name is
 * chosen by matching the normalized client name against two known names, with a third label as the
 * default. The 200 reply and the 102 connection-type post happen whether or not parsing succeeded.
 */
package evtavik.com.pctomobiletransfer.ftpserver

import android.util.Log
import evtavik.com.pctomobiletransfer.models.AppInfo
import ftp.home.HomeFragment
import io.sentry.android.core.SentryLogcatAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.Locale
import prefs.PrefsStore

class CmdAPPINFO internal constructor(sessionThread: SessionThread?, input: String) :
    FtpCmd(sessionThread!!, input) {
    private val input: String
    private lateinit var storeData: PrefsStore
    /**
     * Returns null when the JSON is malformed, with the error logged, and also when the parameter
     * is a JSON null.
     */
    private fun parseAppInfo(parameter: String): AppInfo? {
        val adapter =
            Moshi.Builder().add(KotlinJsonAdapterFactory())
                .build().adapter(AppInfo::class.java)
        var appInfo: AppInfo? = null
        try {
            appInfo = adapter.fromJson(parameter)
        } catch (e: Exception) {
            SentryLogcatAdapter.e("ParsingError", "Failed to parse AppInfo", e)
        }
        return appInfo
    }

    override suspend fun execute() {
        // A preferences store is opened on each execute, which requires context to be non-null.
        storeData = PrefsStore(context!!, "Mobile_To_PC_File_Transfer", "PCtoMobile")
        val parameter = FtpCmd.getParameter(input)
        val appInfo = parseAppInfo(parameter)
        if (appInfo != null) {
            HomeFragment.getServerAddressLiveData().postValue(appInfo.version)
            storeData.putString("client_version", appInfo.version)
            // Normalizes the name by lowercasing and removing spaces, for example "My App" becomes
            // "myapp"; a missing name stays null.
            val appName = appInfo.appname
                ?.lowercase(Locale.ROOT)?.replace(" ", "")
            Log.d(
                "CMDAPPINFO",
                "execute: app name: $appName version: " + appInfo.version
            )
            // Both sides are normalized the same way, so case and spacing in the client's name do
            // not matter; any other value, including null, falls through to the default label.
            if (appName == "FTP Manager Pro".lowercase(Locale.ROOT).replace(" ", "")) {
                HomeFragment.setAppName("FTP Manager Pro")
            } else if (appName == "Auto FTP Manager".lowercase(Locale.ROOT).replace(" ", "")) {
                HomeFragment.setAppName("Auto FTP Manager")
            } else {
                HomeFragment.setAppName("FTP Manager Lite")
            }
            storeData.putString("client_name", HomeFragment.getAppName())
        }
        sessionThread.writeString("200 info received\r\n")
        HomeFragment.getConnectionTypeLiveData().postValue(102)
    }

    init {
        this.input = input
    }
}

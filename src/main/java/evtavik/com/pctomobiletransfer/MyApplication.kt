package evtavik.com.pctomobiletransfer

import android.content.Context
import base.BaseApplication
import base.MultiDexInstaller
import io.sentry.android.core.performance.AppStartMetrics
import app.main.AppDispatchers
import storage.PrefsStore

class MyApplication : BaseApplication() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs after super, so the base context is already attached when secondary dex files are
        // installed.
        MultiDexInstaller.install(this)
    }

    override fun onCreate() {
        // These two calls bracket super.onCreate and the store setup, so both count toward
        // measured application start.
        AppStartMetrics.onApplicationCreate(this)
        super.onCreate()
        // Assigned before any activity starts, so screens can read the store from their onCreate.
        AppDispatchers.storeData =  PrefsStore(applicationContext,"Mobile_To_PC_File_Transfer","PCtoMobile")
        AppStartMetrics.onApplicationPostCreate(this)
    }
}

/*
 * Installs MultiDex when the base context attaches, then in onCreate builds the shared PrefsStore
 * that activities reach through AppDispatchers.storeData.
 */
package evtavik.com.pctomobiletransfer

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import io.sentry.android.core.performance.AppStartMetrics
import app.main.AppDispatchers
import prefs.PrefsStore

class MyApplication : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        // The start and post-create marks bracket the store setup, so Sentry's app-start timing
        // includes it.
        AppStartMetrics.onApplicationCreate(this)
        super.onCreate()
        AppDispatchers.storeData =  PrefsStore(applicationContext,"Mobile_To_PC_File_Transfer","PCtoMobile")
        AppStartMetrics.onApplicationPostCreate(this)
    }
}

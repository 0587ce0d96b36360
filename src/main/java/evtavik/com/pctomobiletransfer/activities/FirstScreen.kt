/*
 * Shows a splash-like screen with a PC icon and a mobile icon, then moves on to ConnectToActivity
 * after two seconds. The icons are loaded on a background thread and handed to the main thread to
 * set on the views. A stored flag makes the first-install event log only on the first launch. The
 * delayed navigation is posted only on a fresh create, and the pending post is cancelled when the
 * screen finishes early.
 */
package evtavik.com.pctomobiletransfer.activities

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import databinding.FirstScreenBinding
import evtavik.com.pctomobiletransfer.R
import helpers.AppEventLogger
import app.main.AppDispatchers
import app.main.OrientationHelper

class FirstScreen : AppCompatActivity() {

    private lateinit var binding: FirstScreenBinding
    private var handler: Handler? = null

    /**
     * An extension on Context so it can be called directly from onCreate with the activity as the
     * context.
     */
    private fun Context.logFirstInstallEvent() {
        AppEventLogger.logEvent(

            this,
            "PCToMobileTransfer",
            "Mobile_To_PC_File_Transfer",
            "PCtoMobile"
        )
    }

    /**
     * Runs on the worker thread started in onCreate; only resource loading happens there, and view
     * updates go through runOnUiThread.
     */
    private fun FirstScreen.loadIcons() {
        val pcDrawable: Drawable? = ContextCompat.getDrawable(
            this,
            R.drawable.pc_icon
        )

        val mobileDrawable: Drawable? = ContextCompat.getDrawable(
            this,
            R.drawable.mobile_icon
        )

        runOnUiThread {
            applyIcons(pcDrawable, mobileDrawable)
        }
    }


    private fun FirstScreen.applyIcons(pcDrawable: Drawable?, mobileDrawable: Drawable?) {
        binding.run {
            imageviewPc.setImageDrawable(pcDrawable)
            imageviewMobile.setImageDrawable(mobileDrawable)
        }
    }

    private fun openConnectToScreen() {
        startActivity(
            Intent(
                this,
                ConnectToActivity::class.java,
            )
        )
        // Finishing removes this screen from the back stack, so Back from the next screen does not
        // return here.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationHelper.applyOrientation(this)
        binding = FirstScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        Thread {
            loadIcons()
        }.start()
        try {
            val storeData = AppDispatchers.storeData
            // The default of true makes the first read on a fresh install take this branch; the
            // flag is set to false before logging, so a failure while logging is caught below and
            // the event is not tried again.
            if (storeData.getBoolean("_1st_time_app_install", true)) {
                storeData.putBoolean(
                    "_1st_time_app_install", false
                )
                logFirstInstallEvent()
            }
        } catch (e: Exception) {
            Log.d("TAG", "onCreate: e: " + e.localizedMessage)
        }
        // On recreation the post is skipped, which avoids a second navigation.
        if (savedInstanceState == null) {
            // onCreate runs on the main thread, so this looper is the main looper and the
            // navigation runs there.
            handler = Handler(Looper.myLooper()!!)
            handler?.postDelayed({ openConnectToScreen() }, 2000)
        }
    }

    override fun onDestroy() {
        // Left within the delay (Back): the next screen is not opened after all. A recreated
        // screen keeps the pending transition.
        if (isFinishing) handler?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

}

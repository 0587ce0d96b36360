package helpers

import android.app.Activity
import android.content.Intent
import app.main.AppDispatchers
import com.example.commoncodelibrary.activities.TutorialActivity
import evtavik.com.pctomobiletransfer.R

/** The older start screen's intro: the tutorial video, shown once, on the first start. */
object AppSettings {

    fun shouldShowIntro(): Boolean = !AppDispatchers.storeData.getBoolean("is_intro_shown", false)

    fun showIntro(activity: Activity) {
        AppDispatchers.storeData.putBoolean("is_intro_shown", true)
        activity.startActivity(
            Intent(activity, TutorialActivity::class.java)
                .putExtra("VIDEO_ID", activity.getString(R.string.pctm_tutorial_url))
        )
    }
}

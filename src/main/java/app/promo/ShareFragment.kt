/*
 * Shows one app's name, title and icon, and lets the user share a text message about it through
 * the system share sheet. newInstance packs the five values into arguments. onCreateView copies
 * them into fields, fills the views and wires the share button. Each accepted tap builds an
 * ACTION_SEND intent from shareMsg and subject.
 */
package app.promo

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import databinding.ShareBinding

class ShareFragment : Fragment() {

    private lateinit var binding: ShareBinding
    private var name: String = ""
    private var title: String = ""
    private var icon: Int = 0
    private var subject: String = ""
    private var shareMsg: String = ""
    /**
     * Holds the time of the last accepted tap in elapsedRealtime milliseconds; only isDoubleClick
     * reads or writes it.
     */
    private var lastClickTime: Long = 0

    private fun setupClickListener(){

        binding.shareButton.setOnClickListener {

            if(isDoubleClick()) { return@setOnClickListener }

            shareText()
        }
    }


    private fun populateViews() {

        binding.appName.text = name
        binding.appTitle.text = title
        binding.appIcon.setImageResource(icon)
    }

    private fun shareText(){

        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, shareMsg)
            putExtra(Intent.EXTRA_SUBJECT, subject)
            type = "text/plain"
        }

        // A null title leaves the chooser heading to the system.
        val shareIntent = Intent.createChooser(sendIntent, null)
        startActivity(shareIntent)
    }

    companion object Factory {


        fun newInstance (name : String,
                         title: String,
                         icon: Int,
                         subject: String,
                         shareMsg: String): ShareFragment{

            val shareFragment = ShareFragment()

            val args = Bundle()

            args.putString("name", name)
            args.putString("title", title)
            args.putInt("icon", icon)
            args.putString("subject", subject)
            args.putString("sharemsg", shareMsg)

            shareFragment.setArguments(args)
            return shareFragment
        }

    }

    // Treats a tap within two seconds of the last accepted one as a repeat.
    private fun isDoubleClick(): Boolean{

        // Example: a tap at 10,000 ms is accepted and stored. One at 11,500 is rejected (1,500 <
        // 2,000) without updating the stored time. One at 12,100 is accepted, because 2,100 is not
        // under 2,000.
        if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {

            return true
        }

        lastClickTime = SystemClock.elapsedRealtime()

        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        binding = ShareBinding.inflate(layoutInflater, container, false)

        val args = requireArguments()
        // Missing string arguments become the text "null" through these templates, and a missing
        // icon reads as 0.
        name = "${args.getString("name")}"
        title = "${args.getString("title")}"
        icon = args.getInt("icon")
        subject = "${args.getString("subject")}"
        shareMsg = "${args.getString("sharemsg")}"

        populateViews()
        setupClickListener()

        return binding.root
    }


}

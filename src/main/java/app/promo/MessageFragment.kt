/*
 * Builds the About page from the arguments that newInstance packs. The icon, name and version are
 * set once, when the view is created.
 */
package app.promo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import evtavik.com.pctomobiletransfer.R

/** The About page: the app's icon, name and version. */
class MessageFragment : Fragment() {

    companion object Factory {

        /**
         * The values travel in the arguments Bundle, which the system restores when it recreates
         * the fragment.
         */
        fun newInstance(appName: String, versionText: String, iconRes: Int): MessageFragment {
            val messageFragment = MessageFragment()
            val args = Bundle()
            args.putString("name", appName)
            args.putString("version", versionText)
            args.putInt("icon", iconRes)
            messageFragment.arguments = args
            return messageFragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.message, container, false)
        // This throws if the fragment was made without arguments, so it must be created through
        // newInstance.
        val args = requireArguments()
        view.findViewById<ImageView>(R.id.ivAboutIcon).setImageResource(args.getInt("icon"))
        view.findViewById<TextView>(R.id.tvAboutName).text = args.getString("name")
        view.findViewById<TextView>(R.id.tvAboutVersion).text = args.getString("version")
        return view
    }
}

/*
 * Builds the Feedback page from the arguments that newInstance packs. Send mails the typed text
 * with the app id, version and subscription status appended, and Rate opens the stored store link.
 */
package app.promo

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import common.LinkOpener
import evtavik.com.pctomobiletransfer.R

/**
 * The Feedback page: the user's text goes out by mail with the app id, version and subscription
 * status under it; Rate opens the app's store page.
 */
class SubscriptionFragment : Fragment() {

    companion object Factory {

        /**
         * Everything the page shows or sends travels in the arguments Bundle, so it survives
         * recreation.
         */
        fun newInstance(
            appId: Int, versionName: String, versionCode: Int,
            subscriptionStatus: String, marketUri: String
        ): SubscriptionFragment {
            val subscriptionFragment = SubscriptionFragment()
            val args = Bundle()
            args.putInt("app_id", appId)
            args.putString("version_name", versionName)
            args.putInt("version_code", versionCode)
            args.putString("subscription_status", subscriptionStatus)
            args.putString("market_uri", marketUri)
            subscriptionFragment.arguments = args
            return subscriptionFragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.subscription, container, false)
        val args = requireArguments()
        val etFeedback = view.findViewById<EditText>(R.id.etFeedback)
        view.findViewById<View>(R.id.btnSendFeedback).setOnClickListener {
            // With id 7, version "2.1" (21) and status "free", the text ends "App id: 7",
            // "Version: 2.1 (21)", "Subscription: free" on separate lines.
            val text = etFeedback.text.toString() +
                "\n\nApp id: ${args.getInt("app_id")}" +
                "\nVersion: ${args.getString("version_name")} (${args.getInt("version_code")})" +
                "\nSubscription: ${args.getString("subscription_status")}"
            // ACTION_SENDTO with a bare mailto: URI offers only mail apps.
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).apply {
                // EXTRA_EMAIL takes an array of addresses.
                putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.feedback_email)))
                // The subject string is formatted with the app's name.
                putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject, getString(R.string.app_name)))
                putExtra(Intent.EXTRA_TEXT, text)
            }
            startActivity(Intent.createChooser(intent, getString(R.string.send_feedback)))
        }
        view.findViewById<View>(R.id.btnRate).setOnClickListener {
            // A missing market_uri is passed on as an empty string.
            LinkOpener.openLink(requireContext(), args.getString("market_uri") ?: "")
        }
        return view
    }
}

/*
 * Shows one card per promoted app in a RecyclerView, each with an optional badge, title, icon,
 * description and a video button. Tapping the card opens the app's store page or its link, and
 * tapping the video button opens its video link. Each bind reads the list at the given position,
 * so a change to the list shows only once the adapter is notified.
 */
package adapter

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.commoncodelibrary.model.MoreAppsModel
import common.LinkOpener
import evtavik.com.pctomobiletransfer.R

class MoreAppsAdapter(
    private val context: Context,
    private val apps: MutableList<MoreAppsModel>
) : RecyclerView.Adapter<MoreAppsAdapter.AppViewHolder>() {

    /**
     * Each view is looked up once when the holder is made, so binding a reused row only sets
     * values.
     */
    class AppViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val label = view.findViewById<TextView>(R.id.tvLabel)
        val title = view.findViewById<TextView>(R.id.tvAppTitle)
        val icon = view.findViewById<ImageView>(R.id.ivAppIcon)
        val description = view.findViewById<TextView>(R.id.tvAppDescription)
        val video = view.findViewById<View>(R.id.btnWatchVideo)
    }

    /**
     * The parent is passed so the row's layout params apply, but it is not attached because
     * RecyclerView attaches rows itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        AppViewHolder(LayoutInflater.from(context).inflate(R.layout.more_apps_item, parent, false))

    override fun getItemCount() = apps.size

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        val app = apps[position]
        // The label "null" means the app is not one of the top ones: no badge.
        holder.label.visibility = if (app.label == "null") View.GONE else View.VISIBLE
        holder.label.text = app.label
        holder.title.text = app.title
        holder.icon.setImageResource(app.iconRes)
        holder.description.text = app.description
        // An empty videoUrl hides the button, so its click listener below cannot be reached for
        // that row.
        holder.video.visibility = if (app.videoUrl.isEmpty()) View.GONE else View.VISIBLE
        // Holders are reused, so both listeners are set on every bind to replace those of the
        // row's previous app.
        holder.video.setOnClickListener { LinkOpener.openLink(context, app.videoUrl) }
        holder.itemView.setOnClickListener { openApp(app) }
    }

    // Type 1 opens the app's store page (the Play Store app, else the web page); type 3 its link.
    private fun openApp(app: MoreAppsModel) {
        if (app.type == 1) {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${app.packageOrLink}")))
            } catch (e: ActivityNotFoundException) {
                LinkOpener.openLink(context, "https://play.google.com/store/apps/details?id=${app.packageOrLink}")
            }
        } else {
            LinkOpener.openLink(context, app.packageOrLink)
        }
    }
}

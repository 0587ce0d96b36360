package app.main

import android.content.Context
import android.content.Intent

object ShareHelper {

    // Shares plain text through the chooser; title heads the chooser.
    fun share(context: Context, text: String, title: String?) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        context.startActivity(Intent.createChooser(intent, title))
    }
}

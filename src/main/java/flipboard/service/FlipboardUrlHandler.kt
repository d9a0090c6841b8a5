package flipboard.service

import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.gui.section.SectionLauncher

/**
 * Opens the app's own links: flipboard://showSection/{section id} opens that section and
 * flipboard://openUrl?url={url} opens the page.
 */
object FlipboardUrlHandler {
    /**
     * Returns whether uri was one of the app's links and was opened. The extras of intent, when
     * given, go along to the screen that opens.
     */
    @JvmStatic
    fun handleUrl(context: Context, uri: Uri, navFrom: String, intent: Intent?): Boolean {
        if (uri.scheme != "flipboard") {
            return false
        }
        when (uri.host) {
            "showSection" -> {
                val sectionId = uri.pathSegments.firstOrNull() ?: return false
                val customizer: ((Intent) -> Unit)? = intent?.let { extras -> { target -> target.putExtras(extras) } }
                SectionLauncher.forRemoteId(sectionId).launch(context, navFrom, -1, customizer)
            }
            "openUrl" -> {
                val url = uri.getQueryParameter("url") ?: return false
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            else -> return false
        }
        return true
    }
}

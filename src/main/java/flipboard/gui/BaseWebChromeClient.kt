package flipboard.gui

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import flipboard.util.Log

/**
 * The app's web chrome client: a page's console messages go to the app's log.
 */
open class BaseWebChromeClient : WebChromeClient() {
    override fun onConsoleMessage(message: ConsoleMessage): Boolean {
        Log.get("webconsole").info("%s:%d %s", message.sourceId(), message.lineNumber(), message.message())
        return true
    }
}

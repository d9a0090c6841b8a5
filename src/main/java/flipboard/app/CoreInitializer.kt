/*
 * Sets up the app's core once per application context, so both the application and an activity may
 * call it. Logging, debug flags, JSON, ad measurement and then the manager are set up in that
 * order, and the manager is started last.
 */
package flipboard.app

import android.app.Application
import android.content.Context
import flipboard.abtest.DebugFlags
import flipboard.activities.BuildConfig
import flipboard.ads.OmidManager
import flipboard.iterators.Json
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.util.CrashLogger
import flipboard.util.Log

/**
 * Starts the app's core once for the application, from the application or the first activity.
 */
object CoreInitializer {
    private var application: Context? = null

    @JvmStatic
    @Synchronized
    fun initialize(context: Context) {
        // A repeat call for the same application returns at once, and @Synchronized keeps two
        // callers from both passing this check.
        if (context.applicationContext === application) return
        application = context.applicationContext
        Log.init(context)
        DebugFlags.enabled = BuildConfig.DEBUG
        Json.configure(FeedItem::class.java)
        OmidManager.activate(context.applicationContext as Application, CrashLogger::logNonFatal)
        FlipboardManager.initialize(context)
        FlipboardManager.instance.start()
    }
}

/*
 * Decides whether web views should block requests to ad hosts, and supplies empty responses for
 * blocked ones. updateFromConfig starts a loader for the configured list URL. When the loader
 * emits, AdListLoadAction takes its bytes and parseHostList replaces the shared AdBlockHosts.hosts
 * set. isBlockedHost reads that set, so nothing is blocked until a list has loaded or while
 * blocking is switched off. Loader errors are only printed.
 */
package flipboard.io

import android.webkit.WebResourceResponse
import flipboard.abtest.DebugFlags
import flipboard.model.ConfigSetting
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.TemplateLoader
import flipboard.toolbox.events.SubscriberAdapter
import rx.Subscription
import rx.functions.Action1
import java.io.ByteArrayInputStream

object AdBlocker {
    private var subscription: Subscription? = null

    private val contentType: String = "text/plain"
    private val charset: String = "utf-8"
    private val emptyBody: ByteArray = ByteArray(0)

    /**
     * Both the config switch and the debug flag must be on; they are checked on every call, so
     * toggling either takes effect without reloading the list.
     */
    private fun isBlockingEnabled() =
            ConfigLoader.loadCurrentConfig().blockAdsInWebViews
                    && DebugFlags.enabled

    @JvmStatic
    @Synchronized
    fun updateFromConfig(config: ConfigSetting) {
        // Cancels any earlier loader subscription before anything else, even when the new config
        // has no list URL, so two loaders never write the host set at once.
        subscription?.unsubscribe()
        // With no URL, the previously loaded hosts stay in place and nothing new loads.
        val adBlockListUrl = config.adBlockListUrl ?: return
        if (isBlockingEnabled()) {
            val listLoader = FlipboardManager.instance.getTemplateLoader(adBlockListUrl)
            val obs = listLoader.observe()
                    .doOnNext(AdListLoadAction)
                    .doOnError(ErrorPrintAction)
            this.subscription = obs.subscribe(SubscriberAdapter<Any>())
            listLoader.load()
        }
    }

    @JvmStatic
    fun isBlockedHost(hostName: String): Boolean {
        if (!isBlockingEnabled() || AdBlockHosts.hosts.isEmpty()) {
            return false
        }

        // Checks the host name and each of its parent domains against the block list.
        AdBlockHosts.logger.debug("Processing $hostName")
        // Example: "a.ads.example.com" yields a.ads.example.com, ads.example.com, example.com,
        // com, stopping at the first entry in the set; a name with no dot yields only itself.
        val foundComponent = generateSequence(hostName) { str ->
            val idx = str.indexOf('.')
            val suffix = if (idx == -1) str else str.substring(idx + 1)
            if (suffix == str) null else suffix
        }.firstOrNull { it in AdBlockHosts.hosts }
        val found = foundComponent != null
        if (found) {
            AdBlockHosts.logger.debug("Blocked $hostName based on its component $foundComponent")
        }
        return found
    }

    @JvmStatic
    fun createBlankResponse(): WebResourceResponse {
        // A new stream is built on each call because a stream can be read only once; the page
        // receives a zero-length text body.
        return WebResourceResponse(contentType, charset, ByteArrayInputStream(emptyBody))
    }

    private object AdListLoadAction : Action1<Any?> {
        override fun call(loader: Any?) {
            // The emitted value must be a TemplateLoader, otherwise the cast throws.
            val adListLoader = loader as TemplateLoader
            val dataOrNull = adListLoader.loadedBytes()
            // When the loader has no bytes, the previous host set is kept.
            if (dataOrNull != null) {
                parseHostList(dataOrNull)
            }
        }
    }

    @JvmStatic
    fun parseHostList(data: ByteArray) {
        // "\r\n" is listed first so that a Windows line ending counts as one break, not two. Lines
        // are not trimmed, so each one must equal a host name exactly, and blank lines become
        // empty entries.
        val hostList = String(data).splitToSequence("\r\n", "\n", "\r")
        val hosts = hostList.toHashSet()
        AdBlockHosts.logger.debug("Done adding host names, got ${hosts.size} of them")
        // One reference assignment swaps in the whole new set, so readers see either the old list
        // or the new one, never a mix.
        AdBlockHosts.hosts = hosts
    }

    private object ErrorPrintAction : Action1<Any?> {
        override fun call(error: Any?) {
            (error as Throwable).printStackTrace()
        }
    }
}

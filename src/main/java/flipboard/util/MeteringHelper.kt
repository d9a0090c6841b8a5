package flipboard.util

import android.content.Context
import android.text.format.DateUtils
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/**
 * The allowance of free articles of services that meter them. Each metered article the user reads
 * counts for a session (the service's meteringUnitsPerSession of its meteringTimeUnit); once
 * meteringMaxArticleCountPerSession articles count, other articles of the service are closed to
 * the user until older reads leave the session, unless their account with the service has full
 * access. Articles already read stay open.
 */
object MeteringHelper {
    enum class AccessType { FULL, METERED, NONE }

    /** How the user left a view that stood in for an article. */
    enum class ExitPath { subscribe, signIn }

    @JvmStatic
    fun getAccessType(context: Context, item: FeedItem?): AccessType {
        val service = item?.contentService
        if (item == null || !item.meteringEnabled || service == null) return AccessType.FULL
        if (FlipboardManager.instance.user.getAccount(service)?.hasFullAccess() == true) return AccessType.FULL
        val read = readArticles(context, service)
        val allowance = FlipboardManager.instance.getConfigService(service).meteringMaxArticleCountPerSession
        return if (item.id in read || read.size < allowance) AccessType.METERED else AccessType.NONE
    }

    /** Counts item as read, if it is a metered article the user may read. */
    @JvmStatic
    fun trackArticleView(context: Context, item: FeedItem?) {
        if (getAccessType(context, item) != AccessType.METERED) return
        val service = item!!.contentService
        val read = readArticles(context, service) + (item.id to System.currentTimeMillis())
        context.getSharedPreferences("metering", Context.MODE_PRIVATE).edit()
                .putStringSet(service, read.map { "${it.key} ${it.value}" }.toSet()).apply()
    }

    /** The ids of the articles of service read in the session, with when. */
    private fun readArticles(context: Context, service: String): Map<String, Long> {
        val config = FlipboardManager.instance.getConfigService(service)
        val unit = when (config.meteringTimeUnit) {
            "hour" -> DateUtils.HOUR_IN_MILLIS
            "week" -> DateUtils.WEEK_IN_MILLIS
            "month" -> 30 * DateUtils.DAY_IN_MILLIS
            else -> DateUtils.DAY_IN_MILLIS
        }
        val since = System.currentTimeMillis() - unit * config.meteringUnitsPerSession
        return context.getSharedPreferences("metering", Context.MODE_PRIVATE).getStringSet(service, emptySet())!!
                .associate { it.substringBeforeLast(' ') to it.substringAfterLast(' ').toLong() }
                .filterValues { it > since }
    }
}

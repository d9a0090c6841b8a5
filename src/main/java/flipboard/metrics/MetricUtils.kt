/*
 * Helpers for profile metrics. hasLike and hasShare scan a commentary item for an entry of the
 * given type posted by a service user that the account is linked to. displayName maps a metric
 * type and count to a localized singular or plural label.
 */
package flipboard.metrics

import flipboard.core.R
import flipboard.model.CommentaryResult
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.toolbox.isNotNullOrEmpty

object MetricUtils {
    @JvmStatic
    fun hasLike(commentaryItem: CommentaryResult.Item, account: Account?): Boolean {
        // A null account cannot be linked to any commenter, so the result is false without
        // scanning.
        if (account == null) return false
        return commentaryItem.commentary.filter { c ->
            "like" == c.type && account.isLinkedTo(c.service, c.userid)
        }.isNotNullOrEmpty()
    }

    @JvmStatic
    fun hasShare(commentaryItem: CommentaryResult.Item?, account: Account?): Boolean {
        if (account == null) return false
        return commentaryItem!!.commentary.filter { c ->
            "share" == c.type && account.isLinkedTo(c.service, c.userid)
        }.isNotNullOrEmpty()
    }

    @JvmStatic
    fun displayName(type: String?, count: Int): String {
        // Only exactly 1 counts as singular; 0 and negative counts choose plural, so magazineCount
        // with 0 gives the magazines plural string.
        val singular = count == 1
        var resId = 0
        when (type) {
            "articles" ->
                resId = if (singular) R.string.profile_metric_article_singular else R.string.profile_metric_articles_plural

            "magazineCount" ->
                resId = if (singular) R.string.profile_metric_magazines_singular else R.string.profile_metric_magazines_plural

            "groupCount" ->
                resId = if (singular) R.string.profile_metric_groups_singular else R.string.profile_metric_groups_plural

            "favorite" ->
                resId = if (singular) R.string.profile_metric_likes_singular else R.string.profile_metric_likes_plural

        }

        // Unknown or null types leave resId at 0 and give an empty string instead of a resource
        // lookup.
        return if (resId == 0) "" else FlipboardManager.instance.resources.getString(resId)
    }
}

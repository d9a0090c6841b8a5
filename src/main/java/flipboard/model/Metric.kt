/*
 * Counter model with a type string, an optional display name and a raw integer count, the last two
 * settable only inside the class.
 */
package flipboard.model

import flipboard.iterators.BaseModel

/**
 * A counter.
 */
class Metric(
    val type: String
) : BaseModel() {
    var displayName: String? = null
        private set
    var raw: Int = 0
        private set
    val value: String = "0"

    /**
     * Named type strings; type itself is a free String and is not checked against these.
     */
    companion object {
        const val TYPE_FOLLOWERS = "follower"
        const val TYPE_FOLLOWING = "follow"
        const val TYPE_FAVORITE = "favorite"
        const val TYPE_GROUPS_COUNT = "groupCount"
        const val TYPE_ARTICLES = "articles"
        const val TYPE_MAGAZINE_COUNT = "magazineCount"
        const val TYPE_CONTRIBUTORS = "contributors"
    }
}

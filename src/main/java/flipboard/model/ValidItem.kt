/*
 * Defines a sealed base for item variants, each with a type string and an ItemCore whose values
 * back the CoreInterface properties through delegating getters.
 */
package flipboard.model

/**
 * Base class for all valid item types.
 */
sealed class ValidItem<T>(
        val type: String,
        open val core: ItemCore<T>,
        extra: Any?
) : CoreInterface<T> {

    /**
     * The value type returned by displaySize.
     */
    enum class Size {
        Small,
        Medium,
        Large
    }

    companion object {
        const val TYPE_POST = "post"
        const val TYPE_DFP_REDIRECT = "dfp-redirect"
        const val TYPE_IMAGE = "image"
        const val TYPE_GROUP = "group"
        const val TYPE_ALBUM = "album"
        const val TYPE_VIDEO = "video"
        const val TYPE_STATUS = "status"
        const val TYPE_MRAID = "mraid"
        const val TYPE_MRAID_ADX = "mraid-adx"
        const val TYPE_NATIVE_AD = "native-ad"
        const val TYPE_NATIVE_ADX = "native-adx"
        const val TYPE_PROMOTED_ACTION = "promotedAction"
        const val TYPE_PROMOTED_VIDEO = "promotedVideo"
        const val TYPE_BRIEFING_TOPIC_CARD = "topic_card"
        const val TYPE_SECTION = "section"
        const val TYPE_UNKNOWN = "synthetic-client-unknown-item-type"
        const val TYPE_FOLLOW_DISCOVERY = "follow_discovery"
        const val TYPE_SECTION_COVER = "sectionCover"
        const val TYPE_SECTION_COVER_SYNTHETIC = "synthetic-section-cover"
        /**
         * Internal, so this synthetic type is visible only inside its module.
         */
        internal const val TYPE_RATE_ME = "synthetic-rate-me"
    }

    /**
     * These getters read core on every access, so a subclass that overrides core changes what all
     * of them return.
     */
    override val contentQuality: String get() = core.contentQuality
    override val dateCreated: Long? get() = core.dateCreated
    override val displaySize: Size? get() = core.displaySize
    override val id: String get() = core.id
    override val legacyItem: T get() = core.legacyItem
    override val service: String? get() = core.service
}

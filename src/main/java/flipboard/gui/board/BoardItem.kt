/*
 * Two sealed item types for board lists: a creator entry, and a section entry that holds its
 * Section and an optional ad; both carry an integer kind.
 */
package flipboard.gui.board

import flipboard.gui.section.SectionItemData
import flipboard.service.Section

internal sealed class BoardItem(val kind: Int) {
    class CreatorItem internal constructor(kind: Int) : BoardItem(kind) {
        override fun toString() = "CREATOR"
    }

    class SectionItem(kind: Int, val section: Section) : BoardItem(kind) {
        var sectionAd: SectionItemData? = null

        override fun toString() = "${section.feedTitle} : ${section.info.remoteid}"
    }
}

package flipboard.gui.section.component

import flipboard.model.Magazine
import flipboard.model.TocSection

/** A typed list entry: a title, a magazine or a TOC section. */
sealed class SectionItem (val type: Int) {

    /** Title entries. */
    class TitleItem(val title: String) : SectionItem(TYPE_TITLE)

    /** Magazine entries. */
    class MagazineItem(val magazine: Magazine) : SectionItem(TYPE_MAGAZINE)

    /** TOC entries. */
    class TocItem(val boardInfo: TocSection) : SectionItem(TYPE_TOC)

    /**
     * The type codes are private and distinct, so callers tell entries apart only through type.
     */
    companion object {
        private const val TYPE_TITLE = 0
        private const val TYPE_MAGAZINE = 1
        private const val TYPE_TOC = 2
    }
}

package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate

/**
 * Page templates for storyboard items.
 */
object StoryboardHelper {
    /** A storyboard's video ad gets a page of its own. */
    @JvmStatic
    fun getLargeVideoAdTemplate(item: FeedItem?): SectionPageTemplate = PageTemplates.templates[0]
}

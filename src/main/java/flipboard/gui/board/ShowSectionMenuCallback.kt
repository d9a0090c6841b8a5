/*
 * Packs the arguments for SectionEditor.showSectionMenu into a () -> Unit. Each invoke runs the
 * wrapped callback first, then opens the section menu for the stored activity and section.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

class ShowSectionMenuCallback(private val callback: () -> Unit,
                              private val activity: FlipboardActivity,
                              private val section: Section,
                              private val methodEventData: UsageEvent.MethodEventData,
                              private val source: String) : () -> Unit {
    override fun invoke() {
        callback()
        SectionEditor.showSectionMenu(activity, section, methodEventData, source)
    }
}

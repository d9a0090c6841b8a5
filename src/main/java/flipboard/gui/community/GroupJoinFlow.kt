package flipboard.gui.community

import flipboard.activities.FlipboardActivity
import flipboard.service.Section

/**
 * Joining a community group: the join form (GroupJoinView) in a bottom sheet. Once joined, the
 * section is marked a member's and its views are told; the sheet closes.
 */
object GroupJoinFlow {
    fun join(activity: FlipboardActivity, section: Section, navFrom: String) {
        val joinView = GroupJoinView(activity, section, navFrom) {
            section.meta.isMember = true
            Section.sectionEventsBus.publish(Section.SectionEvent.Updated(section))
            activity.bottomSheetLayout.dismissSheet()
        }
        activity.bottomSheetLayout.showWithSheetView(joinView.contentView)
    }
}

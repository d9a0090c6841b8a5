package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionLauncher
import flipboard.service.Section
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.usage.UsageEvent
import rx.Observable

/**
 * Opening a board, and what follows joining one.
 */
object BoardActions {
    fun openBoard(activity: FlipboardActivity, section: Section) {
        SectionLauncher.Factory.forSection(section).launch(activity, "board")
    }

    /** Marks the user a member of the board's group. */
    fun markJoined(section: Section) {
        section.meta.isMember = true
    }

    /**
     * Once favorites, the adding of the section to the user's home, has ended, logs how it went
     * and opens the board, then closes activity when finishAfterOpening is set.
     */
    fun openAfterInvite(favorites: Observable<List<Section>>, activity: FlipboardActivity, section: Section,
                        type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData, navFrom: String,
                        finishAfterOpening: Boolean) {
        val open = {
            openBoard(activity, section)
            if (finishAfterOpening) activity.finish()
        }
        favorites.observeOnMainThread().subscribe({
            BoardActions2.logEdit(section, type, method, navFrom, 1)
        }, {
            BoardActions2.logEdit(section, type, method, navFrom, 0)
            open()
        }, { open() })
    }
}

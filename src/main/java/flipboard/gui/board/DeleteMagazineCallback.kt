/*
 * Packages a magazine removal as a () -> Unit, so it can be handed to any code that expects a
 * plain callback.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.model.Magazine
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Runs the given callback, then calls BoardActions.removeMagazine with the stored arguments.
 */
class DeleteMagazineCallback(private val callback: () -> Unit,
                             private val activity: FlipboardActivity,
                             private val section: Section,
                             private val magazine: Magazine,
                             private val methodEventData: UsageEvent.MethodEventData,
                             private val source: String) : () -> Unit {
    override fun invoke() {
        callback()
        // removeMagazine returns as soon as it starts its server request; the version update,
        // usage event and toast come later on the main thread.
        BoardActions.removeMagazine(activity, section, magazine, methodEventData, source)
    }
}

package flipboard.gui.section

import flipboard.toolbox.events.EventBus

/**
 * What a section screen tracks of its use; the time spent on its items goes out on the bus.
 */
open class SectionViewState {
    companion object {
        @JvmField
        val sectionEventBus = EventBus<ItemTimeEvent>()
    }
}

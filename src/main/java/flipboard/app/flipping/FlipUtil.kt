package flipboard.app.flipping

import android.support.v4.view.ViewPager
import flipboard.toolbox.events.EventBus
import rx.Observable

/**
 * Tells of the flips of every FlipPager: a flip that will complete, one that finished, and when
 * the pages came to rest.
 */
object FlipUtil {
    enum class Message { FLIP_WILL_COMPLETE, FLIP_FINISHED, FLIPS_IDLE }

    class FlipEvent(@JvmField val flipView: FlipPager, @JvmField val message: Message, @JvmField val page: FlipPage?)

    private val bus = EventBus<FlipEvent>()

    @JvmStatic
    fun events(): Observable<FlipEvent> = bus.observe()

    /**
     * Tells of a pager's flips as flips of flipView to pageAt(position). A flip that needs no drag
     * finishes at once; a dragged one when its page settles.
     */
    class Flips(private val flipView: () -> FlipPager?, private val pageAt: (Int) -> FlipPage?) : ViewPager.SimpleOnPageChangeListener() {
        var running = false
            private set
        private var position = 0
        private var flipped = false

        override fun onPageSelected(position: Int) {
            this.position = position
            post(Message.FLIP_WILL_COMPLETE)
            if (running) flipped = true else settle(true)
        }

        override fun onPageScrollStateChanged(state: Int) {
            running = state != ViewPager.SCROLL_STATE_IDLE
            if (!running) {
                settle(flipped)
                flipped = false
            }
        }

        private fun settle(flipped: Boolean) {
            if (flipped) post(Message.FLIP_FINISHED)
            post(Message.FLIPS_IDLE)
        }

        private fun post(message: Message) {
            flipView()?.let { bus.publish(FlipEvent(it, message, pageAt(position))) }
        }
    }
}

/*
 * Tests FeedUpdater against the server: a refresh followed by loadMore fills a section page by
 * page, and two overlapping refreshes add no duplicates. The first test follows the section's item
 * event bus. The second replaces RxJava's IO scheduler with a TestScheduler, so both requests
 * queue up and then run together on the test thread.
 */
package flipboard.service

import flipboard.model.TocSection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FeedUpdaterTest : ServerTest() {
    @Test
    fun sectionFeedLoadsPageByPage() {
        val section = Section(TocSection("sid/topic/tech"))
        val events = LinkedBlockingQueue<Section.ItemEvent>()
        section.itemEventBus.events().subscribe { events.add(it) }
        // Drains events until a LoadFinished or LoadFailed arrives, or until a 30 s poll returns
        // null. It does not assert which one ended the wait.
        fun awaitFinish() {
            while (events.poll(30, TimeUnit.SECONDS).let { it !is Section.ItemEvent.LoadFinished && it !is Section.ItemEvent.LoadFailed && it != null }) Unit
        }
        assertTrue(FeedUpdater.refreshSection(section, false))
        awaitFinish()
        assertEquals(listOf("item-1", "item-2", "item-3"), section.items.map { it.id })
        assertEquals("Technology", section.feedTitle)
        assertEquals("topic", section.meta.feedType)
        assertFalse(section.endOfFeed)
        FeedUpdater.loadMore(section)
        awaitFinish()
        // The first page holds 3 items and loadMore adds 2 more, making 5 and reaching the end of
        // the feed.
        assertEquals(5, section.items.size)
        assertTrue(section.endOfFeed)
        assertEquals("item-5", section.findItemById("item-5")!!.id)
    }

    /** A forced refresh while the first load is in flight (the carousel's, over a board page's): each story shows once. */
    @Test
    fun overlappingLoadsShowEachStoryOnce() {
        val section = Section(TocSection("sid/topic/tech"))
        val io = TestScheduler()
        // The hook holds both refreshes until triggerActions runs them. The finally block restores
        // the real IO scheduler for other tests even when a refresh throws.
        RxJavaHooks.setOnIOScheduler { io }
        try {
            FeedUpdater.refreshSection(section, false)
            FeedUpdater.refreshSection(section, true)
            io.triggerActions()
        } finally {
            RxJavaHooks.setOnIOScheduler(null)
        }
        assertEquals(listOf("item-1", "item-2", "item-3"), section.items.map { it.id })
    }
}

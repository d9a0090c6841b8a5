/*
 * Runs a card carousel that loops without end and pages forward by itself. setCardSections pads
 * the list with a copy of the last section in front and one of the first at the back, and once a
 * scroll settles on either copy the page listener jumps silently to the matching real card. A
 * reposting runnable advances one page every 5000 ms; it starts on attach, stops on detach and
 * pauses while touched.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import flipboard.gui.CardPagerAdapter
import flipboard.model.ConfigSection
import java.lang.reflect.Field

class AutoScrollCarousel(context: Context) : ViewPager(context) {

    private var cardCount: Int = 0

    /**
     * The page the timer moves from next; it starts at 1, the first real card, because index 0
     * holds the copy of the last.
     */
    private var currentPosition = 1
    private val autoScrollTask = object : Runnable {
        override fun run() {
            currentPosition++
            setCurrentItem(currentPosition, true)
            // Reposting keeps the loop going until stopAutoScroll removes it.
            postDelayed(this, 5000)
        }
    }

    init {
        addOnPageChangeListener(object : OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // This runs only once the page has settled, so the jump isn't seen. With
                    // sections A, B and C the pages are C, A, B, C, A and cardCount is 5: landing
                    // on 0 jumps to 3, landing on 4 jumps to 1, and any other page keeps its
                    // index.
                    var position = cardCount - 2
                    if (currentItem == 0) {
                        setCurrentItem(position, false)
                    } else if (currentItem > position) {
                        position = 1
                        setCurrentItem(position, false)
                    } else {
                        position = currentItem
                    }

                    // Syncing keeps the timer counting from the page on screen, also after a
                    // swipe.
                    currentPosition = position
                }
            }
        })

        // 通过反射替换 ViewPager 的 Scroller 以放慢翻页速度
        val scrollerField: Field
        try {
            // This relies on the private fields mScroller and sInterpolator; if either is missing,
            // the exception is printed and paging keeps its normal speed.
            scrollerField = ViewPager::class.java.getDeclaredField("mScroller")
            scrollerField.isAccessible = true
            val interpolatorField = ViewPager::class.java.getDeclaredField("sInterpolator")
            interpolatorField.isAccessible = true
            val scroller = SpeedScroller(getContext(), interpolatorField.get(null) as Interpolator)
            scroller.durationScale = 3.0
            scrollerField.set(this, scroller)
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

    }

    fun setCardSections(cardSections: List<ConfigSection>) {
        val items = mutableListOf<ConfigSection>()
        // The list must not be empty, because index size - 1 is read first.
        items.add(cardSections[cardSections.size - 1])
        items.addAll(cardSections)
        items.add(cardSections[0])
        val cardPagerAdapter = CardPagerAdapter(getContext(), items)
        adapter = cardPagerAdapter
        cardCount = cardPagerAdapter.count
    }

    /**
     * 启动轮播
     *
     * @param delayTimeInMills 开始轮播前的延迟时间
     */
    fun startAutoScroll(delayTimeInMills: Long) {
        // Clearing first prevents a second chain of posts, which would advance pages twice as
        // often.
        stopAutoScroll()
        // There is nothing to scroll before setCardSections has run.
        if (cardCount > 0) {
            setCurrentItem(currentPosition)
            postDelayed(autoScrollTask, delayTimeInMills)
        }
    }

    fun stopAutoScroll() {
        removeCallbacks(autoScrollTask)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAutoScroll(2000)
    }

    override fun onStartTemporaryDetach() {
        super.onStartTemporaryDetach()
        stopAutoScroll()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAutoScroll()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val action = ev.actionMasked
        // Pauses while the finger is down, then resumes 5000 ms after it lifts or the gesture is
        // cancelled.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            stopAutoScroll()
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            startAutoScroll(5000)
        }
        return super.onTouchEvent(ev)
    }

    private class SpeedScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {

        var durationScale = 1.0

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // For example, a 200 ms page snap takes 600 ms with durationScale 3.0.
            super.startScroll(startX, startY, dx, dy, (duration * durationScale).toInt())
        }
    }

    companion object
}

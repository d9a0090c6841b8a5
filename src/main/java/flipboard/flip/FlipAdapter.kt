package flipboard.flip

import android.view.View
import android.view.ViewGroup

/**
 * Gives a [FlipView] its pages, as a pager adapter gives a pager: instantiateItem adds the page at
 * a position to the container and returns its key, destroyItem takes it away again.
 */
abstract class FlipAdapter {
    abstract fun instantiateItem(container: ViewGroup, position: Int): Any

    abstract fun destroyItem(container: ViewGroup, position: Int, `object`: Any?)

    abstract fun isViewFromObject(view: View, `object`: Any): Boolean

    abstract fun getCount(): Int
}

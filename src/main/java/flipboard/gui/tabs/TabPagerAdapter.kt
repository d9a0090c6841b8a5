package flipboard.gui.tabs

import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

/**
 * Pages of fragments whose tabs show an icon each.
 */
abstract class TabPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {
    abstract fun getPageIconResource(position: Int): Int
}

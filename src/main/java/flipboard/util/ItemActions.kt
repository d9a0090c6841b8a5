package flipboard.util

import com.flipboard.bottomsheet.commons.a_2.a_3

/**
 * The actions offered on an item.
 */
object ItemActions {
    /**
     * The preference that counts how often the user shared through this target.
     */
    @JvmStatic
    fun getPrefKey(target: a_3): String = "share_target_count_" + target.componentName.flattenToShortString()
}

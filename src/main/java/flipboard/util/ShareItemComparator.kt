/*
 * Orders a_3 entries by the usage count stored in shared preferences under ItemActions.getPrefKey,
 * highest count first; when both counts are zero or less, it compares their b fields instead.
 */
package flipboard.util

import com.flipboard.bottomsheet.commons.a_2.a_3
import flipboard.service.FlipboardManager

object ShareItemComparator : Comparator<Any> {

    override fun compare(lhs: Any, rhs: Any): Int {
        val leftItem = lhs as a_3
        val rightItem = rhs as a_3
        val leftUsageCount = FlipboardManager.instance.getSharedPreferences().getInt(ItemActions.getPrefKey(leftItem), 0).toLong()
        val rightUsageCount = FlipboardManager.instance.getSharedPreferences().getInt(ItemActions.getPrefKey(rightItem), 0).toLong()
        // If both items have no usage, then sort alphabetically
        if (leftUsageCount <= 0 && rightUsageCount <= 0) {
            return leftItem.b.compareTo(rightItem.b)
        }
        // For example, counts 5 and 2 give -1, putting the left entry first; left 0 against right
        // 3 gives 1; equal positive counts give 0.
        return if (leftUsageCount > rightUsageCount) -1 else if (leftUsageCount < rightUsageCount) 1 else 0
    }
}

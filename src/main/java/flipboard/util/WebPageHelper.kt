package flipboard.util

/**
 * What a web page of the item screen tells its screen.
 */
object WebPageHelper {
    interface PageCallbacks {
        /** The user went to a page other than the item's: the toolbar offers that page's actions. */
        fun onShowUrlActions()

        /** The page is the item's: the toolbar offers the item's actions. */
        fun onShowItemActions()
    }
}

package flipboard.gui

import flipboard.app.flipping.FlipConfig

/**
 * How the app's flip views flip.
 */
object FlipConfigs {
    /** An item's pages: a drag under 20 dp snaps back, and three pages are kept drawn. */
    @JvmStatic
    fun detailConfig() = FlipConfig(20f, 3)
}

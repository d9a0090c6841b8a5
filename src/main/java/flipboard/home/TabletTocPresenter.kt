/*
 * Builds a horizontal FlipView backed by a TocPagerAdapter. It starts on the toc page instead of
 * the cover when the remote config value tablet_toc_cover_type is open_on_tiles.
 */
package flipboard.home

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipView

class TabletTocPresenter(activity: FlipboardActivity) {

    val flipView = FlipView(activity).apply {
        orientation = FlipView.Orientation.HORIZONTAL
    }

    internal val tocAdapter = TocPagerAdapter(activity, flipView)

    init {
        flipView.adapter = tocAdapter

        if (FirebaseRemoteConfig.getInstance().getString("tablet_toc_cover_type") == "open_on_tiles") {
            flipView.currentItem = TocPagerAdapter.tocPosition
        }
    }
}

package flipboard.gui

import android.view.View

/**
 * The content of a screen, which its host shows and tells when the user comes to it and leaves.
 */
interface ContentPage {
    fun getView(): View

    fun onEnter(navFrom: String?)

    fun onLeave()
}

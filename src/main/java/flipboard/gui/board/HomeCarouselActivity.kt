package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import flipboard.activities.FlipboardActivity
import flipboard.gui.HomeCarousel

/**
 * The phone's home: the home carousel of the user's favourite sections and boards. It opens on
 * the section it was asked for, or on the one the user last left it at.
 */
class HomeCarouselActivity : FlipboardActivity() {
    lateinit var homeCarousel: HomeCarousel
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val navRemoteId = intent.getStringExtra(EXTRA_NAV_REMOTE_ID)
        homeCarousel = HomeCarousel(this, savedInstanceState, if (navRemoteId != null) "section" else null, navRemoteId)
        setContentView(homeCarousel.getView())
        if (savedInstanceState == null) {
            homeCarousel.onEnter(intent.getStringExtra(EXTRA_NAV_FROM))
        }
    }

    override fun onResume() {
        super.onResume()
        homeCarousel.carouselAdapter.getPageView(homeCarousel.viewPager.currentItem)?.setActive(true, false)
    }

    override fun onPause() {
        homeCarousel.carouselAdapter.getPageView(homeCarousel.viewPager.currentItem)?.setActive(false, false)
        super.onPause()
    }

    /**
     * Keeps what HomeCarousel restores: the section in view with the time it was saved, and the
     * state of its page with that page's position.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong("saved_section_id_timestamp", SystemClock.elapsedRealtime())
        homeCarousel.currentSection?.let { outState.putString("saved_section_id", it.meta.remoteid) }
        val position = homeCarousel.viewPager.currentItem
        homeCarousel.carouselAdapter.getPageView(position)?.let {
            outState.putBundle("section_presenter", it.saveState())
            outState.putInt("section_presenter_page", position)
        }
    }

    override fun onBackPressed() {
        if (!homeCarousel.handleBackPress()) {
            super.onBackPressed()
        }
    }

    /**
     * A result ends what the carousel started; its dismissCallback runs once, unless the result's
     * own callback cleared it first.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val callback = homeCarousel.dismissCallback
        homeCarousel.dismissCallback = null
        callback?.invoke()
    }

    companion object {
        const val EXTRA_NAV_FROM = "extra_nav_from"
        const val EXTRA_NAV_REMOTE_ID = "extra_nav_remote_id"

        /**
         * The home carousel, opened on the section with navRemoteId when there is one.
         */
        @JvmStatic
        fun createIntent(context: Context, navFrom: String, navRemoteId: String?): Intent =
                Intent(context, HomeCarouselActivity::class.java)
                        .putExtra(EXTRA_NAV_FROM, navFrom)
                        .putExtra(EXTRA_NAV_REMOTE_ID, navRemoteId)
    }
}

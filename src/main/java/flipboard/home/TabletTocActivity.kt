/*
 * Hosts the tablet table of contents. A lazily built TabletTocPresenter supplies the horizontal
 * FlipView used as the content. An optional action name in the intent then jumps to the profile,
 * the tiles page or notifications. The user is refreshed when due, and the flip position is saved
 * and restored by hand under the presenter_state key.
 */
package flipboard.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.ServiceAlerts

class TabletTocActivity : FlipboardActivity() {
    /**
     * Built on first access, which happens in onCreate after super.onCreate has run.
     */
    private val presenter by lazy {
        TabletTocPresenter(this)
    }

    override val pageName: String get() = "tablet_toc"

    enum class Action {
        /**
         * Opens the profile screen.
         */
        OPEN_PROFILE,

        /**
         * Flips to the tiles page.
         */
        OPEN_TILES_PAGE,

        /**
         * Opens the notifications screen.
         */
        OPEN_NOTIFICATIONS
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        prepareCreate()
        super.onCreate(savedInstanceState)

        defaultFeatureEnabled = false

        setContentView(presenter.flipView)
        attachFlipView(presenter.flipView)

        // A missing or unknown action string gives null, and the activity then opens without
        // jumping; for example, OPEN_TILES_PAGE selects the toc page position.
        val action = intent.getStringExtra(EXTRA_ACTION)?.let(this::parseAction)

        action?.let {
            when (it) {
                Action.OPEN_PROFILE -> presenter.tocAdapter.openAccount()
                Action.OPEN_TILES_PAGE -> presenter.flipView.currentItem = TocPagerAdapter.tocPosition
                Action.OPEN_NOTIFICATIONS -> presenter.tocAdapter.openNotifications()
            }
        }

        // The user is refreshed only when shouldRefresh reports it is due at the current time.
        FlipboardManager.instance.user.let {
            if (it.shouldRefresh(System.currentTimeMillis())) {
                it.refresh(null)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        ServiceAlerts.showLaunchPrompts(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The flip view state is written before the superclass call and read back in
        // onRestoreInstanceState after the base restore.
        val presenterState = presenter.flipView.onSaveInstanceState()
        outState.putParcelable("presenter_state", presenterState)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        presenter.flipView.onRestoreInstanceState(savedInstanceState.getParcelable("presenter_state"))
    }

    private fun parseAction(action: String): Action? {
        return try {
            Action.valueOf(action)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    companion object {
        private const val EXTRA_ACTION = "open_profile"

        /**
         * Creates an [Intent] for [TabletTocActivity] to open the given [action].
         */
        fun createIntent(context: Context, action: Action?): Intent {
            val intent = Intent(context, TabletTocActivity::class.java)
            // The action is stored by its enum name, which matches the valueOf lookup in
            // parseAction; a null action adds no extra.
            action?.let { intent.putExtra(EXTRA_ACTION, it.name) }
            return intent
        }
    }
}

/*
 * Hosts a single BoardFragment in a bare container and marks the page visible each time the screen
 * resumes.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import flipboard.app.R

/**
 * Shows the content guide page, BoardFragment, as the screen's only page: the page becomes
 * visible when the screen does.
 */
class ContentGuideActivity : FlipboardActivity() {
    private lateinit var page: BoardFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.fragment_container })
        // After the screen is recreated, the fragment manager already holds the page, so it is
        // reused rather than added twice; commitNow attaches a new page before onCreate returns.
        page = supportFragmentManager.findFragmentById(R.id.fragment_container) as BoardFragment? ?: BoardFragment().apply {
            arguments = Bundle().apply { putString("flipboard_nav_from", intent.getStringExtra("flipboard_nav_from")) }
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, this).commitNow()
        }
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume so that the page treats itself as being shown.
        page.userVisibleHint = true
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, navFrom: String?): Intent =
                Intent(context, ContentGuideActivity::class.java).putExtra("flipboard_nav_from", navFrom)
    }
}

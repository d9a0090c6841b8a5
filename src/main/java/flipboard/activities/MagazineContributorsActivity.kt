package flipboard.activities

import android.os.Bundle
import android.widget.FrameLayout
import flipboard.app.R

/**
 * The screen where a magazine's contributors are managed: MagazineContributorsFragment for the
 * magazine named by the extra extra_section_id.
 */
class MagazineContributorsActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.fragment_container })
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, MagazineContributorsFragment.newInstance(intent.getStringExtra("extra_section_id")!!))
                    .commit()
        }
    }
}

package flipboard.activities

import android.os.Bundle
import flipboard.app.R
import flipboard.gui.personal.SocialAccountsFragment

/**
 * The user's accounts with services and those to add: hosts the accounts list.
 */
class SocialAccountsActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_list)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, SocialAccountsFragment.newInstance()).commit()
        }
    }

    override val pageName: String
        get() = "social_accounts"
}

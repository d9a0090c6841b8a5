/*
 * Opens the search screen as its own activity. `start` puts the search term under "search_term",
 * which `onCreate` reads back and passes, possibly null, to a new `SearchPresenter` whose view
 * becomes the whole content.
 */
package flipboard.gui.search

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity

class SearchPhoneActivity : FlipboardActivity() {

    override val pageName: String
        get() = "search"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        defaultBehaviorEnabled = false

        val searchTerm = intent.getStringExtra("search_term")
        // The presenter gets this activity, the term from the intent, false, and null.
        setContentView(SearchPresenter(this, searchTerm, false, null).view)
    }

    companion object {

        @JvmStatic
        fun start(context: Context, searchTerm: String?) {
            val intent = Intent(context, SearchPhoneActivity::class.java)
            intent.putExtra("search_term", searchTerm)
            // The transition is cleared only when the context is an Activity; other contexts start
            // it with the default animation.
            context.startActivity(intent)
            (context as? Activity)?.overridePendingTransition(0, 0)
        }
    }
}

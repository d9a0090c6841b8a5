package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ListView
import flipboard.app.R

/**
 * Hosts a single page under a toolbar: a web page (extras extra_url and extra_nav_from), the
 * open-source licences or the page-template list, by the extra_page extra.
 */
class PageHostActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_container_with_toolbar)
        toolbar = findViewById(R.id.toolbar)
        val page = intent.getStringExtra(EXTRA_PAGE)
        if (page == PAGE_TEMPLATES) {
            val list = ListView(this)
            val adapter = PageTemplateAdapter(this)
            list.adapter = adapter
            list.onItemClickListener = adapter
            findViewById<ViewGroup>(R.id.fragment_container).addView(list)
        } else if (savedInstanceState == null) {
            val fragment = if (page == PAGE_LICENSES) LicensesFragment.newInstance() else WebPageFragment.newInstance(intent.getStringExtra("extra_url") ?: "", intent.getStringExtra("extra_nav_from") ?: "")
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit()
        }
    }

    override val pageName: String
        get() = intent.getStringExtra(EXTRA_PAGE) ?: "web_page"

    companion object {
        const val EXTRA_PAGE = "extra_page"
        const val PAGE_LICENSES = "licenses"
        const val PAGE_TEMPLATES = "page_templates"

        /** Shows url in the app, saying where the user came from. */
        @JvmStatic
        fun openWebPage(context: Context, url: String, navFrom: String) {
            context.startActivity(Intent(context, PageHostActivity::class.java).putExtra("extra_url", url).putExtra("extra_nav_from", navFrom))
        }
    }
}

package flipboard.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.util.CrashLogger

/**
 * Hosts the view of a [Presenter] chosen by the "extra_type" intent extra.
 */
class GenericActivity : FlipboardActivity() {
    private var presenter: Presenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "extra_type" reads as -1 and takes the fallback branch. Only 0 selects
        // ChangePasswordPresenter.
        presenter = when (intent.getIntExtra("extra_type", -1)) {
            0 -> ChangePasswordPresenter(this)
            else -> {
                CrashLogger.logNonFatal(IllegalArgumentException("Invalid presenter type for GenericActivity"), null)
                // unknown type: report it and fall back to an empty presenter
                object : Presenter {
                    private val key = "empty_generic_presenter"
                    // Inflated with no parent because the view is attached to the activity's
                    // container later in onCreate.
                    @SuppressLint("InflateParams")
                    private val view = LayoutInflater.from(this@GenericActivity)
                            .inflate(R.layout.generic_empty, null)

                    override fun getKey(): String = key

                    override fun getView(): View = view

                    // A blank title leaves the toolbar's own title unchanged (see the isNotBlank
                    // check below).
                    override fun getTitle(): String = ""

                    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {}
                }
            }
        }
        setContentView(R.layout.fragment_container_with_toolbar)
        val toolbar = findViewById(R.id.toolbar) as FLToolbar
        setSupportActionBar(toolbar)

        // Every branch of the when above assigns a presenter, so these !! calls cannot throw.
        val title = presenter!!.getTitle()
        if (title.isNotBlank()) {
            toolbar.title = title
        }
        contentReady = true

        val container = findViewById(R.id.fragment_container) as ViewGroup
        // add the view from the Presenter
        container.addView (presenter!!.getView())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter?.onResult(requestCode, resultCode, data)
    }

    override val pageName: String
        get() {
            // Falls back to "unknown_generic" whenever no presenter has been assigned.
            if (presenter != null) return presenter!!.getKey()
            return "unknown_generic"
        }

    /**************** PRESENTER Interface ****************/
    interface Presenter {
        //Identifier for the presenter, used as the screen name
        fun getKey(): String

        //View to be displayed to the user
        fun getView(): View

        fun getTitle(): String

        //Forwarded from onActivityResult
        fun onResult(requestCode: Int, resultCode: Int, data: Intent?)
    }
    /**************** PRESENTER Interface ****************/

    companion object
}

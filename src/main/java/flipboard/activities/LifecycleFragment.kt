/*
 * Republishes each lifecycle callback as a FragmentEvent on a BehaviorSubject, so subscriptions
 * can be bound to this fragment through lifecycleObservable. Events for coming up (attach, create,
 * view, start) are sent after the super call, and events for going down are sent before it, so
 * subscribers see each event while the fragment is still in that state. Fragments with an options
 * menu get toolbar clicks routed to onOptionsItemSelected, and launched activities get a marker
 * extra.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import com.trello.rxlifecycle.android.FragmentEvent
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.toolbox.events.LifecycleProvider
import rx.Observable
import rx.subjects.BehaviorSubject
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * [Fragment] implementation that emits events for its own lifecycle by the [LifecycleProvider]
 * interface. Allows for binding of observables to the lifecycle of the Fragment using
 * the RxLifecycle library.
 */
open class LifecycleFragment : Fragment(), LifecycleProvider {
    /**
     * Because the subject is a BehaviorSubject, a new subscriber first gets the latest event, e.g.
     * START when it subscribes after onStart; the buffer holds events a slow subscriber has not
     * taken yet.
     */
    final override val lifecycleObservable: Observable<FragmentEvent>
        get() = lifecycleSubject.asObservable().onBackpressureBuffer()

    private val lifecycleSubject = BehaviorSubject.create<FragmentEvent>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE)
    }

    final override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW)

        if (hasOptionsMenu()) {
            // A toolbar inside the fragment's own view wins; otherwise the host activity's toolbar
            // is used, and with neither no listener is added.
            val toolbar = view.findViewById(R.id.toolbar) as FLToolbar?
                    ?: hostActivity?.toolbar
            toolbar?.addMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem): Boolean {
                    return this@LifecycleFragment.onOptionsItemSelected(item)
                }
            })
        }
    }

    final override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(FragmentEvent.START)
    }

    final override fun onStop() {
        lifecycleSubject.onNext(FragmentEvent.STOP)
        super.onStop()
    }

    override fun onDestroyView() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY)
        super.onDestroy()
    }

    final override fun onAttach(context: Context) {
        super.onAttach(context)
        detached = false
        lifecycleSubject.onNext(FragmentEvent.ATTACH)
    }

    final override fun onDetach() {
        detached = true
        lifecycleSubject.onNext(FragmentEvent.DETACH)
        super.onDetach()
    }

    final override fun startActivity(intent: Intent) {
        // The marker is added only when absent, and apply changes the caller's Intent object
        // itself rather than a copy.
        val newIntent = if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.apply { putExtra("launched_by_flipboard_activity", true) }
        } else {
            intent
        }
        super.startActivity(newIntent)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        val newIntent = if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.apply { putExtra("launched_by_flipboard_activity", true) }
        } else {
            intent
        }
        super.startActivityForResult(newIntent, requestCode)
    }

    class StringArgument(private val key: String? = null) : ReadOnlyProperty<Fragment, String> {
        /**
         * Reads the argument stored under key, or under the property's name when key is null; a
         * fragment without an arguments bundle makes the !! throw.
         */
        override fun getValue(thisRef: Fragment, property: KProperty<*>): String = thisRef.arguments!!.getString(key ?: property.name)
    }

    class BooleanArgument(private val key: String? = null) : ReadOnlyProperty<Fragment, Boolean> {
        override fun getValue(thisRef: Fragment, property: KProperty<*>): Boolean = thisRef.arguments!!.getBoolean(key ?: property.name)
    }

    /**
     * The cast throws when the fragment has no activity or one that is not a FlipboardActivity.
     */
    val hostActivity: FlipboardActivity
        get() = activity as FlipboardActivity

    /**
     * Builds this fragment's menu into the host's toolbar once the fragment's view is made.
     */
    fun setupToolbarMenu() {
        // If CREATE_VIEW is the latest event it is replayed and the menu is built at once; if the
        // fragment has already reached START, this waits for the next CREATE_VIEW.
        lifecycleObservable.first { it == FragmentEvent.CREATE_VIEW }.subscribe {
            hostActivity.toolbar?.let { onCreateOptionsMenu(it.menu, hostActivity.menuInflater) }
        }
    }

    private var detached = false
}

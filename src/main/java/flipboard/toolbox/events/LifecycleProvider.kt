package flipboard.toolbox.events

import com.trello.rxlifecycle.android.FragmentEvent
import rx.Observable

/**
 * Something with a lifecycle whose events observables can be bound to.
 */
interface LifecycleProvider {
    val lifecycleObservable: Observable<FragmentEvent>
}

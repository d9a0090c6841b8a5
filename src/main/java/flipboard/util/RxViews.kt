package flipboard.util

import android.view.View
import com.trello.rxlifecycle.android.RxLifecycleAndroid
import rx.Observable

/**
 * Unsubscribes when view is detached from its window.
 */
fun <T> Observable<T>.bindTo(view: View): Observable<T> = compose(RxLifecycleAndroid.bindView<T>(view))

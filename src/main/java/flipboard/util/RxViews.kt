package flipboard.util

import android.view.View
import com.trello.rxlifecycle.android.RxLifecycleAndroid
import flipboard.activities.FlipboardActivity
import rx.Observable

/**
 * Unsubscribes when view is detached from its window.
 */
fun <T> Observable<T>.bindTo(view: View): Observable<T> = compose(RxLifecycleAndroid.bindView<T>(view))

/**
 * Unsubscribes when activity's window goes, as the activity is destroyed.
 */
fun <T> Observable<T>.bindTo(activity: FlipboardActivity): Observable<T> = bindTo(activity.window.decorView)

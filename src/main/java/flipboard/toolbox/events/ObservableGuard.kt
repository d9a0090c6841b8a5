package flipboard.toolbox.events

import rx.Observable
import rx.functions.Func1

/**
 * Turns a list into its elements, one by one; a missing list gives none.
 */
class ObservableGuard<T> : Func1<List<T>?, Observable<T>> {
    override fun call(list: List<T>?): Observable<T> = if (list == null) Observable.empty() else Observable.from(list)
}

/*
 * Lets tagged background requests pass NetworkMonitor's pause interceptor by keeping its
 * backgroundRequests count while they are subscribed.
 */
package flipboard.io

import rx.Observable

/**
 * A transformer which counts the number of background requests
 */
internal class RequestCounter(private val monitor: NetworkMonitor, private val requestType: String) : Observable.Transformer<Any, Any> {

    /**
     * Only unsubscription lowers the count, so a request stays counted until its subscriber is
     * unsubscribed, not merely until it emits.
     */
    override fun call(requestObservable: Observable<Any>): Observable<Any> {
        return requestObservable.doOnSubscribe {
            val count = monitor.backgroundRequests.addAndGet(1)
            monitor.logger("Starting background request, count is $count ($requestType)")
        }.doOnUnsubscribe {
            val count = monitor.backgroundRequests.decrementAndGet()
            monitor.logger("Ending background request, count is $count ($requestType)")
        }
    }
}

/*
 * Broadcasts published events to current subscribers through a thread-safe subject; late
 * subscribers miss earlier events, and slow ones get a buffer.
 */
package flipboard.toolbox.events

import rx.Observable
import rx.subjects.PublishSubject

class EventBus<T> {
    private val subject = PublishSubject.create<T>().toSerialized()

    fun publish(event: T) {
        subject.onNext(event)
    }

    fun observe(): Observable<T> = subject.onBackpressureBuffer()

    fun events(): Observable<T> = observe()

    /**
     * Only the events equal to event.
     */
    fun observe(event: T): Observable<T> = observe().filter { it == event }
}

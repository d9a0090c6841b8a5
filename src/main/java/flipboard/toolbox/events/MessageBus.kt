/*
 * Broadcasts enum-tagged messages to current subscribers through a thread-safe subject;
 * observeMessages keeps only messages whose tag is among the given values, so passing none yields
 * nothing.
 */
package flipboard.toolbox.events

import rx.Observable
import rx.subjects.PublishSubject

class MessageBus<T : MessageBus.Message<out M>, M : Enum<*>> {
    abstract class Message<M : Enum<*>>(val message: M)

    private val subject = PublishSubject.create<T>().toSerialized()

    fun publish(message: T) {
        subject.onNext(message)
    }

    fun events(): Observable<T> = subject.onBackpressureBuffer()

    fun observeMessages(vararg messages: M): Observable<T> = events().filter { messages.contains(it.message) }
}

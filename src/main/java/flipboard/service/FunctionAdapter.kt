/*
 * Wraps a Kotlin function as an RxJava Func1 that passes each argument through unchanged.
 */
package flipboard.service

import rx.functions.Func1

class FunctionAdapter(private val fn: (Any?) -> Any?) : Func1<Any?, Any?> {
    override fun call(t: Any?): Any? {
        return fn(t)
    }
}

/*
 * Logs a warning naming the item id and ignores the received value.
 */
package flipboard.util

import rx.functions.Action1

class FlagItemFailureAction<T>(private val itemId: String) : Action1<T> {

    override fun call(flipboardBaseResponse: T) = Log.mainLog.warn("failed to flag %s ", itemId)
}

package flipboard.util

import rx.b.b

class FlagItemFailureAction<T>(private val itemId: String) : b<T> {

    /**
     * Ignores its argument and always logs the same flag failure.
     */
    override fun call(flipboardBaseResponse: T) = Log.main.warn("failed to flag %s ", itemId)
}

/*
 * Unwraps a FlapObjectResult into its result as a String, throwing a RuntimeException when success
 * is false or either cast fails.
 */
package flipboard.util

import flipboard.model.FlapObjectResult
import rx.functions.Func1

object FlapResultToString : Func1<Any, Any>{

    override fun call(objectResult: Any): Any {
        val result = objectResult as FlapObjectResult<*>
        if (!result.success) {
            throw RuntimeException("Flap returned false")
        }
        return result.result as String
    }
}

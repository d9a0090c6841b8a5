/*
 * Logs info when the flag response's success field is true and a warning otherwise; the cast
 * throws if the value is not a FlipboardBaseResponse.
 */
package flipboard.util

import flipboard.model.flapresponse.FlipboardBaseResponse
import rx.functions.Action1

class FlagItemSuccessAction<T>(private val itemId: String) : Action1<T> {

    override fun call(fbResponse: T) {
        val response = fbResponse as FlipboardBaseResponse
        if (response.success) {
            ItemActions.log.info("successfully flagged item %s ", itemId)
        } else {
            Log.mainLog.warn("failed to flag %s ", itemId)
        }
    }
}

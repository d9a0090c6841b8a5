/*
 * Turns a report-user response whose success is false into a RuntimeException; a value that is not
 * a FlipboardBaseResponse fails the cast instead.
 */
package flipboard.util

import flipboard.model.flapresponse.FlipboardBaseResponse
import rx.functions.Action1

object ReportUserResponseCheck : Action1<Any> {

    override fun call(fbResponse: Any) {
        val response = fbResponse as FlipboardBaseResponse
        if (!response.success) {
            throw RuntimeException("Report user failed!")
        }
    }
}

/*
 * A doOnError action that logs only TimeoutException failures as non-fatal, naming the configured
 * timeout; other errors pass through unlogged.
 */
package flipboard.util

import rx.functions.Action1
import java.util.concurrent.TimeoutException

internal class TimeoutErrorHandler(val timeoutSeconds: Long) : Action1<Throwable> {
    override fun call(error: Throwable) {
        if (error is TimeoutException) {
            CrashLogger.logNonFatal(error, "DFP request timed out after $timeoutSeconds seconds")
        }
    }
}

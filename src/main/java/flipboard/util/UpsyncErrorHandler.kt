package flipboard.util

import rx.functions.Action1

/**
 * Logs an upsync error instead of failing.
 */
internal object UpsyncErrorHandler : Action1<Throwable> {

    override fun call(throwable: Throwable?) {
        // Attached through doOnError, so this logs before the error reaches subscribers. The
        // original throwable is kept as the cause.
        CrashLogger.logNonFatal(RuntimeException("Error upsyncing state before creating an account", throwable), null)
    }
}

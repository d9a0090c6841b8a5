package flipboard.service

/**
 * A [Runnable] that invokes the given function.
 */
class InvokeRunnable(private val callback: () -> Any) : Runnable {
    override fun run() {
        // Whatever the callback returns is discarded.
        callback()
    }
}

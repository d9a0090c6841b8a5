/*
 * Runnable that clears the manager's current activity by setting it to null.
 */
package flipboard.service

class ClearActivityTask(private val manager: FlipboardManager) : Runnable {
    override fun run() {
        manager.setCurrentActivity(null)
    }
}

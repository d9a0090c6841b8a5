package flipboard.toolbox

/**
 * Told the outcome of a task: who sent it, what happened, and any value with it.
 */
interface MessageListener {
    fun onSyncResult(source: Any, taskCode: Any, userObject: Any?)
}

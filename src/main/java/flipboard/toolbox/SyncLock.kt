/*
 * Holds one shared object for code to synchronize on.
 */
package flipboard.toolbox

object SyncLock {
    @JvmStatic
    val lock = Any()
}

package flipboard.toolbox

/**
 * Told of each message sender sends, with the value that goes with it.
 */
interface Observer<S, M, V> {
    fun onNotify(sender: S, message: M, value: V?)
}

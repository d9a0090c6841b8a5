/*
 * Holds the shared block list of host names and logger that AdBlocker writes and reads.
 */
package flipboard.io

import flipboard.util.Log

object AdBlockHosts {
    var hosts: Set<String> = emptySet()
    val logger: Log = Log.get("ad block")
}

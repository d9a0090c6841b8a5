/*
 * Declares a one-method callback that receives any non-null object.
 */
package flipboard.util

interface Callback {
    fun call(`object`: Any)
}

/*
 * Rx mapping function that turns every input, null included, into 1.
 */
package flipboard.gui.section

import rx.functions.Func1

internal object ConstantOneMapper : Func1<Any, Int> {
	override fun call(t: Any?) = 1
}

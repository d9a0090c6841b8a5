/*
 * Rx mapping function that turns every input, null included, into 0.
 */
package flipboard.gui.section

import rx.functions.Func1

internal object ConstantZeroMapper : Func1<Any, Int> {
	override fun call(t: Any?) = 0
}

/*
 * Action that ignores its argument and calls FlipboardManager.reload on the manager.
 */
package flipboard.service

import rx.functions.Action1

class ReloadAction(private val manager: FlipboardManager) : Action1<Any?> {
    override fun call(o: Any?) {
        FlipboardManager.reload(manager)
    }
}

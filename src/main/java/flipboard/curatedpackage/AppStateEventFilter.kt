package flipboard.curatedpackage

import flipboard.toolbox.AppStateHelper
import rx.functions.Func1

/**
 * Only Stopped events pass, so usage is sent when the app leaves the foreground.
 */
internal object AppStateEventFilter : Func1<AppStateHelper.ForegroundEvent, Boolean> {
    override fun call(event: AppStateHelper.ForegroundEvent?): Boolean {
        return event is AppStateHelper.ForegroundEvent.Stopped
    }
}

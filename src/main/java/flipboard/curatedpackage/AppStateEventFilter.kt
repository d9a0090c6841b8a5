/*
 * A filter that passes only foreground-tracker events of the Stopped kind, so that subscribers
 * react just when the app stops.
 */
package flipboard.curatedpackage

import flipboard.toolbox.ForegroundTracker
import rx.functions.Func1

internal object AppStateEventFilter : Func1<ForegroundTracker.ForegroundEvent, Boolean> {
    override fun call(event: ForegroundTracker.ForegroundEvent?): Boolean {
        return event is ForegroundTracker.ForegroundEvent.Stopped
    }
}

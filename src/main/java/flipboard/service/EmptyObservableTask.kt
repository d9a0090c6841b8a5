/*
 * AsyncTask whose background step subscribes to an empty Observable on the computation scheduler
 * and returns the resulting subscription.
 */
package flipboard.service

import android.os.AsyncTask
import flipboard.toolbox.subscribeOnComputation
import rx.Observable

class EmptyObservableTask : AsyncTask<Any, Any, Any>() {

    override fun doInBackground(vararg none: Any): Any {
        return Observable.empty<Any>().subscribeOnComputation().subscribe()
    }
}

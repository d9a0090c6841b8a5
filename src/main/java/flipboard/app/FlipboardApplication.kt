/*
 * Starts the app's core when the application is created.
 */
package flipboard.app

import android.app.Application

class FlipboardApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        CoreInitializer.initialize(this)
    }
}

/*
 * Backs a property with SharedPreferences, reading and writing through the supplied get and set
 * lambdas under key, or under the property's name when key is null.
 */
package flipboard.toolbox

import android.content.SharedPreferences
import kotlin.reflect.KProperty

class PreferenceProperty<T>(private val sharedPreferences: SharedPreferences,
                            private val key: String?,
                            private val defaultValue: T,
                            private val get: SharedPreferences.(String, T) -> T,
                            private val set: SharedPreferences.Editor.(String, T) -> SharedPreferences.Editor) :
        Preference<T> {
    override operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return with(sharedPreferences) {
            get(key ?: property.name, defaultValue)
        }
    }

    override operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        sharedPreferences.edit().set(key ?: property.name, value).apply()
    }
}

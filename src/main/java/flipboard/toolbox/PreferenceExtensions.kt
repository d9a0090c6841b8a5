/*
 * Builds a boolean property over these preferences, reading it with getBoolean and writing it with
 * putBoolean.
 */
package flipboard.toolbox

import android.content.SharedPreferences

fun SharedPreferences.booleanPreference(key: String? = null, defaultValue: Boolean = false): Preference<Boolean> {
    return PreferenceProperty(this, key, defaultValue,
            { key, defaultValue -> getBoolean(key, defaultValue) },
            { key, value -> putBoolean(key, value) })
}

package flipboard.toolbox

import android.content.SharedPreferences

fun SharedPreferences.booleanPreference(key: String? = null, defaultValue: Boolean = false): Preference<Boolean> {
    return PreferenceProperty(this, key, defaultValue,
            { preferences, key, defaultValue -> preferences.getBoolean(key, defaultValue) },
            { editor, key, value -> editor.putBoolean(key, value) })
}

package flipboard.toolbox

import kotlin.properties.ReadWriteProperty

/**
 * A property kept in shared preferences.
 */
interface Preference<T> : ReadWriteProperty<Any?, T>

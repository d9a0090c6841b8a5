/*
 * A read-write delegate that runs initializer on the first read and keeps the result. A write
 * before any read skips the initializer. Both accessors share one lock.
 */
package flipboard.toolbox

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LazyProperty<T: Any>(private val initializer: () -> T) : ReadWriteProperty<Any, T> {
    lateinit var value: T
    private var initialized = false

    @Synchronized override fun getValue(thisRef: Any, property: KProperty<*>): T {
        if (!initialized) {
            setValue(thisRef, property, initializer())
        }
        return value
    }

    @Synchronized override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        this.value = value
        initialized = true
    }
}

package flipboard.gui

import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

object ViewBinder {
    /**
     * A dimension of view's resources in pixels, read when first asked for.
     */
    fun bindDimen(view: View, id: Int): ReadOnlyProperty<Any, Int> = object : ReadOnlyProperty<Any, Int> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Int = view.resources.getDimensionPixelSize(id)
    }
}

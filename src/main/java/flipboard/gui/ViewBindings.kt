package flipboard.gui

import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * A child view of this view, looked up by id when first read.
 */
fun <T : View> View.bindView(id: Int): ReadOnlyProperty<View, T> = object : ReadOnlyProperty<View, T> {
    private var view: T? = null

    override fun getValue(thisRef: View, property: KProperty<*>): T = view ?: thisRef.findViewById<T>(id)!!.also { view = it }
}

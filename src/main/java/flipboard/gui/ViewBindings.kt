package flipboard.gui

import android.app.Activity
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

/**
 * A view of this activity, looked up by id when first read.
 */
fun <T : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, T> = object : ReadOnlyProperty<Activity, T> {
    private var view: T? = null

    override fun getValue(thisRef: Activity, property: KProperty<*>): T = view ?: thisRef.findViewById<T>(id)!!.also { view = it }
}

/**
 * An integer resource, read when first asked for.
 */
fun Activity.bindInt(id: Int): ReadOnlyProperty<Activity, Int> = object : ReadOnlyProperty<Activity, Int> {
    override fun getValue(thisRef: Activity, property: KProperty<*>): Int = thisRef.resources.getInteger(id)
}

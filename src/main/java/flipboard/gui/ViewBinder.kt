package flipboard.gui

import android.support.v7.widget.RecyclerView
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

object ViewBinder {
    /**
     * A view in the holder's item view, looked up by id when first read.
     */
    fun <T : View> bindView(holder: RecyclerView.ViewHolder, id: Int): ReadOnlyProperty<Any, T> = object : ReadOnlyProperty<Any, T> {
        private var view: T? = null

        override fun getValue(thisRef: Any, property: KProperty<*>): T = view ?: holder.itemView.findViewById<T>(id)!!.also { view = it }
    }

    /**
     * A dimension of view's resources in pixels, read when first asked for.
     */
    fun bindDimen(view: View, id: Int): ReadOnlyProperty<Any, Int> = object : ReadOnlyProperty<Any, Int> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Int = view.resources.getDimensionPixelSize(id)
    }
}

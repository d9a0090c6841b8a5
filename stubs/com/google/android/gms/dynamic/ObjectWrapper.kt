// Stand-in for Play services' IObjectWrapper and ObjectWrapper: an object handed across a module
// boundary in a wrapper.
package com.google.android.gms.dynamic

interface IObjectWrapper

class ObjectWrapper private constructor(private val wrapped: Any?) : IObjectWrapper {
    companion object {
        @JvmStatic
        fun wrap(value: Any?): IObjectWrapper = ObjectWrapper(value)

        @JvmStatic
        fun unwrap(wrapper: IObjectWrapper?): Any? = (wrapper as ObjectWrapper?)?.wrapped
    }
}

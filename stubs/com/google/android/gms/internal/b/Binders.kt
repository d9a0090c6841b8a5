// Stand-in for Play services' binder stub base (x: an in-process binder that hands each call to
// a(code, data, reply)) and its parcel codec (y.a: a parcelable written after a 1, or null after a 0).
package com.google.android.gms.internal.b

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.Parcelable
import android.os.RemoteException

abstract class x(descriptor: String) : Binder(), IInterface {
    init {
        @Suppress("LeakingThis")
        attachInterface(this, descriptor)
    }

    override fun asBinder(): IBinder = this

    @Throws(RemoteException::class)
    protected abstract fun a(code: Int, data: Parcel, reply: Parcel?): Boolean

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) = a(code, data, reply) || super.onTransact(code, data, reply, flags)
}

object y {
    @JvmStatic
    fun <T> a(parcel: Parcel, creator: Parcelable.Creator<T>): T? = if (parcel.readInt() == 0) null else creator.createFromParcel(parcel)
}

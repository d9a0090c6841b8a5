// Stand-in for Play services' API client types under the names the sign-in internals call: a_2.b
// (a client of an API), d (GoogleApiClient, with its callbacks d.b and d.c), e (PendingResult), h
// (Result) and Status.
package com.google.android.gms.common.api

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.common.api.internal.l

class a_2 {
    interface b
}

/** A client of the APIs whose clients it holds; they connect when made. */
class d(private val context: Context, private vararg val clients: a_2.b) {
    interface b

    interface c

    fun b() = context

    fun <C : a_2.b> a(key: Class<C>): C = key.cast(clients.first { key.isInstance(it) })!!

    /** maybeSignIn: no client here waits for a sign-in, so the listener is not taken. */
    fun a(listener: l) = false
}

interface e<R : h>

interface h

class Status(val statusCode: Int) : h, Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(statusCode)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Status> {
            override fun createFromParcel(source: Parcel) = Status(source.readInt())
            override fun newArray(size: Int) = arrayOfNulls<Status>(size)
        }
    }
}

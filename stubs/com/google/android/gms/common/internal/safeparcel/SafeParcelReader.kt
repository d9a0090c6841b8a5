package com.google.android.gms.common.internal.safeparcel

import android.os.Bundle
import android.os.Parcel

/**
 * Stand-in for Play services' SafeParcelReader: an object is a header (id 20293 and size) then
 * fields, each a header (low 16 bits the id, high 16 bits the size, or 0xffff and the size in the
 * next int) and its value. a = the object's end, d = an int, j = a Bundle, b = skip, q = at the end.
 */
object SafeParcelReader {
    private fun size(parcel: Parcel, header: Int) = if (header and -0x10000 != -0x10000) header ushr 16 else parcel.readInt()

    @JvmStatic
    fun a(parcel: Parcel): Int {
        val size = size(parcel, parcel.readInt())
        return parcel.dataPosition() + size
    }

    @JvmStatic
    fun d(parcel: Parcel, header: Int): Int {
        size(parcel, header)
        return parcel.readInt()
    }

    @JvmStatic
    fun j(parcel: Parcel, header: Int): Bundle? {
        val size = size(parcel, header)
        if (size == 0) return null
        val start = parcel.dataPosition()
        val bundle = parcel.readBundle()
        parcel.setDataPosition(start + size)
        return bundle
    }

    @JvmStatic
    fun b(parcel: Parcel, header: Int) = parcel.setDataPosition(parcel.dataPosition() + size(parcel, header))

    @JvmStatic
    fun q(parcel: Parcel, end: Int) {
        if (parcel.dataPosition() != end) throw IllegalStateException("Overread allowed size end=$end")
    }
}

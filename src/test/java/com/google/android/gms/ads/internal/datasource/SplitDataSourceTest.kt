package com.google.android.gms.ads.internal.datasource

import android.net.Uri
import com.google.android.gms.ads.exoplayer1.upstream.a_2
import com.google.android.gms.ads.exoplayer1.upstream.b
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** t reads a range from two sources split at a position. */
@RunWith(RobolectricTestRunner::class)
class SplitDataSourceTest {
    /** A resource of the given bytes; it reads from where it was opened. */
    private class Bytes(private val data: ByteArray) : a_2 {
        var position = 0
        var opened: b? = null
        override fun a(dataSpec: b): Long {
            opened = dataSpec
            position = dataSpec.c.toInt()
            return if (dataSpec.d == -1L) -1L else dataSpec.d
        }
        override fun a(buffer: ByteArray, offset: Int, readLength: Int): Int {
            val n = minOf(readLength, data.size - position)
            System.arraycopy(data, position, buffer, offset, n)
            position += n
            return n
        }
        override fun a() {}
    }

    @Test
    fun readsTheFirstPartFromTheFirstSourceAndTheRestFromTheSecond() {
        val first = Bytes("0123456789".toByteArray())
        val second = Bytes("abcdefghij".toByteArray())
        val source = t(first, 5, second)
        assertEquals(6L, source.a(b(Uri.parse("file:///x"), 2, 6)))
        assertEquals(3L, first.opened!!.d)
        assertEquals(5L, second.opened!!.c)
        val buffer = ByteArray(6)
        assertEquals(6, source.a(buffer, 0, 6))
        assertEquals("234fgh", String(buffer))
        assertEquals(-1L, source.a(b(Uri.parse("file:///x"), 7, -1)))
        // A range past the split leaves the first source alone.
        assertEquals(2L, first.opened!!.c)
    }
}

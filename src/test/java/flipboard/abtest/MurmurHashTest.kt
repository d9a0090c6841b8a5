/*
 * Pins MurmurHash.hash results: null gives 0, equal Int and Long hash alike, and a String and a
 * StringBuilder of the same characters hash alike.
 */
package flipboard.abtest

import org.junit.Assert.assertEquals
import org.junit.Test

class MurmurHashTest {
    @Test
    fun stableHashes() {
        assertEquals(0, MurmurHash.hash(null))
        assertEquals(MurmurHash.hash(5L), MurmurHash.hash(5))
        assertEquals(MurmurHash.hash("12345"), MurmurHash.hash(StringBuilder("12345")))
        // MurmurHash2 with seed -1 over whole four-byte blocks
        assertEquals(2027089043, MurmurHash.hash("abcdefgh"))
        assertEquals(-123323533, MurmurHash.hash("abcdefg"))
    }
}

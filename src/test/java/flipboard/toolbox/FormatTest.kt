/*
 * Checks Format's printf subset: width, left-justify and zero padding, positional and grouped
 * arguments, precision, ??? for missing or null arguments, %% escapes, and join.
 */
package flipboard.toolbox

import org.junit.Assert.assertEquals
import org.junit.Test

class FormatTest {
    @Test
    fun printfSubset() {
        assertEquals("[   42|7    |00ff]", Format.format("[%5d|%-5s|%04x]", 42, 7, 255))
        // %2$s takes the second argument, and the next %s still takes the first, giving "b a".
        assertEquals("b a", Format.format("%2\$s %s", "a", "b"))
        assertEquals("1,234,567 3.14", Format.format("%,d %.2f", 1234567, 3.14159))
        // The second %s has no argument and prints ???, and %% prints a single %.
        assertEquals("1 ??? %", Format.format("%s %s %%", 1))
        // With no arguments the pattern comes back unchanged, so %% stays doubled.
        assertEquals("%%", Format.format("%%"))
        assertEquals("a, b, c", Format.join(", ", listOf("a", "b", "c")))
    }

    @Test
    fun nullNumberIsReported() {
        assertEquals("[???]", Format.format("[%d]", null))
    }

    @Test
    fun precisionKeepsTheExponentAndNaN() {
        // Precision keeps the exponent of a large float and prints NaN as is.
        assertEquals("1.23E20 NaN", Format.format("%.2f %.2f", 1.2345e20f, Float.NaN))
    }
}

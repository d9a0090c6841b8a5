/*
 * Turns any object into a 32-bit int by multiplying and shift-xoring its bits with one fixed
 * constant. Number types go through hashLong on their raw bit pattern. Strings are hashed over
 * their encoded bytes in four-byte blocks plus a short tail. Null gives 0, and any other type is
 * hashed through its toString text.
 */
package flipboard.abtest;

public final class MurmurHash {
    public static int hash(Object o) {
        if (o == null) {
            return 0;
        }
        if (o instanceof Long) {
            return hashLong((Long) o);
        }
        if (o instanceof Integer) {
            // An Integer, or a Float's raw int bits, is widened with its sign to a long, so a
            // negative value reaches hashLong with a high word of -1.
            return hashLong((Integer) o);
        }
        if (o instanceof Double) {
            return hashLong(Double.doubleToRawLongBits((Double) o));
        }
        if (o instanceof Float) {
            return hashLong(Float.floatToRawIntBits((Float) o));
        }
        if (o instanceof String) {
            // getBytes uses the platform default charset, so the result for non-ASCII text depends
            // on that encoding.
            byte[] bytes = ((String) o).getBytes();
            int length = bytes.length;
            // The seed is the bitwise complement of the byte length; for example, a length of 5
            // gives -6.
            int h = length ^ -1;
            int blocks = length >> 2;
            for (int block = 0; block < blocks; block++) {
                int offset = block << 2;
                // Packs four bytes little-endian, with bytes[offset] lowest; the top byte's sign
                // bits are shifted out past bit 31, so only the lower three bytes need masking.
                int k = ((((((bytes[offset + 3] << 8) | (bytes[offset + 2] & 255)) << 8) | (bytes[offset + 1] & 255)) << 8) | (bytes[offset] & 255)) * 1540483477;
                h = (h * 1540483477) ^ ((k ^ (k >>> 24)) * 1540483477);
            }
            // Counts the leftover tail bytes, from 0 to 3; for example, a length of 7 gives one
            // block and 3 remaining, which are folded in below.
            int remaining = length - (blocks << 2);
            if (remaining != 0) {
                if (remaining >= 3) {
                    h ^= bytes[length - 3] << 16;
                }
                if (remaining >= 2) {
                    h ^= bytes[length - 2] << 8;
                }
                if (remaining > 0) {
                    h ^= bytes[length - 1];
                }
                h *= 1540483477;
            }
            // The final two shift-xor steps spread high bits into low ones for all inputs,
            // including the empty string.
            int result = (h ^ (h >>> 13)) * 1540483477;
            return result ^ (result >>> 15);
        }
        return hash(o.toString());
    }

    private static int hashLong(long value) {
        int low = ((int) value) * 1540483477;
        int high = ((int) (value >> 32)) * 1540483477;
        int h = ((high ^ (high >>> 24)) * 1540483477) ^ ((((low ^ (low >>> 24)) * 1540483477) ^ 0) * 1540483477);
        int result = (h ^ (h >>> 13)) * 1540483477;
        return result ^ (result >>> 15);
    }
}

package com.google.android.gms.ads.internal.datasource;

import com.google.android.gms.internal.ads.em;

import java.io.IOException;

/**
 * Data source backed by two underlying data sources. Data is read from the first source up to
 * a split position, and the rest of the data is read from the second source.
 */
@em
final class t implements com.google.android.gms.ads.exoplayer1.upstream.a_2 {
    private final com.google.android.gms.ads.exoplayer1.upstream.a_2 a;

    private final long b;

    private final com.google.android.gms.ads.exoplayer1.upstream.a_2 c;

    private long d;

    t(com.google.android.gms.ads.exoplayer1.upstream.a_2 first, int length,
            com.google.android.gms.ads.exoplayer1.upstream.a_2 second) {
        a = first;
        b = length;
        c = second;
    }

    @Override
    public final int a(byte[] buffer, int offset, int readLength) throws IOException {
        int totalRead = 0;
        if (d < b) {
            // Capped at the bytes left before the split, so the first source is never read past
            // it; the cast cannot overflow because readLength is an int. Example: split 100,
            // position 90, readLength 30 asks the first source for 10.
            int bytesToRead = (int) Math.min(readLength, b - d);
            totalRead = a.a(buffer, offset, bytesToRead);
            d += totalRead;
        }
        // Checked again after the first read, so a read that reaches the split exactly goes on
        // into the second source in the same call. In the example, 10 bytes take the position to
        // 100 and the other 20 come from the second source.
        if (d >= b) {
            int additional =
                    c.a(buffer, offset + totalRead, readLength - totalRead);
            totalRead += additional;
            d += additional;
        }
        return totalRead;
    }

    @Override
    public final long a(com.google.android.gms.ads.exoplayer1.upstream.b dataSpec) throws IOException {
        // First determine what part of the data spec should go to the first delegate
        com.google.android.gms.ads.exoplayer1.upstream.b firstDataSpec;
        // A range starting at or past the split never touches the first source.
        if (dataSpec.c >= b) {
            firstDataSpec = null;
        } else {
            // A length of -1 means unbounded, and the first part is clipped at the split. Example:
            // split 100, position 40, length 100 gives 60 bytes from the first source.
            long length = dataSpec.d != -1L
                    ? Math.min(dataSpec.d, b - dataSpec.c)
                    : b - dataSpec.c;
            firstDataSpec = new com.google.android.gms.ads.exoplayer1.upstream.b(dataSpec.a, dataSpec.c, length);
        }

        // Second determine what part of the data spec should go to the second delegate
        com.google.android.gms.ads.exoplayer1.upstream.b secondDataSpec;
        // The second source is opened only when the range is unbounded or ends past the split. In
        // the example above it gets position 100 and length 40.
        if (dataSpec.d == -1L
                || dataSpec.c + dataSpec.d > b) {
            long position = Math.max(b, dataSpec.c);
            long length =
                    dataSpec.d != -1L
                            ? Math.min(dataSpec.d, dataSpec.c + dataSpec.d - b)
                            : -1L;
            secondDataSpec = new com.google.android.gms.ads.exoplayer1.upstream.b(dataSpec.a, position, length);
        } else {
            secondDataSpec = null;
        }

        // Now open delegates
        long firstResourceLength = firstDataSpec != null ? a.a(firstDataSpec) : 0;
        long secondResourceLength = secondDataSpec != null ? c.a(secondDataSpec) : 0;

        // Reset the read position to the start of the requested range.
        d = dataSpec.c;

        // An unbounded first part makes the total unknown, whatever the second source reports.
        if (firstResourceLength == -1L) {
            return -1L;
        } else {
            // If both are bound then combine the length. If either is unbounded then we don't know
            // how many bytes will be read.
            return secondResourceLength == -1L ? -1L :
                firstResourceLength + secondResourceLength;
        }
    }

    @Override
    public final void a() throws IOException {
        a.a();
        c.a();
    }
}

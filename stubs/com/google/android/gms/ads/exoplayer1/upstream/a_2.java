// Stand-in for the ads SDK's bundled ExoPlayer 1 DataSource (Play services, not served): open a
// range, read from it, close it.
package com.google.android.gms.ads.exoplayer1.upstream;

import java.io.IOException;

public interface a_2 {
    /** Opens the range; answers its length, or -1 when unknown. */
    long a(b dataSpec) throws IOException;

    /** Reads up to readLength bytes into buffer at offset; answers the count read. */
    int a(byte[] buffer, int offset, int readLength) throws IOException;

    /** Closes the source. */
    void a() throws IOException;
}

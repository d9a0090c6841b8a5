// Stand-in for the ads SDK's bundled ExoPlayer 1 DataSpec (Play services, not served): a range of
// a resource, by uri, position and length (-1: to the end).
package com.google.android.gms.ads.exoplayer1.upstream;

import android.net.Uri;

public final class b {
    public final Uri a;
    public final long c;
    public final long d;

    public b(Uri uri, long position, long length) {
        a = uri;
        c = position;
        d = length;
    }
}

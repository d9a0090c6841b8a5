// Stand-in for a marker annotation of Play services' ads internals (not served); it marks a class
// and does nothing.
package com.google.android.gms.internal.ads;

public @interface em {
}

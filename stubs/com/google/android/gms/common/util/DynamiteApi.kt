// Stand-in for Play services' marker of a class loaded as a dynamite module; it does nothing.
package com.google.android.gms.common.util

annotation class DynamiteApi

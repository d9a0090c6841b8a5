package com.google.android.gms.common;

/**
 * Stand-in for Play services' exception: Play services need an update the user can make.
 */
public final class GooglePlayServicesRepairableException extends Exception {
}

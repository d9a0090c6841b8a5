package com.google.android.gms.common.api;

import android.app.Activity;

/**
 * Stand-in for Play services' error that the user can resolve (such as confirming a save): the
 * stand-ins never need the user, so nothing raises it.
 */
public class ResolvableApiException extends Exception {
    public void startResolutionForResult(Activity activity, int requestCode) {
    }
}

/*
 * Sign-in API facade that delegates every call to the static helpers in i, passing the api
 * client's b() value.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

public final class g implements com.google.android.gms.auth.api.signin.b {
    @Override
    public final Intent a(com.google.android.gms.common.api.d apiClient) {
        // The sign-in intent is built from the options held in the client's a_2.b entry, read
        // through its a field.
        return i.a(apiClient.b(), apiClient.a(com.google.android.gms.auth.api.a_2.b).a);
    }

    @Override
    public final com.google.android.gms.auth.api.signin.d a(Intent intent) {
        return i.a(intent);
    }

    @Override
    public final com.google.android.gms.common.api.e<Status> b(com.google.android.gms.common.api.d apiClient) {
        return i.a(apiClient, apiClient.b());
    }

    @Override
    public final com.google.android.gms.common.api.e<Status> c(com.google.android.gms.common.api.d apiClient) {
        return i.b(apiClient, apiClient.b());
    }
}

/*
 * Pending operation like j, but it calls t.b and completes through an m callback that receives its
 * Status in b().
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

final class l extends n {
    l(com.google.android.gms.common.api.d apiClient) {
        super(apiClient);
    }

    @Override
    protected final void a(com.google.android.gms.common.api.a_2.b client) throws RemoteException {
        h signInClient = (h) client;
        ((t) signInClient.p()).b(new m(this), signInClient.a);
    }

    @Override
    protected final com.google.android.gms.common.api.h a(Status status) {
        // The Status itself serves as the result object.
        return status;
    }
}

/*
 * Service callback that completes the pending result of the owning j with the Status delivered to
 * a().
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

final class k extends e {
    private final j a;

    k(j operation) {
        this.a = operation;
    }

    /**
     * Only a(Status) is forwarded. Other callbacks inherited from e are not routed to j here.
     */
    @Override
    public final void a(Status status) throws RemoteException {
        ((BasePendingResult) this.a).a((com.google.android.gms.common.api.h) status);
    }
}

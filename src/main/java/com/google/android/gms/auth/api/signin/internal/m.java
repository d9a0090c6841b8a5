/*
 * Service callback that completes the pending result of the owning l with the Status delivered to
 * b().
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

final class m extends e {
    private final l a;

    m(l operation) {
        this.a = operation;
    }

    /**
     * Only b(Status) is forwarded to the operation.
     */
    @Override
    public final void b(Status status) throws RemoteException {
        ((BasePendingResult) this.a).a((com.google.android.gms.common.api.h) status);
    }
}

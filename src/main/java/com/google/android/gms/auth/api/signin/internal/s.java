/*
 * Binder stub that dispatches incoming sign-in callback transactions by code to abstract methods.
 * Code 101 reads an account and a status, then calls a() with no arguments. Code 102 passes a
 * Status to a(Status), and code 103 passes one to b(Status). Handled codes write a no-exception
 * reply. Other codes return false.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.b.x;
import com.google.android.gms.internal.b.y;

/**
 * Dispatches incoming sign-in callback transactions.
 */
public abstract class s extends x implements r {
    public s() {
        super("com.google.android.gms.auth.api.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean a(int i, Parcel parcel, Parcel parcel2) throws RemoteException {
        switch (i) {
            case 101:
                // The account and status are read from the parcel but not passed on
                y.a(parcel, GoogleSignInAccount.CREATOR);
                y.a(parcel, Status.CREATOR);
                a();
                break;
            case 102:
                a((Status) y.a(parcel, Status.CREATOR));
                break;
            case 103:
                b((Status) y.a(parcel, Status.CREATOR));
                break;
            default:
                // Returning false reports the transaction code as not handled.
                return false;
        }
        // Marks the reply as successful so the calling side does not raise an exception.
        parcel2.writeNoException();
        return true;
    }
}

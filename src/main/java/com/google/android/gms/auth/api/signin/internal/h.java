/*
 * Binds to the sign-in service and fixes the options used by later calls. The constructor starts
 * from the given options, or defaults when they are null, and adds every scope in the client
 * settings. The result is stored in a, which j, l and d() read. a(IBinder) returns a same-process
 * t directly and otherwise wraps the binder in the u proxy.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.util.Iterator;

/**
 * Client for the sign-in service, bound through ISignInService.
 */
public final class h extends com.google.android.gms.common.internal.n {
    final GoogleSignInOptions a;

    public h(Context context, Looper looper, com.google.android.gms.common.internal.g clientSettings,
                        GoogleSignInOptions signInOptions, com.google.android.gms.common.api.d.b connectionCallbacks,
                        com.google.android.gms.common.api.d.c connectionFailedListener) {
        super(context, looper, 91, clientSettings, connectionCallbacks, connectionFailedListener);
        GoogleSignInOptions newSignInOptions;
        if (signInOptions != null) {
            newSignInOptions = signInOptions;
        } else {
            // Null options are replaced by a default-built set, so a is never null.
            newSignInOptions = new GoogleSignInOptions.Builder().d();
        }
        // Add the scopes requested through the client settings
        if (!clientSettings.c_3.isEmpty()) {
            // Copying the options into a builder keeps their existing settings while each
            // requested scope is added on top.
            GoogleSignInOptions.Builder requestedScopes = new GoogleSignInOptions.Builder(newSignInOptions);
            Iterator it = clientSettings.c_3.iterator();
            while (it.hasNext()) {
                requestedScopes.a((Scope) it.next());
            }
            newSignInOptions = requestedScopes.d();
        }
        this.a = newSignInOptions;
    }

    @Override
    protected final IInterface a(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        // queryLocalInterface returns the service object itself when it lives in this process,
        // which avoids a proxy.
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.auth.api.signin.internal.ISignInService");
        if (queryLocalInterface instanceof t) {
            return (t) queryLocalInterface;
        }
        // In any other case, including a local interface of another type, calls go through the u
        // proxy over the binder.
        return new u(iBinder);
    }

    @Override
    protected final String b() {
        return "com.google.android.gms.auth.api.signin.internal.ISignInService";
    }

    @Override
    protected final String a() {
        return "com.google.android.gms.auth.api.signin.service.START";
    }

    @Override
    public final int e() {
        return 12451000;
    }

    @Override
    public final boolean c() {
        return true;
    }

    @Override
    public final Intent d() {
        // Builds the sign-in intent from the inherited d_3 and the merged options, not the raw
        // options passed in.
        return com.google.android.gms.auth.api.signin.internal.i.a(d_3, this.a);
    }
}

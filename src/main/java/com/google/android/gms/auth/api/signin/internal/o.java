/*
 * Process-wide cache of the signed-in account and options. Both are loaded from store d when the
 * instance is created. The save method writes the default account id, the account JSON and the
 * options JSON, keyed by account id, then updates the in-memory copies. The clear method empties
 * the store and the cache. Both mutators hold the instance lock.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.internal.ae;

import org.json.JSONObject;

public final class o {
    private static o a;

    private d b;

    private GoogleSignInAccount c;

    private GoogleSignInOptions d_3;

    private o(Context context) {
        this.b = d.a(context);
        this.c = this.b.a();
        this.d_3 = this.b.b();
    }

    /**
     * Returns the shared instance, created for the application context.
     */
    public static synchronized o a(Context context) {
        o cache;
        synchronized (o.class) {
            // The application context is used because the singleton lives for the whole process
            // and should not hold a short-lived Context.
            cache = b(context.getApplicationContext());
        }
        return cache;
    }

    private static synchronized o b(Context context) {
        o manager;
        synchronized (o.class) {
            // Created lazily on first use; later calls reuse it whatever context they pass.
            if (a == null) {
                a = new o(context);
            }
            manager = a;
        }
        return manager;
    }

    public final synchronized void a(GoogleSignInOptions options, GoogleSignInAccount account) {
        d store = this.b;
        ae.a(account);
        ae.a(options);
        // The account's c value is the id that keys both stored entries below.
        store.a("defaultGoogleSignInAccount", account.c);
        ae.a(account);
        ae.a(options);
        String accountId = account.c;
        String accountKey = d.b("googleSignInAccount", accountId);
        JSONObject accountJson = account.c();
        // The server auth code is not stored
        accountJson.remove("serverAuthCode");
        // Stored JSON omits the auth code, so an account read back from the store lacks it even
        // while the cached copy here still has it.
        store.a(accountKey, accountJson.toString());
        store.a(d.b("googleSignInOptions", accountId), options.b().toString());
        // Memory is updated only after every store write returns, so a failing write leaves the
        // old cached values.
        this.c = account;
        this.d_3 = options;
    }


    public final synchronized void a() {
        d signInStorage = this.b;
        signInStorage.a.lock();
        try {
            // Clears every key in b, not just this account's entries. apply writes asynchronously.
            signInStorage.b.edit().clear().apply();
            signInStorage.a.unlock();
            this.c = null;
            this.d_3 = null;
        } catch (Throwable th) {
            signInStorage.a.unlock();
            throw th;
        }
    }
}

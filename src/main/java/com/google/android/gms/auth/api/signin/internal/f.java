/*
 * Background loader that blocks until every client that accepted it as a listener signals through
 * j(), or until five seconds pass. onStartLoading resets the semaphore and forces a load.
 * loadInBackground then counts the accepting clients and waits for that many permits.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.util.Log;

import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class f extends android.support.v4.content.AsyncTaskLoader<Void> implements
        com.google.android.gms.common.api.internal.l {
    private Set<com.google.android.gms.common.api.d> o;

    private Semaphore n;

    public f(Context context, Set<com.google.android.gms.common.api.d> clients) {
        super(context);
        this.n = new Semaphore(0);
        this.o = clients;
    }

    @Override
    public final Void loadInBackground() {
        return k();
    }

    @Override
    protected final void onStartLoading() {
        // Drops permits left from an earlier run, so stale signals are not counted toward this
        // wait.
        this.n.drainPermits();
        forceLoad();
    }

    @Override
    public final void j() {
        this.n.release();
    }

    /**
     * Waits up to five seconds for every client that accepted this listener to report back.
     */
    private final Void k() {
        int i = 0;
        for (com.google.android.gms.common.api.d client : this.o) {
            // Only clients whose a(this) returns true are waited on. With none, tryAcquire(0, ...)
            // returns at once.
            if (client.a(this)) {
                i++;
            }
        }
        try {
            // The boolean result is ignored, so after a timeout the load completes anyway with
            // null.
            this.n.tryAcquire(i, 5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.i("GACSignInLoader", "Unexpected InterruptedException", e);
            // Restores the interrupt flag that the exception cleared.
            Thread.currentThread().interrupt();
        }
        return null;
    }
}

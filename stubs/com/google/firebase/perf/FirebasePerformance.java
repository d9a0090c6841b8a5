package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

/**
 * Stand-in for Firebase Performance: traces are started and counted here, and sent nowhere.
 */
public final class FirebasePerformance {
    public static Trace startTrace(String name) {
        return new Trace(name);
    }
}

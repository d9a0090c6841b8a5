/*
 * Sums metrics per name and only logs them at stop, where Firebase Performance would upload the
 * trace.
 */
package com.google.firebase.perf.metrics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a Firebase Performance trace: it keeps its counters and attributes until stopped.
 */
public final class Trace {
    private final String name;
    private final Map<String, Long> metrics = new HashMap<>();
    private final Map<String, String> attributes = new HashMap<>();

    public Trace(String name) {
        this.name = name;
    }

    public void incrementMetric(String metric, long by) {
        metrics.merge(metric, by, Long::sum);
    }

    public void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    public void stop() {
        android.util.Log.d("Trace", name + " " + metrics + " " + attributes);
    }
}

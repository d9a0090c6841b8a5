package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' OAuth scope: the access asked for.
 */
public final class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    public String getScopeUri() {
        return uri;
    }
}

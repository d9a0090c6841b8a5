/*
 * Holds the assets and options of a mediated native ad in public mutable fields. Its only
 * behaviour is an overridable no-op view hook and a constructor that allocates the extras Bundle.
 */
package com.google.android.gms.ads.mediation;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.internal.ads.em;

import java.util.List;

@em
public class k {
    public String a;

    public List<com.google.android.gms.ads.formats.NativeAd.Image> b;

    public String c;

    public com.google.android.gms.ads.formats.NativeAd.Image d;

    public String e_3;

    public String f;

    public Double g;

    public String h;

    public String i;

    public com.google.android.gms.ads.i j;

    public boolean k;

    public View l;

    public View m;

    public Object n;

    public boolean p;

    public boolean q;

    public Bundle o;

    /**
     * Called with a view to track; does nothing by default.
     */
    public void a(View view) {
    }

    /**
     * o starts as an empty Bundle, so callers can put extras without a null check.
     */
    public k() {
        o = new Bundle();
    }

}

/*
 * Exposes ad-measurement (OMID) session operations to callers across a dynamic-module boundary.
 * Each method unwraps its IObjectWrapper arguments, checks their runtime types, and forwards the
 * call to the session object or to the vs activation helpers. Any Throwable is caught, logged, and
 * reported through aw.i() with a method tag. Callers therefore get null, false or a silent no-op
 * instead of an exception. initializeOmid must succeed before createHtmlAdSession, because
 * creation fails once vs.b() reports that activation has not happened. The wrapped session it
 * returns is what start, register, addFriendlyObstruction and finish expect back.
 */
package com.google.android.gms.ads.internal.omid;

import android.content.Context;
import android.os.RemoteException;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.ads.internal.aw;
import com.google.android.gms.common.util.DynamiteApi;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.ads.em;
import com.google.android.gms.internal.ads.lk;
import com.google.android.gms.internal.ads.on;
import com.google.android.gms.internal.ads.vq;
import com.google.android.gms.internal.ads.vs;
import com.google.android.gms.internal.ads.vv;
import com.google.android.gms.internal.ads.vw;
import com.google.android.gms.internal.ads.vx;
import com.google.android.gms.internal.ads.vy;
import com.google.android.gms.internal.ads.vz;
import com.google.android.gms.internal.ads.xc;
import com.google.android.gms.internal.ads.zzaxg;

/**
 * Implementation of the OMID API.
 */
@em
@Keep
@DynamiteApi
public class ClientOmid extends vq {
    /**
     * Convert a string into a {@link zzaxg} value, or null if the name is not known.
     */
    private static zzaxg zzcf(String owner) {
        // Matching is exact and case-sensitive, so "Native" yields null. Calling equals on the
        // literal means a null owner name returns null instead of throwing.
        if ("native".equals(owner)) {
            return zzaxg.NATIVE;
        } else if ("javascript".equals(owner)) {
            return zzaxg.JAVASCRIPT;
        }
        return null;
    }

    @Override
    public void addFriendlyObstruction(IObjectWrapper adSessionWrapper, IObjectWrapper view) {
        // If the first wrapper does not hold a vv or the second does not hold a View, the call
        // does nothing and logs nothing.
        try {
            Object adSessionObject = ObjectWrapper.unwrap(adSessionWrapper);
            Object friendlyObstruction = ObjectWrapper.unwrap(view);

            if (adSessionObject instanceof vv
                    && friendlyObstruction instanceof View) {
                vv adSession = (vv) adSessionObject;

                adSession.b((View) friendlyObstruction);
            }
        } catch (Throwable e) {
            on.c("", e);
            aw.i().a(e, "DynamiteOmid.addFriendlyObstruction");
        }
    }

    @Override
    public IObjectWrapper createHtmlAdSession(String version, IObjectWrapper webViewWrapper,
                                              String customReferenceData, String impressionsOwnerName, String videoEventsOwnerName) throws RemoteException {
        try {
            // Define the name and version of the partner
            xc.a("Google", "Name is null or empty");
            xc.a(version, "Version is null or empty");
            vz partner = new vz("Google", version);

            // Owner of the impressions, or null if the name is not known
            zzaxg impressionOwner = zzcf(impressionsOwnerName);
            // Owner of the video events, or null if the name is not known
            zzaxg videoOwner = zzcf(videoEventsOwnerName);

            // Preconditions
            if (impressionOwner == null) {
                // An unknown impression owner returns null without logging or reporting, unlike
                // the later failures. A null video owner is allowed and is passed to vw as is.
                return null;
            }

            // If the wrapper does not hold a WebView, the cast throws ClassCastException, which is
            // caught and reported, and the method returns null.
            WebView webView = (WebView) ObjectWrapper.unwrap(webViewWrapper);

            xc.a(partner, "Partner is null");
            xc.a(webView, "WebView is null");

            // A null reference string is allowed. A 257-character string throws here, and the
            // caller receives null.
            if (customReferenceData != null && customReferenceData.length() > 256) {
                throw new IllegalArgumentException(
                        "CustomReferenceData is greater than 256 characters");
            }

            // Define the context of the ad session
            vx sessionContext = new vx(partner, webView, customReferenceData);

            xc.a(impressionOwner, "Impression owner is null");

            if (impressionOwner.equals(zzaxg.NONE)) {
                throw new IllegalArgumentException("Impression owner is none");
            }

            // Define both the impressions owner and the video events owner
            vw config =
                    new vw(impressionOwner, videoOwner);

            // This check comes after the context and configuration are built, so bad arguments are
            // reported before a missing activation is.
            if (!vs.b()) {
                throw new IllegalStateException("Method called before OMID activation");
            }

            xc.a(config, "AdSessionConfiguration is null");
            xc.a(sessionContext, "AdSessionContext is null");

            vy session = new vy(config, sessionContext);

            return ObjectWrapper.wrap(session);
        } catch (Throwable e) {
            lk.c("OMID failed to create HTML session.", e);
            aw.i().a(e, "DynamiteOmid.createHtmlAdSession");
            return null;
        }
    }

    @Override
    public void finishAdSession(IObjectWrapper adSessionWrapper) {
        try {
            Object adSessionObject = ObjectWrapper.unwrap(adSessionWrapper);

            if (adSessionObject instanceof vv) {
                vv adSession = (vv) adSessionObject;
                adSession.b();
            }
        } catch (Throwable e) {
            lk.c("OMID failed to finish session.", e);
            aw.i().a(e, "DynamiteOmid.finishAdSession");
        }
    }

    @Override
    public String getVersion() throws RemoteException {
        try {
            // On failure the method falls through to the null return below.
            return vs.a();
        } catch (Throwable e) {
            lk.c("OMID failed to get version.", e);
            aw.i().a(e, "DynamiteOmid.getVersion");
        }
        return null;
    }

    @Override
    public boolean initializeOmid(IObjectWrapper context) throws RemoteException {
        try {
            // The same vs.a() value that getVersion returns is checked first. If it fails that
            // check, activation is never attempted.
            String omSdkJsService = vs.a();

            if (!vs.a(omSdkJsService)) {
                return false;
            }

            // When activation has already happened, the method returns true without unwrapping the
            // context, so repeated calls are cheap.
            if (vs.b()) {
                return true;
            }

            Context contextObj = (Context) ObjectWrapper.unwrap(context);
            return vs.a(omSdkJsService, contextObj);
        } catch (Throwable e) {
            lk.c("OMID failed to activate.", e);
            aw.i().a(e, "DynamiteOmid.activateOmid");
        }
        return false;
    }

    @Override
    public void registerAdView(IObjectWrapper adSessionWrapper, IObjectWrapper webViewWrapper) {
        try {
            Object adSessionObject = ObjectWrapper.unwrap(adSessionWrapper);
            Object webViewObject = ObjectWrapper.unwrap(webViewWrapper);

            // Any View is accepted here, not only a WebView.
            if (adSessionObject instanceof vv
                    && webViewObject instanceof View) {

                vv adSession = (vv) adSessionObject;
                View webView = (View) webViewObject;
                adSession.a(webView);
            }
        } catch (Throwable e) {
            lk.c("OMID failed to register view.", e);
            aw.i().a(e, "DynamiteOmid.registerAdView");
        }
    }

    @Override
    public void startAdSession(IObjectWrapper adSessionWrapper) {
        try {
            Object adSessionObject = ObjectWrapper.unwrap(adSessionWrapper);

            // Non-vv wrappers are ignored silently, as in the other session methods.
            if (adSessionObject instanceof vv) {
                vv adSession = (vv) adSessionObject;
                adSession.a();
            }
        } catch (Throwable e) {
            lk.c("OMID failed to start session.", e);
            aw.i().a(e, "DynamiteOmid.startAdSession");
        }
    }
}

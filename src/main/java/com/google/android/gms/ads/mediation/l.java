/*
 * One-method interface that hands out an awh via getVideoController.
 */
package com.google.android.gms.ads.mediation;

import com.google.android.gms.internal.ads.awh;

public interface l {
    awh getVideoController();
}

/* Stand-in for Google Mobile Ads' AdOverlayInfoParcel (ad SDK): the project only reads its class name. */
package com.google.android.gms.ads.internal.overlay;

public class AdOverlayInfoParcel {
}

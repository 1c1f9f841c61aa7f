/*
 * The Google Ad Manager interceptor: reads the metadata of GAM full-screen ads out of the Google
 * Mobile Ads ad activity, as the AdMob interceptor does for AdMob.
 */
package com.fyber.fairbid.adtransparency.interceptors.google.gam

import com.fyber.fairbid.AdOverlayMetadataExtractor
import com.fyber.fairbid.mediation.Network

object GAMInterceptor : AdOverlayMetadataExtractor("GAMInterceptor", Network.GAM.canonicalName)

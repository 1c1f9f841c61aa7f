/*
 * Provides a shared INSTANCE that sets up the parent metadata extractor with its own tag and the
 * canonical name of the ADMOB network.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.mediation.Network;

import org.jetbrains.annotations.NotNull;

public final class AdMobInterceptor extends AdOverlayMetadataExtractor {

    @NotNull
    public static final AdMobInterceptor INSTANCE = new AdMobInterceptor();

    public AdMobInterceptor() {
        super("AdMobInterceptor", Network.ADMOB.getCanonicalName());
    }
}

/*
 * One request for an ad of a placement: what is asked for (ad type, placement, the publisher's
 * request options and banner options), its ids, and how it came about (automatic, refresh, test
 * suite, from an ad object, fast first request). It also carries whether its display updated the
 * impression store, which banner refreshes and billable impressions wait for. Kotlin callers use
 * both the property and the getter/setter spellings.
 */
package com.fyber.fairbid.mediation.request;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.RequestOptions;
import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Constants;

import java.util.UUID;
import java.util.concurrent.Executor;

public class MediationRequest {
    private final Constants.AdType adType;
    private final int placementId;
    @Nullable
    private final RequestOptions requestOptions;
    private final String requestId = UUID.randomUUID().toString();
    private final long timeStartedAt = System.currentTimeMillis();
    private final SettableFuture<Boolean> impressionStoreUpdated = SettableFuture.create();

    @Nullable
    private String mediationSessionId;
    @Nullable
    private InternalBannerOptions internalBannerOptions;
    private int adUnitId = -1;
    private int bannerRefreshInterval;
    private int bannerRefreshLimit;
    private volatile boolean cancelled;
    private boolean refresh;
    private boolean requestFromAdObject;
    private boolean testSuiteRequest;
    private boolean autoRequest;
    private boolean fastFirstRequest;
    private boolean fallbackFillReplacer;

    public MediationRequest(@NonNull Constants.AdType adType, int placementId) {
        this(adType, placementId, null);
    }

    public MediationRequest(@NonNull Constants.AdType adType, int placementId, @Nullable RequestOptions requestOptions) {
        this.adType = adType;
        this.placementId = placementId;
        this.requestOptions = requestOptions;
    }

    /**
     * A new request (with its own id and impression state) for the same placement and options,
     * keeping how the original came about.
     */
    public MediationRequest(@NonNull MediationRequest other) {
        this(other.adType, other.placementId, other.requestOptions);
        this.mediationSessionId = other.mediationSessionId;
        this.internalBannerOptions = other.internalBannerOptions;
        this.adUnitId = other.adUnitId;
        this.bannerRefreshInterval = other.bannerRefreshInterval;
        this.bannerRefreshLimit = other.bannerRefreshLimit;
        this.refresh = other.refresh;
        this.fastFirstRequest = other.fastFirstRequest;
        this.requestFromAdObject = other.requestFromAdObject;
        this.testSuiteRequest = other.testSuiteRequest;
        this.autoRequest = other.autoRequest;
        this.fallbackFillReplacer = other.fallbackFillReplacer;
    }

    @NonNull
    public Constants.AdType getAdType() {
        return adType;
    }

    public int getPlacementId() {
        return placementId;
    }

    @Nullable
    public RequestOptions getRequestOptions() {
        return requestOptions;
    }

    @NonNull
    public String getRequestId() {
        return requestId;
    }

    public long getTimeStartedAt() {
        return timeStartedAt;
    }

    @Nullable
    public String getMediationSessionId() {
        return mediationSessionId;
    }

    public void setMediationSessionId(@Nullable String mediationSessionId) {
        this.mediationSessionId = mediationSessionId;
    }

    @Nullable
    public InternalBannerOptions getInternalBannerOptions() {
        return internalBannerOptions;
    }

    public void setInternalBannerOptions(@Nullable InternalBannerOptions internalBannerOptions) {
        this.internalBannerOptions = internalBannerOptions;
    }

    /** The ad unit asked for; 0 or less means the placement's default ad unit. */
    public int getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(int adUnitId) {
        this.adUnitId = adUnitId;
    }

    public int getBannerRefreshInterval() {
        return bannerRefreshInterval;
    }

    public void setBannerRefreshInterval(int bannerRefreshInterval) {
        this.bannerRefreshInterval = bannerRefreshInterval;
    }

    public int getBannerRefreshLimit() {
        return bannerRefreshLimit;
    }

    public void setBannerRefreshLimit(int bannerRefreshLimit) {
        this.bannerRefreshLimit = bannerRefreshLimit;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh() {
        this.refresh = true;
    }

    public boolean isRequestFromAdObject() {
        return requestFromAdObject;
    }

    public void setRequestFromAdObject() {
        this.requestFromAdObject = true;
    }

    public boolean isTestSuiteRequest() {
        return testSuiteRequest;
    }

    public void setTestSuiteRequest() {
        this.testSuiteRequest = true;
    }

    public boolean isAutoRequest() {
        return autoRequest;
    }

    public void setAutoRequest() {
        this.autoRequest = true;
    }

    public boolean isFastFirstRequest() {
        return fastFirstRequest;
    }

    public void setFastFirstRequest(boolean fastFirstRequest) {
        this.fastFirstRequest = fastFirstRequest;
    }

    /** True for a request made to replace a fill that a fallback provided. */
    public boolean isFallbackFillReplacer() {
        return fallbackFillReplacer;
    }

    /** Records whether showing this request's ad added an impression to the impression store. */
    public void setImpressionStoreUpdated(boolean updated) {
        impressionStoreUpdated.set(updated);
    }

    /** Calls the listener on the executor once the impression store update is known. */
    public void addImpressionStoreUpdatedListener(@NonNull SettableFuture.Listener<Boolean> listener, @NonNull Executor executor) {
        impressionStoreUpdated.addListener(listener, executor);
    }

    @NonNull
    @Override
    public String toString() {
        return "MediationRequest{adType=" + adType + ", placementId=" + placementId + ", requestId='" + requestId
                + "', mediationSessionId='" + mediationSessionId + "', adUnitId=" + adUnitId + ", refresh=" + refresh
                + ", autoRequest=" + autoRequest + ", testSuiteRequest=" + testSuiteRequest + '}';
    }
}

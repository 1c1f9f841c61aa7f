/*
 * Connects the Tapjoy SDK to FairBid mediation for rewarded and interstitial ads, including
 * programmatic (PMN) bids. onInit reads the sdk_key setting, applies privacy flags and starts an
 * asynchronous Tapjoy.connect, and TapjoyConnectListener then resolves the adapter-started future.
 * performNetworkFetch wraps the fetch future in a TapjoyCachedAd, binds a rewarded or interstitial
 * placement listener and requests content; that listener later completes the future with a failure
 * or with the cached ad. show() on the cached ad posts the display to the UI executor, and the
 * same listener routes show, click, reward and close events into the AdDisplay that show() stored.
 * userToken is shared state that both the connect callback and getProgrammaticSessionInfo fill
 * lazily.
 */
package com.fyber.fairbid.sdk.mediation.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.annotation.VisibleForTesting;

import com.fyber.fairbid.AdapterErrorCode;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.ads.banner.BannerSize;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker;
import com.fyber.fairbid.internal.ActivityProvider;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.internal.user.IUser;
import com.fyber.fairbid.internal.utils.DeviceUtils;
import com.fyber.fairbid.internal.utils.ScreenUtils;
import com.fyber.fairbid.mediation.LocationProvider;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.AdapterException;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.FetchCacheKeyPlacementIdProvider;
import com.fyber.fairbid.mediation.abstr.FetchConstraintsWhileOnScreen;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.analytics.IAdImageReporter;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter;
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.ads.PMNAd;
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler;
import com.fyber.fairbid.sdk.placements.IPlacementsHandler;
import com.fyber.fairbid.user.UserInfo;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPrivacyPolicy;
import com.tapjoy.TJVideoListener;
import com.tapjoy.Tapjoy;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

public class TapjoyAdapter extends NetworkAdapter implements ProgrammaticNetworkAdapter {

    /**
     * Set by onInit from the sdk_key setting and later sent in programmatic session info; it is
     * null until onInit runs.
     */
    public String sdkKey;

    /**
     * Cached Tapjoy user token, filled on connect success or on the first programmatic session
     * request; it stays null while Tapjoy.getUserToken throws, so each later caller retries.
     */
    public String userToken;

    @VisibleForTesting
    public final Guard guard = new Guard();

    @Keep
    public TapjoyAdapter(@NonNull Context context,
                         @NonNull ActivityProvider activityProvider,
                         @NonNull Utils.ClockHelper clockHelper,
                         @NonNull FetchResult.Factory fetchResultFactory,
                         @NonNull IAdImageReporter adImageReporter,
                         @NonNull ScreenUtils screenUtils,
                         @NonNull ScheduledExecutorService scheduledUiThreadExecutorService,
                         @NonNull ExecutorService executorService,
                         @NonNull LocationProvider locationProvider,
                         @NonNull Utils utils,
                         @NonNull DeviceUtils deviceUtils,
                         @NonNull FairBidListenerHandler fairBidListenerHandler,
                         @NonNull final IPlacementsHandler placementsHandler,
                         @NonNull OnScreenAdTracker onScreenAdTracker,
                         @NonNull IUser user,
                         @NonNull FetchCacheKeyPlacementIdProvider placementIdProvider) {
        super(context,
                activityProvider,
                clockHelper,
                fetchResultFactory,
                adImageReporter,
                screenUtils,
                scheduledUiThreadExecutorService,
                executorService,
                locationProvider,
                utils,
                deviceUtils,
                fairBidListenerHandler,
                placementsHandler,
                onScreenAdTracker,
                user,
                placementIdProvider);
    }

    @Override
    public final boolean isOnBoard() {
        // Looks the SDK up by class name, so the adapter can report itself absent when the Tapjoy
        // library is not packaged.
        return Utils.classExists("com.tapjoy.Tapjoy");
    }

    @Override
    public final Network getNetwork() {
        return Network.TAPJOY;
    }

    @Override
    @NonNull
    public final String getMarketingVersion() {
        return Tapjoy.getVersion();
    }

    @Override
    public final boolean getAreCredentialsAvailable() {
        // Credentials count as available only when sdk_key has a non-empty value, the same
        // condition onInit enforces with an exception.
        return !isConfigEmpty("sdk_key");
    }

    @Override
    @NonNull
    public final List<String> getCredentialsInfo() {
        return Collections.singletonList("SDK key: " + getConfiguration().getValue("sdk_key"));
    }

    @Override
    public final int getIconResource() {
        return R.drawable.fb_ic_network_tapjoy;
    }

    @Override
    @StringRes
    public final int getInstanceNameResource() {
        return R.string.fb_ts_network_instance_placement_name;
    }

    @Override
    public final String getMinimumSupportedVersion() {
        return "12.10.0";
    }

    @Override
    public final EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return EnumSet.of(
                Constants.AdType.REWARDED,
                Constants.AdType.INTERSTITIAL);
    }

    @Override
    public final void muteAdsOnStart(boolean shouldMute) {
    }

    @Override
    public final void onInit() throws AdapterException {
        // Read before any Tapjoy call, so a missing or empty key aborts with NOT_CONFIGURED and
        // connect is never started.
        sdkKey = getConfiguration().getValue("sdk_key");

        if (TextUtils.isEmpty(sdkKey)) {
            throw new AdapterException(AdapterErrorCode.NOT_CONFIGURED, "No SDK Key for Tapjoy");
        }

        // The COPPA flag is applied before connect so it is already in force when the SDK
        // connects.
        if (UserInfo.isChild()) {
            final TJPrivacyPolicy privacyPolicy = Tapjoy.getPrivacyPolicy();
            Logger.debug("TapjoyAdapter - setting COPPA flag with the value of true");
            privacyPolicy.setBelowConsentAge(true);
        }

        // Advertising ID opt-out is likewise set before connect when the inherited flag asks for
        // it.
        if (isAdvertisingIdDisabled) {
            Tapjoy.optOutAdvertisingID(getContext(), true);
        }

        // Options passed to connect; the table stays empty unless FairBid logging is on, in which
        // case Tapjoy logging and debug mode are enabled too.
        final Hashtable<String, String> initOptions = new Hashtable<>();

        final boolean enabled = Logger.isEnabled();
        if (enabled) {
            initOptions.put("TJC_OPTION_ENABLE_LOGGING", "true");
            Tapjoy.setDebugEnabled(true);
        }

        // Connect completes asynchronously; its outcome reaches TapjoyConnectListener, which is
        // why isAdapterStartAsync returns true.
        Tapjoy.connect(getContext(), sdkKey, initOptions, new TapjoyConnectListener());
    }

    @Override
    public final void onStart() {
        //no-op
    }

    @Override
    public final SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        // This same future object is held by the TapjoyCachedAd and returned as ad.future, so
        // listener callbacks complete what the caller receives.
        final SettableFuture<DisplayableFetchResult> fetchResultFuture = SettableFuture.create();

        final boolean isRewarded =
                fetchOptions.getAdType() == Constants.AdType.REWARDED;
        final String placementName = fetchOptions.getNetworkInstanceId();
        final PMNAd pmnAd = fetchOptions.getPmnAd();

        // Both early exits resolve the future at once with CONFIGURATION_ERROR and create no
        // placement.
        if (!Tapjoy.isConnected()) {
            // Tapjoy is not connected. Fetch failure
            fetchResultFuture
                    .set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR,
                            "Not connected to Tapjoy")));
            return fetchResultFuture;
        }

        if (TextUtils.isEmpty(placementName)) {
            // Tapjoy instance id/placement name not specified. Fetch failure
            fetchResultFuture
                    .set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR,
                            "No placement found.")));
            return fetchResultFuture;
        }

        final TapjoyCachedAd ad = new TapjoyCachedAd(fetchResultFuture, pmnAd, isRewarded);
        // The listener type follows the ad type: rewarded requests get reward and video tracking,
        // everything else gets the interstitial listener.
        final TJPlacementListener listener =
                isRewarded ? new RewardedPlacementListener(ad) : new InterstitialPlacementListener(ad);
        // The placement is bound to the listener here but is stored on the cached ad only once
        // onContentReady fires.
        final TJPlacement placement = Tapjoy.getPlacement(placementName, listener);

        //PMNAd bid prepare
        placement.setMediationName("heyzap");
        placement.setAdapterVersion("1.0");
        HashMap<String, String> auctionData = null;
        if (pmnAd != null) {
            // Markup that fails to parse is ignored: markupObject stays null and the request goes
            // ahead without auction data.
            JSONObject markupObject = null;
            try {
                markupObject = new JSONObject(pmnAd.getMarkup());
            } catch (Throwable t) {
            }
            if (markupObject != null) {
                String markupId = markupObject.optString("id");
                String markupData = markupObject.optString("ext_data");
                // optString returns "" for absent keys, so both fields must be present and
                // non-empty; e.g. markup {"id":"a1","ext_data":"xyz"} yields a map with both
                // entries, while markup lacking ext_data yields none.
                if (!TextUtils.isEmpty(markupData) && !TextUtils.isEmpty(markupId)) {
                    //put into auction data map
                    auctionData = new HashMap<>();
                    auctionData.put("id", markupId);
                    auctionData.put("ext_data", markupData);
                }
            }
        }
        if (auctionData != null) {
            placement.setAuctionData(auctionData);
        }
        // Loading is asynchronous; the returned future completes later through the placement
        // listener.
        placement.requestContent();

        return ad.future;
    }

    @Override
    public final List<String> getPermissions() {
        return Arrays.asList(
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.INTERNET"
        );
    }

    @Override
    public final List<String> getActivities() {
        return Arrays.asList(
                "com.tapjoy.TJAdUnitActivity",
                "com.tapjoy.TJContentActivity");
    }

    @Override
    public final void setGdprConsent(int gdprConsent) {
        Logger.debug(String.format(Locale.ENGLISH,
                "Tapjoy SDK v%s called with gdprConsent = %s",
                getMarketingVersion(),
                gdprConsent));
        // A value of -1 leaves Tapjoy's consent setting untouched; any other value, e.g. 1, is
        // passed as its decimal string "1".
        if (gdprConsent != -1) {
            Tapjoy.getPrivacyPolicy().setUserConsent(Integer.toString(gdprConsent));
        }
    }

    @Override
    public final boolean isAdapterStartAsync() {
        // Start completes only when the connect callback fires, not when onStart returns.
        return true;
    }

    @Override
    public final void setCcpaString(@NonNull String ccpaString) {
        Logger.debug(String.format(Locale.ENGLISH,
                "Tapjoy SDK v%s called with CCPA String = %s",
                getMarketingVersion(),
                ccpaString));
        // The CCPA string is forwarded to Tapjoy unchanged.
        Tapjoy.getPrivacyPolicy().setUSPrivacy(ccpaString);
    }

    @Override
    public final ProgrammaticSessionInfo getProgrammaticSessionInfo(@NonNull NetworkModel instance, @NonNull MediationRequest mediationRequest) {
        // Lazy token lookup; a throwing call is swallowed and the token stays null, so the session
        // info below may carry a null token.
        if (userToken == null) {
            try {
                userToken = Tapjoy.getUserToken();
            } catch (Throwable ignored) {
            }
        }

        // Session info is built only for instances with a non-empty instance ID, combining the
        // instance name, the SDK key from onInit and the cached token; otherwise null is returned.
        if (!TextUtils.isEmpty(instance.getInstanceId())) {
            return new ProgrammaticSessionInfo(instance.getName(), sdkKey, userToken);
        }

        return null;
    }

    @NonNull
    @Override
    public final EnumSet<Constants.AdType> getAllProgrammaticAdTypeCapabilities() {
        return EnumSet.of(
                Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED
        );
    }

    @Override
    public final boolean supportsProgrammatic(@NonNull String instanceId,
                                              @NonNull MediationRequest mediationRequest) {
        // Programmatic support needs both an ad type from the programmatic set and the placements
        // handler marking this instance as programmatic.
        final Constants.AdType adType = mediationRequest.getAdType();
        if (getAllProgrammaticAdTypeCapabilities().contains(adType)) {
            if (getPlacementsHandler().isInstanceProgrammatic(getCanonicalName(), instanceId)) {
                if (adType == Constants.AdType.BANNER &&
                        mediationRequest.getInternalBannerOptions().getBannerSize() == BannerSize.MREC) {
                    return isMRECSupported();
                }
                return true;
            }
        }
        return false;
    }

    @NonNull
    @Override
    public final FetchConstraintsWhileOnScreen programmaticFetchConstraintsWhileShowing() {
        // No fetch restrictions apply while another ad from this network is on screen.
        return FetchConstraintsWhileOnScreen.NONE;
    }

    @VisibleForTesting
    public final class Guard {
    }

    /**
     * Receives the outcome of Tapjoy.connect and keeps a reference to the enclosing adapter for
     * its state.
     */
    public final class TapjoyConnectListener implements TJConnectListener {

        public final TapjoyAdapter adapter;

        public TapjoyConnectListener() {
            adapter = TapjoyAdapter.this;
        }

        @Override
        public final void onConnectSuccess() {
            // The current foreground activity, if any, is handed to Tapjoy before the adapter is
            // marked started, so content shown right after start has an activity.
            final Activity initialActivity = adapter.getActivityProvider().getForegroundActivity();
            if (initialActivity != null) {
                Tapjoy.setActivity(initialActivity);
            }
            adapter.getAdapterStarted().set(true);

            // Later foreground changes are pushed to Tapjoy on the UI executor; null activities
            // are skipped, so Tapjoy keeps the last non-null one.
            adapter.getActivityProvider().addOnForegroundActivityChangedListener(((activityProvider, activity) -> {
                if (activity != null) {
                    getUiThreadExecutorService().submit(() -> Tapjoy.setActivity(activity));
                }
            }));

            if (adapter.userToken == null) {
                try {
                    adapter.userToken = Tapjoy.getUserToken();
                } catch (Throwable ignored) {
                }
            }
        }

        @Override
        public final void onConnectFailure() {
            // Completes the started future exceptionally so waiting code sees the failed
            // connection.
            adapter.getAdapterStarted().setException(new Exception("Tapjoy SDK connection failed."));
        }
    }

    /**
     * Holds one fetched ad: the future handed back by performNetworkFetch, the placement set when
     * content is ready, and the AdDisplay of the most recent show.
     */
    public final class TapjoyCachedAd implements CachedAd {

        public final SettableFuture<DisplayableFetchResult> future;
        public TJPlacement placement;
        public AdDisplay display;
        public final PMNAd pmnAd;

        public TapjoyCachedAd(SettableFuture<DisplayableFetchResult> future, PMNAd pmnAd, boolean isRewarded) {
            this.future = future;
            this.pmnAd = pmnAd;
        }

        /**
         * Runs on the UI executor; it reports NOT_READY instead of showing when no placement was
         * stored yet or Tapjoy says its content is not ready.
         */
        private void showAd() {
            if (placement == null) {
                display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                Logger.error("Tapjoy ad is null. Load the ad first.");
                return;
            }

            if (placement.isContentReady()) {
                placement.showContent();
            } else {
                display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                Logger.error("No content available for Tapjoy. Ad will not be displayed.");
            }
        }

        @Override
        public final AdDisplay show() {
            // A fresh AdDisplay per show is stored before the UI task is queued, so listener
            // callbacks always target the latest display, which is returned before showAd runs.
            AdDisplay display = AdDisplay.newBuilder().build();
            this.display = display;

            getUiThreadExecutorService().submit(this::showAd);
            return display;
        }

        @Override
        public final boolean isAvailable() {
            // Reflects Tapjoy's content readiness at the moment of the call.
            return placement.isContentReady();
        }
    }

    /**
     * Tracks rewarded playback: onVideoComplete sets isRewardEarned, and onContentDismiss reports
     * it and resets it.
     */
    public final class RewardedPlacementListener implements TJPlacementListener, TJVideoListener {
        public final TapjoyCachedAd ad;
        public boolean isRewardEarned = false;

        public RewardedPlacementListener(TapjoyCachedAd ad) {
            this.ad = ad;
        }

        @Override
        public final void onRequestSuccess(TJPlacement placement) {
            // When content is available nothing is set here; the future is completed later by
            // onContentReady.
            if (!placement.isContentAvailable()) {
                ad.future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, "No content available")));
            }
        }

        @Override
        public final void onRequestFailure(TJPlacement placement, TJError error) {
            // Any request error becomes an UNKNOWN fetch failure carrying Tapjoy's error message.
            ad.future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.UNKNOWN, error.message)));
            Logger.debug("TapjoyAdapter: onRequestFailure called. PMN = " + ad.pmnAd);
        }

        @Override
        public final void onContentReady(TJPlacement placement) {
            ad.placement = placement;
            // Storing the placement before completing the future ensures the cached ad is showable
            // as soon as callers receive it.
            ad.future.set(new DisplayableFetchResult(ad));
            Logger.debug("TapjoyAdapter: onContentReady called. PMN = " + ad.pmnAd);
        }

        @Override
        public final void onContentShow(TJPlacement placement) {
            // Registers as Tapjoy's video listener only while this ad is shown; it is cleared on
            // dismiss so later videos do not update this ad.
            Tapjoy.setVideoListener(this);
            ad.display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }

        @Override
        public final void onContentDismiss(TJPlacement placement) {
            Tapjoy.setVideoListener(null);
            // The reward result is sent before the close event; e.g. onVideoComplete then dismiss
            // gives rewardListener true and closeListener true, while dismiss without completion
            // gives false.
            ad.display.rewardListener.set(isRewardEarned);
            isRewardEarned = false;
            ad.display.closeListener.set(true);
        }

        @Override
        public final void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
        }

        @Override
        public final void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
        }

        @Override
        public final void onVideoStart() {
        }

        @Override
        public final void onVideoError(int statusCode) {
            // A video error reports no reward and closes the display at once.
            ad.display.rewardListener.set(false);
            ad.display.closeListener.set(true);
        }

        @Override
        public final void onVideoComplete() {
            isRewardEarned = true;
        }

        @Override
        public final void onClick(TJPlacement placement) {
            ad.display.clickEventStream.sendEvent(true);
        }
    }

    /**
     * Same fetch and display flow as the rewarded listener, without reward tracking or a video
     * listener.
     */
    public final class InterstitialPlacementListener implements TJPlacementListener {
        public final TapjoyCachedAd ad;

        public InterstitialPlacementListener(TapjoyCachedAd ad) {
            this.ad = ad;
        }

        @Override
        public final void onRequestSuccess(TJPlacement placement) {
            if (!placement.isContentAvailable()) {
                // As with rewarded ads, only the no-content case completes the future here.
                ad.future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, "No content available")));
            }
        }

        @Override
        public final void onRequestFailure(TJPlacement placement, TJError error) {
            ad.future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.UNKNOWN, error.message)));
        }

        @Override
        public final void onContentReady(TJPlacement placement) {
            ad.placement = placement;
            ad.future.set(new DisplayableFetchResult(ad));
        }

        @Override
        public final void onContentShow(TJPlacement placement) {
            ad.display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }

        @Override
        public final void onContentDismiss(TJPlacement placement) {
            // Dismissal only signals close; no reward result is sent for interstitials.
            ad.display.closeListener.set(true);
        }

        @Override
        public final void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
        }

        @Override
        public final void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
        }

        @Override
        public final void onClick(TJPlacement placement) {
            ad.display.clickEventStream.sendEvent(true);
        }
    }
}

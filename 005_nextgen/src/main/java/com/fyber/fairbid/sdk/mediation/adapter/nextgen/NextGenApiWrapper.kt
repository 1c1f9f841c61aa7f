/*
 * Wraps the MobileAds SDK calls this adapter makes: merging privacy and test-device settings into
 * the SDK-wide request configuration, starting the SDK, choosing banner sizes and loading banner
 * requests, and hashing the device's Android ID. As a singleton object it holds one piece of
 * shared state, mediationAdapterInitDisabled, which initialize reads when it builds its
 * configuration.
 */
package com.fyber.fairbid.sdk.mediation.adapter.nextgen

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.google.android.libraries.ads.mobile.sdk.MobileAds
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize
import com.google.android.libraries.ads.mobile.sdk.banner.AdView
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest
import com.google.android.libraries.ads.mobile.sdk.common.RequestConfiguration
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

object NextGenApiWrapper {

    /**
     * Read only when initialize builds its InitializationConfig, so changing it after that call
     * does not affect the start already made; when true, the SDK is told not to initialize
     * mediation adapters.
     */
    var mediationAdapterInitDisabled = false

    /**
     * Update the MobileAds RequestConfiguration with the given values of
     * complyWithCoppa and isPii.
     *
     * @param deviceIds optional list of device ids that should be marked as test devices.
     */
    fun updateRequestConfiguration(
        deviceIds: List<String>? = null,
        complyWithCoppa: Boolean? = null,
        isPii: Boolean? = null
    ) {
        // The current configuration is read and rebuilt through a new Builder, so every argument
        // left null keeps its current value, and maxAdContentRating and tagForUnderAgeOfConsent
        // are always carried over unchanged.
        val mobileAds = MobileAds.getRequestConfiguration()
        val updatedConfig =  mobileAds.run {
            val newConsentValue = isPii
            val shouldUseProvidedConsent = newConsentValue != null
            // true maps to ENABLED, false to DISABLED, and null keeps the current state.
            val consentToUse = if (shouldUseProvidedConsent) {
                Logger.debug("NextGenAPIWrapper - Calling the MobileAds.setPublisherPrivacyPersonalizationState with the value of $newConsentValue\nOriginal consent value: $publisherPrivacyPersonalizationState")
                if (newConsentValue == true) {
                    RequestConfiguration.PublisherPrivacyPersonalizationState.ENABLED
                } else {
                    RequestConfiguration.PublisherPrivacyPersonalizationState.DISABLED
                }
            } else {
                publisherPrivacyPersonalizationState
            }

            // A non-null list, even an empty one, replaces the existing test devices entirely,
            // while null keeps them; passing emptyList() therefore clears every test device.
            val requestedTestDevices = deviceIds?.also {
                Logger.debug("NextGenAPIWrapper - Calling the MobileAds.setTestDeviceIds with the deviceIds -> [${it.joinToString(separator = ",")}]\nOriginal test devices: [${testDeviceIds.joinToString(separator = ",")}]")
            } ?: testDeviceIds

            val coppaValue = complyWithCoppa
            // true sets TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE, false sets
            // TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED, and null keeps the current tag.
            val coppaTagToUse = if (coppaValue == true) {
                Logger.debug("NextGenAPIWrapper - Calling the MobileAds.setTagForChildDirectedTreatment with the value of $coppaValue\nOriginal value: $tagForChildDirectedTreatment")
                RequestConfiguration.TagForChildDirectedTreatment.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
            } else if (coppaValue == false) {
                Logger.debug("NextGenAPIWrapper - Calling the MobileAds.setTagForChildDirectedTreatment with the value of $coppaValue\nOriginal value: $tagForChildDirectedTreatment")
                RequestConfiguration.TagForChildDirectedTreatment.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED
            } else {
                tagForChildDirectedTreatment
            }

            RequestConfiguration.Builder()
                .setPublisherPrivacyPersonalizationState(consentToUse)
                .setTestDeviceIds(requestedTestDevices)
                .setMaxAdContentRating(maxAdContentRating)
                .setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent)
                .setTagForChildDirectedTreatment(coppaTagToUse)
                .build()
        }

        MobileAds.setRequestConfiguration(updatedConfig)
    }

    /**
     * Logs the latency and the per-adapter status map, then runs the caller's callback whatever
     * those statuses say.
     */
    fun logInitializationStatus(callback: () -> Unit, status: InitializationStatus) {
        Logger.debug("NextGenAPIWrapper - MobileAds initialization status latency: ${status.totalLatency}")
        Logger.debug("NextGenAPIWrapper - MobileAds initialization status map: ${status.adapterStatusMap}")
        callback()
    }

    fun initialize(context: Context, appId: String, callback: () -> Unit) {
        val initConfigBuilder = InitializationConfig.Builder(appId)
        if (mediationAdapterInitDisabled) {
            initConfigBuilder.disableMediationAdapterInitialization()
        }

        // The completion listener routes the status through logInitializationStatus, so callback
        // runs only once the SDK reports that initialization has finished.
        MobileAds.initialize(context, initConfigBuilder.build()) {
            logInitializationStatus(callback, it)
        }
    }

    fun loadBannerAd(
        bannerAd: AdView,
        fetchOptions: FetchOptions,
        adLoadCallback: NextGenBannerLoadListener,
        extrasBundle: Bundle,
        screenUtils: ScreenUtils
    ) {
        val bannerOptions = fetchOptions.internalBannerOptions
        // MREC always takes priority; otherwise adaptive options size by container or screen
        // width, and non-adaptive or missing options fall back to a fixed size chosen by device
        // type.
        val bannerSize = if (bannerOptions?.bannerSize == BannerSize.MREC) {
            AdSize.MEDIUM_RECTANGLE
        } else {
            val density = screenUtils.getScreenDensity()
            val screenWidth = screenUtils.getScreenWidth()
            if (bannerOptions != null && bannerOptions.isAdaptive()) {
                // In case of adaptive banner, also set the size based on the app provided size
                val container = bannerOptions.container
                // Pixel width is converted to dp and truncated: a 1080-pixel container at density
                // 2.75 gives 392.7, so 392 dp. With no container, the screen width is converted
                // the same way.
                val adSizeWidth = if (container != null) {
                    (container.width / density).toInt()
                } else {
                    (screenWidth / density).toInt()
                }

                // Using getCurrentOrientationAnchoredAdaptiveBannerAdSize to get the size
                AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                    bannerAd.context,
                    adSizeWidth
                )
            } else {
                if (screenUtils.isTablet()) {
                    AdSize.LEADERBOARD
                } else {
                    AdSize.BANNER
                }
            }
        }

        // The network instance id serves as the ad unit, and the load result arrives
        // asynchronously on adLoadCallback.
        bannerAd.loadAd(
            BannerAdRequest.Builder(fetchOptions.networkInstanceId, bannerSize).apply {
                setGoogleExtrasBundle(extrasBundle)
            }.build(),
            adLoadCallback
        )
    }

    fun getDeviceIdHash(context: Context): String? {
        var deviceId = context.contentResolver?.let {
            Settings.Secure.getString(
                it,
                Settings.Secure.ANDROID_ID
            )
        }
        // A missing content resolver, a null Android ID, or a device name starting with "generic"
        // all lead to hashing the fixed string "emulator".
        if (deviceId == null || Build.DEVICE.startsWith("generic")) {
            deviceId = "emulator"
        }
        // At most two attempts: a NoSuchAlgorithmException is swallowed and the loop tries again,
        // while an ArithmeticException ends it at once; either way the method then returns null.
        for (i in 0..1) {
            try {
                val messageDigest = MessageDigest.getInstance("MD5")
                messageDigest.update(deviceId.toByteArray(Charsets.UTF_8))
                // The 16-byte digest is read as a positive BigInteger and printed as 32 uppercase
                // hex digits, zero-padded on the left so leading zero bytes are kept.
                return String.format(
                    Locale.US, "%032X", BigInteger(
                        1,
                        messageDigest.digest()
                    )
                )
            } catch (e: NoSuchAlgorithmException) {
                // ignore
            } catch (e: ArithmeticException) {
                break
            }
        }
        return null
    }
}

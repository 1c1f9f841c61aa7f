/*
 * Turns network adapters and their status into plain info records, and nested maps into JSON.
 * toAdapterInfos handles each adapter that has a status entry in the repository. It gathers
 * capability codes, status flags and version text, plus which ad formats have transparency
 * metadata or screenshots enabled. It then builds either an AdapterInfo or, when the web app is
 * being prepared, an AdapterInfoWithStartState that also says whether the adapter has started.
 * toJsonObject and toJsonValue call each other to turn maps, collections and nulls into
 * JSONObject, JSONArray and JSONObject.NULL.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.FutureUtils
import com.fyber.fairbid.http.FairBidHttpUtils
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import org.json.JSONArray
import org.json.JSONObject
import java.util.EnumSet

object NetworkAdapterInfos {

    @JvmStatic
    fun toJsonObject(map: Map<String, *>): JSONObject {
        val json = JSONObject()
        map.forEach { (key, value) ->
            json.put(key, value.toJsonValue())
        }
        return json
    }

    @JvmStatic
    internal fun toAdapterInfos(
        adapters: List<NetworkAdapter>?,
        adapterStatusRepository: AdapterStatusRepository2,
        shouldPrepareWebapp: Boolean
    ): List<Any> {
        // A null list gives an empty list, and mapNotNull drops adapters whose marketing name has
        // no status in the repository.
        if (adapters == null) {
            return emptyList()
        }
        // Checked once for all adapters, so every record carries the same flag.
        val shouldForceHosts = FairBidHttpUtils.isCleartextPermitted("127.0.0.1")
        return adapters.mapNotNull { adapter ->
            adapterStatusRepository.forName(adapter.marketingName)?.let { adapterStatus ->
                val programmatic = adapter is ProgrammaticNetworkAdapter
                // false for optional adapters, omitted otherwise
                val eagerInit = adapterStatus.shouldUpdateSDKVersion.takeIf { it }?.not()
                // NATIVE is not checked, so its code never appears in the metadata or screenshot
                // lists.
                val adFormats = setOf(AdType.INTERSTITIAL, AdType.BANNER, AdType.REWARDED)
                val metadataAvailable = adFormats
                    .filter { adType ->
                        AdTransparencyHolder.configuration.metadata.forNetworkAndFormat(adapter.network, adType)
                    }
                    .map { it.adTypeCode() }
                val screenshotsAvailable = adFormats
                    .filter { adType ->
                        AdTransparencyHolder.configuration.screenshots.getConfig(adapter.network, adType).enabled
                    }
                    .map { it.adTypeCode() }
                if (!shouldPrepareWebapp) {
                    // The arguments are positional, so their order must match the constructor. A
                    // marketing version of "?" is reported as "n/a", and the programmatic codes
                    // are null for adapters that are not programmatic.
                    AdapterInfo(
                        adapter.allAdTypeCapabilities.adTypeCodes(),
                        adapter.takeIf { programmatic }?.let {
                            (it as ProgrammaticNetworkAdapter).allProgrammaticAdTypeCapabilities.adTypeCodes()
                        },
                        adapterStatus.missingActivities.isEmpty(),
                        adapterStatus.isEnabled,
                        adapterStatus.isSupportedNetwork,
                        adapterStatus.hasCredentials,
                        adapter.canonicalName,
                        !adapterStatus.hasMissingPermissions(),
                        shouldForceHosts,
                        adapter.marketingVersionSafely.takeIf { it != "?" } ?: "n/a",
                        metadataAvailable,
                        screenshotsAvailable,
                        adapterStatus.minimumSupportedVersion,
                        adapterStatus.integratedVersionBelowMinimumProvider.invoke().value,
                        eagerInit
                    )
                } else {
                    // An adapter that is not initialized counts as not started; otherwise the
                    // adapterStarted future is read through FutureUtils.getOrDefault, with false
                    // as the default.
                    val initialized = if (adapter.isInitialized) {
                        FutureUtils.getOrDefault(adapter.adapterStarted, false)
                    } else {
                        false
                    }
                    // Same fields as above, with the start state placed after the version, so the
                    // argument order differs from AdapterInfo.
                    AdapterInfoWithStartState(
                        adapter.allAdTypeCapabilities.adTypeCodes(),
                        adapter.takeIf { programmatic }?.let {
                            (it as ProgrammaticNetworkAdapter).allProgrammaticAdTypeCapabilities.adTypeCodes()
                        },
                        adapterStatus.missingActivities.isEmpty(),
                        adapterStatus.isEnabled,
                        adapterStatus.isSupportedNetwork,
                        adapterStatus.hasCredentials,
                        adapter.canonicalName,
                        !adapterStatus.hasMissingPermissions(),
                        shouldForceHosts,
                        adapter.marketingVersionSafely.takeIf { it != "?" } ?: "n/a",
                        initialized,
                        metadataAvailable,
                        screenshotsAvailable,
                        adapterStatus.minimumSupportedVersion,
                        adapterStatus.integratedVersionBelowMinimumProvider.invoke().value,
                        eagerInit
                    )
                }
            }
        }
    }

    private fun AdType.adTypeCode(): String =
        when (this) {
            AdType.INTERSTITIAL -> "INT"
            AdType.BANNER -> "BAN"
            AdType.REWARDED -> "RW"
            AdType.NATIVE -> "NAT"
            AdType.MREC -> "MREC"
            AdType.UNKNOWN -> "UNKNOWN"
        }

    /**
     * Codes follow the EnumSet's iteration order, which is the enum's declaration order.
     */
    private fun EnumSet<AdType>.adTypeCodes(): List<String> =
        map { it.adTypeCode() }

    /**
     * Strings, numbers, booleans and other values are put as they are; the unchecked cast treats
     * every map key as a String.
     */
    private fun Any?.toJsonValue(): Any = when (this) {
        null -> JSONObject.NULL
        is Map<*, *> -> @Suppress("UNCHECKED_CAST") toJsonObject(this as Map<String, *>)
        is Collection<*> -> JSONArray().also { array -> forEach { array.put(it.toJsonValue()) } }
        else -> this
    }
}

/*
 * Pulls ad metadata out of an ad overlay activity by reflection and hands it to callbacks that ask
 * for it by ad type and instance id. extractMetadata finds the overlay info parcel, either in the
 * intent extras or through a binder field of the activity. It reads the instance metadata,
 * instance id and internal version from that parcel, then finds a web view holder and its JSON
 * data and merges them into one JSON string. Each search that succeeds stores its route as a list
 * of "f:"/"m:" segments, so later calls replay it through resolvePath instead of searching again.
 * storeMetadataForInstance and getMetadataForInstanceInternal share two maps keyed by (ad type,
 * instance id), so whichever of the two calls comes second completes the exchange.
 */
package com.fyber.fairbid

import android.app.Activity
import android.os.Bundle
import android.os.IInterface
import android.os.Parcelable
import android.util.Log
import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Constants.AdType.INTERSTITIAL
import com.fyber.fairbid.internal.Constants.AdType.REWARDED
import com.fyber.fairbid.internal.Constants.AdType.UNKNOWN
import com.google.android.gms.ads.AdActivity
import com.google.android.gms.ads.internal.overlay.AdOverlayInfoParcel
import org.json.JSONObject
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean

/**
 * TAG only prefixes log lines; network is checked against the registry before any metadata is
 * stored.
 */
internal abstract class AdActivityMetadataInterceptor(
    private val TAG: String,
    override val network: String
) : AbstractInterceptor() {

    override val wasInjected = true

    // Reflection paths found on the first lookup and reused afterwards; "none" marks a path that was not found
    private var activityFieldPath = emptyList<String>()

    private var adTypePath = emptyList<String>()

    private var webViewHolderPath = emptyList<String>()
    private var instanceMetadataPath = emptyList<String>()
    private var instanceIdPath = emptyList<String>()
    private var internalVersionPath = emptyList<String>()
    private var jsonDataPath = emptyList<String>()

    /**
     * Metadata that arrived before any callback asked for it, kept only when non-empty.
     */
    private val pendingMetadata = mutableMapOf<Pair<Constants.AdType, String>, String?>()
    /**
     * Callbacks registered before their metadata arrived; a later request for the same key
     * replaces the earlier callback.
     */
    private val metadataCallbacks =
        mutableMapOf<Pair<Constants.AdType, String>, MetadataStore.MetadataCallback>()

    /**
     * Stays true until the bundle search misses once; after that only the reflection route is
     * tried.
     */
    private val firstLookup = AtomicBoolean(true)

    /**
     * Resolved lazily, so the interface class is read only when the reflection route runs.
     */
    private val interfaceClass = lazy { IInterface::class.java }

    /**
     * Returns (instance id, JSON string), or (null, null) when the activity is not an AdActivity,
     * no overlay parcel is found, or no web view holder is found; the id list is lazy so it is
     * built only while the id path is uncached.
     */
    protected fun extractMetadata(
        activity: Activity,
        adInstanceIdValues: Lazy<List<String>>
    ): Pair<String?, String?> {

        val overlayInfoParcel = if (activity is AdActivity) {
            getOverlayInfoParcel(activity)
        } else {
            null
        }

        if (overlayInfoParcel != null) {
            // Lazy so the parcel's string fields are scanned only when the metadata or id path
            // still has to be discovered.
            val possibleStringValues =
                lazy {
                    ReflectionUtils.getFieldValuesByFilter(
                        StringFieldExtractor,
                        overlayInfoParcel
                    )
                }

            // The first string field whose value contains the app's package name is taken and its
            // field cached, e.g. field "b" holding a URL with the package name gives the path
            // ["f:b"]; a miss caches nothing, so the scan repeats next time.
            val adInstanceMetadata = if (instanceMetadataPath.isEmpty()) {
                val stringValues = possibleStringValues.value
                val expectedPackageName = activity.packageName
                stringValues.filter { valueEntry ->
                    valueEntry.value?.contains(expectedPackageName) == true
                }.firstNotNullOfOrNull {
                    "f:${it.key.name}" to it.value
                }?.let { (path, value) ->
                    instanceMetadataPath = listOf(path)
                    value
                }
            } else {
                resolvePath(overlayInfoParcel, instanceMetadataPath) as String?
            }

            if (adInstanceMetadata != null) {
                if (DebugFlags.enabled) Log.i(
                    "Snoopy",
                    "$TAG - metadata successfully extracted from ad overlay info parcel"
                )
            }

            // The id is the first string field whose value equals one of the known instance ids;
            // its field becomes the cached path.
            val adInstanceId = if (instanceIdPath.isEmpty()) {
                possibleStringValues.value.filter { valueEntry ->
                    adInstanceIdValues.value.contains(valueEntry.value)
                }.firstNotNullOfOrNull {
                    instanceIdPath = listOf("f:${it.key.name}")
                    it.value
                }
            } else {
                resolvePath(overlayInfoParcel, instanceIdPath) as String?
            }

            if (adInstanceId != null) {
                if (DebugFlags.enabled) Log.i(
                    "Snoopy",
                    "$TAG - instance id [$adInstanceId] successfully extracted from ad overlay info parcel"
                )
            }

            // Searched at most two levels deep; a miss caches ["none"], so later calls return null
            // without searching again.
            val internalVersion = if (internalVersionPath.isEmpty()) {
                searchMetadataPath(overlayInfoParcel, mutableSetOf(), emptyList(), 0, 2)?.also {
                    internalVersionPath = it.first
                }?.second as String? ?: run { internalVersionPath = listOf("none"); null }
            } else {
                if (internalVersionPath.first() == "none") {
                    null
                } else {
                    resolvePath(overlayInfoParcel, internalVersionPath) as String?
                }
            }


            if (internalVersion != null) {
                if (DebugFlags.enabled) Log.i(
                    "Snoopy",
                    "$TAG - internal version [$internalVersion] successfully extracted from ad overlay info parcel"
                )
            }

            val webViewHolder = extractWebViewHolder(overlayInfoParcel)

            return if (webViewHolder != null) {
                // The first search caches the route to a JSONObject that has an "ad_html" key or
                // contains an html tag; later calls replay it.
                val metadata = if (jsonDataPath.isEmpty()) {
                    findMetadataPath(webViewHolder, mutableSetOf(), emptyList())?.also {
                        jsonDataPath = it.first
                    }?.second
                } else {
                    resolvePath(webViewHolder, jsonDataPath)
                } as JSONObject?

                if (metadata != null) {
                    if (DebugFlags.enabled) Log.i(
                        "Snoopy",
                        "$TAG - json data successfully extracted from web view holder"
                    )
                }

                // Falls back to an empty object so the result still carries the instance metadata;
                // with org.json, putting a null value removes the key instead of storing null.
                val result = (metadata ?: JSONObject()).apply {
                    put("ad_instance_metadata", adInstanceMetadata)
                    internalVersion?.let { ivt ->
                        put("internal_version", ivt)
                    }
                }
                adInstanceId to result.toString()
            } else {
                null to null
            }
        }

        return null to null
    }

    /**
     * While firstLookup is true the intent extras are tried first, and a hit there leaves the flag
     * set; the first miss clears it, so every later call goes straight to the reflection route.
     */
    private fun getOverlayInfoParcel(activity: AdActivity): Parcelable? {
        if (firstLookup.get()) {
            findOverlayInfoParcel(activity.intent.extras)?.also { return it }

            firstLookup.set(false)

            findOverlayInfoParcelByReflection(activity)?.also {
                if (DebugFlags.enabled) Log.i(
                    "Snoopy",
                    "$TAG - AdOverlayInfoParcel successfully extracted from the ad activity bundle"
                )
                return it
            }
        } else {
            findOverlayInfoParcelByReflection(activity)?.also {
                if (DebugFlags.enabled) Log.i(
                    "Snoopy",
                    "$TAG - AdOverlayInfoParcel successfully extracted from the ad activity through reflection"
                )
                return it
            }
        }

        return null
    }

    /**
     * Maps the first string field ending in "_mb" to an ad type, e.g. "reward_mb" gives REWARDED
     * and any other suffix match gives UNKNOWN; that field is cached even when the type is
     * UNKNOWN, and a miss caches ["none"] so later calls return UNKNOWN at once.
     */
    protected fun extractAdType(webViewHolder: Any): Constants.AdType {
        val adType = if (adTypePath.isEmpty()) {
            ReflectionUtils.getFieldValuesByFilter(StringFieldExtractor, webViewHolder).filter {
                it.value.endsWith("_mb")
            }.firstNotNullOfOrNull {
                val path = "f:${it.key.name}"
                val type = when (it.value as String) {
                    "interstitial_mb" -> {
                        INTERSTITIAL
                    }
                    "reward_mb" -> {
                        REWARDED
                    }
                    else -> {
                        UNKNOWN
                    }
                }
                path to type
            }?.let {
                adTypePath = listOf(it.first)
                it.second
            } ?: run {
                if (DebugFlags.enabled) Log.i(
                    "Snoopy",
                    "$TAG - extractAdTypeFromWebViewHolder couldn't find ad type in the ad activity"
                )

                adTypePath = listOf("none")
                UNKNOWN
            }
        } else {
            if (DebugFlags.enabled) Log.i(
                "Snoopy",
                "$TAG - extractAdTypeFromWebViewHolder path is cached, not performing deep search now"
            )

            if (adTypePath.first() == "none") {
                UNKNOWN
            } else {
                when (resolvePath(webViewHolder, adTypePath) as String?) {
                    "interstitial_mb" -> INTERSTITIAL
                    "reward_mb" -> REWARDED
                    else -> UNKNOWN
                }
            }
        }

        if (DebugFlags.enabled) Log.i(
            "Snoopy",
            "$TAG - Ad type [$adType] extracted from the ad activity"
        )
        return adType
    }

    /**
     * Looks at activity fields whose declared type directly implements IInterface, takes each
     * non-null value's binder and returns the first field on it typed as the overlay parcel. The
     * route is cached as [f:field, m:asBinder, f:parcelField]; a miss caches nothing, so the full
     * scan runs again on the next call.
     */
    private fun findOverlayInfoParcelByReflection(activity: AdActivity): Parcelable? {
        if (activityFieldPath.isEmpty()) {
            val activityFields = ReflectionUtils.collectFieldsRecursively(
                activity.javaClass,
                DeclaredFieldsGetter
            ) {
                it.type.interfaces.contains(interfaceClass.value)
            }

            for (internalFieldFromActivity in activityFields) {
                val iInterfaceMember =
                    ReflectionUtils.getFieldValue(internalFieldFromActivity.name, activity) as? IInterface
                        ?: continue

                val overlayInfoField = ReflectionUtils.collectFieldsRecursively(
                    iInterfaceMember.asBinder().javaClass,
                    DeclaredFieldsGetter,
                    OverlayInfoParcelFieldFilter
                ).firstOrNull() ?: continue

                val overlayInfoValue = iInterfaceMember.asBinder().let { binder ->
                    ReflectionUtils.getFieldValue(
                        overlayInfoField.name,
                        binder
                    )
                } as? Parcelable ?: continue

                activityFieldPath = listOf(
                    "f:${internalFieldFromActivity.name}",
                    "m:asBinder",
                    "f:${overlayInfoField.name}"
                )
                return overlayInfoValue
            }
            return null
        } else {
            return resolvePath(activity, activityFieldPath) as Parcelable?
        }
    }

    /**
     * Stored non-empty metadata is delivered at once and any waiting callback for the key dropped;
     * otherwise the callback is parked until storeMetadataForInstance supplies data.
     */
    override fun getMetadataForInstanceInternal(
        adType: Constants.AdType,
        instanceId: String,
        callback: MetadataStore.MetadataCallback
    ) {
        val pendingKey = adType to instanceId
        pendingMetadata[pendingKey]?.takeIf {
            it.isNotEmpty()
        }?.also {
            callback.onSuccess(MetadataReport(null, it))
            metadataCallbacks.remove(pendingKey)
        } ?: run {
            if (DebugFlags.enabled) Log.i(
                "Snoopy",
                "$TAG - There was no metadata for $pendingKey at this time. Waiting for the metadata until the timeout"
            )
            metadataCallbacks[pendingKey] = callback
        }
    }

    /**
     * Does nothing unless the registry enables this network and format. A waiting callback gets
     * success for non-empty data or an error for null or empty data; empty data is never stored.
     */
    override fun storeMetadataForInstance(
        adType: Constants.AdType,
        instanceId: String,
        metadata: String?
    ) {
        if (!AdMetadataRegistry.instance.metadata.forNetworkAndFormat(network, adType)) {
            return
        }

        val pendingKey = adType to instanceId
        metadataCallbacks[pendingKey]?.also { callback ->
            if (metadata?.isEmpty() != false) {
                if (DebugFlags.enabled) Log.i(
                    "Snoopy",
                    "$TAG - Metadata received for $pendingKey with a callback already waiting, but with empty content."
                )
                callback.onError(MissingMetadataException.getAdNotInterceptedException())
            } else {
                if (DebugFlags.enabled) Log.i(
                    "Snoopy",
                    "$TAG - Metadata received for $pendingKey with a callback already waiting."
                )
                callback.onSuccess(MetadataReport(null, metadata))
            }

            // Returns only if this call removed the callback; if the key was already gone, the
            // method falls through and stores non-empty metadata.
            if (metadataCallbacks.remove(pendingKey) != null) return
        }

        if (metadata?.isNotEmpty() == true) {
            if (DebugFlags.enabled) Log.i(
                "Snoopy",
                "$TAG - Metadata received for $pendingKey, storing it"
            )
            pendingMetadata[pendingKey] = metadata
        }
    }

    /**
     * The route is cached only when a holder was found, so a miss searches again on the next call.
     */
    private fun extractWebViewHolder(overlayInfoParcelable: Parcelable): Any? {
        val webViewHolder = if (webViewHolderPath.isEmpty()) {
            findMetadataPathByFieldSuffix(
                overlayInfoParcelable,
                emptyList()
            ).also {
                if (it.second != null) webViewHolderPath = it.first
            }.second
        } else {
            resolvePath(overlayInfoParcelable, webViewHolderPath)
        }

        if (webViewHolder != null) {
            if (DebugFlags.enabled) Log.i(
                "Snoopy",
                "$TAG - Web view holder successfully extracted"
            )
        }
        return webViewHolder
    }

    companion object {
        /**
         * Takes the first key ending in "AdOverlayInfo". If that value is not the parcel, or
         * reading it throws, the value under the same key is read as a nested bundle and searched
         * the same way.
         */
        private fun findOverlayInfoParcel(bundle: Bundle?): Parcelable? {
            if (bundle == null) {
                return null
            }

            val adInfoParcelableKey =
                bundle.keySet().firstOrNull { it.endsWith("AdOverlayInfo") } ?: return null

            // Compared by class name, the parcel may come from another class loader
            return runCatching {
                (bundle[adInfoParcelableKey] as? Parcelable)?.takeIf {
                    it.javaClass.name == AdOverlayInfoParcel::class.java.name
                }
            }.getOrNull()
                ?: findOverlayInfoParcel(bundle.getBundle(adInfoParcelableKey))
        }

        /**
         * Depth-first search: first checks this object's JSONObject fields, then descends into
         * fields matched by GmsAdsFieldFilter. The already set holds visited values, so an object
         * reached twice, including through a cycle, is not searched again.
         */
        private fun findMetadataPath(
            fieldValue: Any,
            already: MutableSet<Any?>,
            currentPath: List<String>
        ): Pair<List<String>, Any>? {

            ReflectionUtils.getFieldValuesByFilter(
                JsonObjectFieldFilter,
                fieldValue
            ).filter { entry ->
                entry.value.has("ad_html") || entry.value.toString().let { raw ->
                    raw.contains(
                        "<!DOCTYPE html>",
                        ignoreCase = true
                    ) || raw.contains("<html>", ignoreCase = true)
                }
            }.firstNotNullOfOrNull { json ->
                "f:${json.key.name}" to json.value
            }?.let { (path, jsonObject) ->
                currentPath + path to jsonObject
            }?.also {
                return it
            }

            // Visited values are recorded before descending, so sibling branches skip objects
            // already queued here.
            val googleAdsTypedFields =
                ReflectionUtils.getFieldValuesByFilter(GmsAdsFieldFilter, fieldValue)
                    .filter { (_, v) ->
                        !already.contains(v) && v != null
                    }
                    .also {
                        already.addAll(it.values)
                    }

            return googleAdsTypedFields.firstNotNullOfOrNull { field ->
                findMetadataPath(
                    field.value!!,
                    already,
                    currentPath + "f:${field.key.name}"
                )
            }
        }

        /**
         * Here already holds field types rather than values, so each class is inspected only once
         * across the whole search; with maxDepth 2, only depths 0 and 1 are examined.
         */
        private fun searchMetadataPath(
            currentValue: Any,
            already: MutableSet<Any?>,
            currentPath: List<String>,
            currentDepth: Int,
            maxDepth: Int
        ): Pair<List<String>, Any?>? {
            if (currentDepth >= maxDepth) {
                return null
            }

            val classFields = ReflectionUtils.collectFieldsRecursively(
                currentValue.javaClass,
                DeclaredFieldsGetter
            ) { !already.contains(it.type) && it.type.name.startsWith("com.google.android.gms.ads.internal") }

            for (field in classFields) {
                if (already.contains(field.type)) {
                    continue
                }
                already.add(field.type)

                val stringFields = ReflectionUtils.collectFieldsRecursively(
                    field.type,
                    DeclaredFieldsGetter,
                    StringFieldFilter
                )

                val intFields = ReflectionUtils.collectFieldsRecursively(
                    field.type,
                    DeclaredFieldsGetter,
                    IntFieldFilter
                )

                // A candidate holder type is in the gms ads internal package and has at least one
                // String and two int fields; its value is returned only if one of its strings
                // contains "afma".
                if (stringFields.size >= 1 && intFields.size >= 2) {
                    val fieldValue = ReflectionUtils.getFieldValue(field.name, currentValue)
                        ?: continue

                    val fieldValues =
                        ReflectionUtils.getFieldValuesByFilter(StringFieldExtractor, fieldValue)
                            .filter { (_, v) -> v.contains("afma") }
                            .entries

                    fieldValues.firstOrNull()?.also {
                        return currentPath + "f:${field.name}" + "f:${it.key.name}" to it.value
                    }
                }
            }

            // Each candidate field with a non-null value is descended into in turn, and the first
            // result that found a holder is returned.
            for (field in classFields) {
                // Each step down adds one to the depth and extends the path with the field that
                // was followed.
                ReflectionUtils.getFieldValue(field.name, currentValue)
                    ?.let {
                        searchMetadataPath(
                            it,
                            already,
                            currentPath + "f:${field.name}",
                            currentDepth + 1,
                            maxDepth
                        )?.takeIf { found -> found.second != null }?.let { found -> return found }
                    }
            }

            return null
        }

        /**
         * Follows only the first web view typed field with a non-null value, returning it when it
         * holds a string ending in "_mb" and otherwise recursing into it. Later fields are never
         * tried; with no match the result is (path so far, null).
         */
        private fun findMetadataPathByFieldSuffix(
            currentField: Any,
            currentPath: List<String>
        ): Pair<List<String>, Any?> {

            val webViewFields = ReflectionUtils
                .collectFieldsRecursively(
                    currentField.javaClass,
                    DeclaredFieldsGetter,
                    WebViewFieldFilter
                )

            for (field in webViewFields) {
                val fieldValue = ReflectionUtils.getFieldValue(field.name, currentField)
                    ?: continue
                val foundValue = ReflectionUtils
                    .getFieldValuesByFilter(
                        StringFieldExtractor,
                        fieldValue
                    )
                    .filter { it.value.endsWith("_mb") }
                    .takeIf { it.isNotEmpty() }
                if (foundValue != null) {
                    return currentPath + "f:${field.name}" to fieldValue
                }
                return findMetadataPathByFieldSuffix(
                    fieldValue,
                    currentPath + "f:${field.name}"
                )
            }

            return currentPath to null
        }

        // Follows a path of "f:<field>" and "m:<method>" segments starting at the given object
        private fun resolvePath(from: Any, path: List<String>): Any? {
            return if (path.isEmpty()) {
                from
            } else {
                val pathSegment = path.first()
                // The first character selects the step and substring(2) drops the "x:" prefix,
                // e.g. ["f:a","m:asBinder","f:b"] reads field a, calls asBinder() on it, then
                // reads field b. Any other prefix, as in ["none"], or any null along the way
                // yields null.
                val pathType = pathSegment.firstOrNull()
                val fieldValue = when (pathType) {
                    'f' -> {
                        ReflectionUtils.getFieldValue(pathSegment.substring(2), from)
                    }
                    'm' -> {
                        val method: Method? = ReflectionUtils.findMethodInHierarchy(
                            from.javaClass,
                            pathSegment.substring(2)
                        )
                        method?.invoke(from)
                    }
                    else -> {
                        null
                    }
                }
                if (fieldValue != null) {
                    resolvePath(
                        fieldValue,
                        path.drop(1)
                    )
                } else {
                    null
                }
            }
        }
    }
}

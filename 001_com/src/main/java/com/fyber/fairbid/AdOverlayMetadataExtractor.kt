/*
 * Pulls ad metadata out of a Google Mobile Ads AdActivity by reflection. It first finds the
 * AdOverlayInfoParcel, either in the intent extras or through a binder field. It then searches the
 * parcel and a nested web view holder for an instance id, a metadata string, an internal version
 * string, an ad-HTML JSON object and the ad type. Each search stores the route it found as a list
 * of "f:<field>" / "m:<method>" steps, and later calls replay that list with followPath instead of
 * searching again. Results are keyed by ad type and instance id, and a waiting callback is
 * answered as soon as matching metadata is stored.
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
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore.MetadataCallback
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.Logger
import com.google.android.gms.ads.AdActivity
import com.google.android.gms.ads.internal.overlay.AdOverlayInfoParcel
import java.lang.reflect.Field
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Abstract base that supplies the extraction and the metadata store; the constructor gives the log
 * tag and the network name, which is also used to look up the per-network, per-format metadata
 * switch.
 */
abstract class AdOverlayMetadataExtractor(
    private val TAG: String,
    override val network: String,
) : AbstractInterceptor() {

    /**
     * Holds the metadata JSON text per (ad type, instance id); only non-empty values are ever put
     * here.
     */
    private val metadataByInstance = mutableMapOf<Pair<AdType, String>, String>()
    /**
     * Holds at most one callback per (ad type, instance id); a newer request for the same key
     * replaces the older callback.
     */
    private val pendingCallbacks = mutableMapOf<Pair<AdType, String>, MetadataCallback>()

    override val wasInjected: Boolean
        get() = true

    /**
     * Starts true and is only ever set to false, the first time the bundle lookup finds nothing;
     * after that every activity goes straight to reflection.
     */
    private val useBundleLookup = AtomicBoolean(true)

    /**
     * Returns (instanceId, JSON text) only when a web view holder is found; in every other case it
     * returns (null, null), even if an instance id or metadata was found.
     */
    protected fun extractMetadata(activity: Activity, adUnitIds: Lazy<List<String>>): Pair<String?, String?> {
        if (activity is AdActivity) {
            findAdOverlayParcel(activity)?.let { adOverlayParcel ->

                val overlayParcelFields = lazy { mapParcelableFields(adOverlayParcel) }

                // On the first run, takes the first parcel string field that contains the host
                // app's package name and caches that field as a one-step path; if nothing matches,
                // the path stays empty and the search runs again next time.
                val extractedMetadata = if (metadataPath.isEmpty()) {
                    overlayParcelFields.value.filter { (_, value) ->
                        value != null && value.contains(activity.packageName)
                    }.entries.firstOrNull()?.let {
                        metadataPath = listOf("f:${it.key.name}")
                        it.value
                    }
                } else {
                    // A replayed path can give null when the field is now null, and the metadata
                    // is then simply absent.
                    followPath(adOverlayParcel, metadataPath) as String?
                }

                if (extractedMetadata != null) {
                    log("metadata successfully extracted from ad overlay info parcel")
                }

                // The first parcel string field equal to one of the ad unit ids is the instance
                // id; adUnitIds is lazy, so the list is only built when this search actually runs.
                val instanceId = if (instanceIdPath.isEmpty()) {
                    overlayParcelFields.value.filter { (_, value) ->
                        adUnitIds.value.contains(value)
                    }.entries.firstNotNullOfOrNull {
                        instanceIdPath = listOf("f:${it.key.name}")
                        it.value
                    }
                } else {
                    followPath(adOverlayParcel, instanceIdPath) as String?
                }

                if (instanceId != null) {
                    log("instance id [$instanceId] successfully extracted from ad overlay info parcel")
                }

                // Searches two levels deep (depth 0 and 1) from the parcel, skipping any class
                // already inspected.
                val internalVersion = if (internalVersionPath.isEmpty()) {
                    searchInternalVersion(
                        0,
                        2,
                        adOverlayParcel,
                        listOf(),
                        mutableSetOf()
                    )?.let { (path, versionInfo) ->
                        internalVersionPath = path
                        versionInfo
                    }.also {
                        // The "none" marker records a failed search, so later activities skip the
                        // deep search and report no version.
                        if (it == null) internalVersionPath = listOf("none")
                    }
                } else {
                    if (internalVersionPath.first() == "none") null
                    else followPath(adOverlayParcel, internalVersionPath) as String?
                }

                if (internalVersion != null) {
                    log("internal version [$internalVersion] successfully extracted from ad overlay info parcel")
                }

                // Everything below depends on the holder; without it the already-extracted values
                // are dropped.
                findWebViewHolder(adOverlayParcel)?.let { webViewHolder ->
                    val jsonData = if (jsonDataPath.isEmpty()) {
                        findMetadataJson(webViewHolder, mutableSetOf(), listOf())?.let { (path, result) ->
                            jsonDataPath = path
                            result
                        }
                    } else {
                        followPath(webViewHolder, jsonDataPath) as JSONObject?
                    }
                    if (jsonData != null) {
                        log("json data successfully extracted from web view holder")
                    }

                    // With no JSON found, a fresh object carries only the extracted fields; a null
                    // extractedMetadata makes put drop the key instead of storing a null.
                    val jsonDataResult = jsonData ?: JSONObject()
                    jsonDataResult.put(
                        "ad_instance_metadata",
                        extractedMetadata
                    )
                    if (internalVersion != null) {
                        jsonDataResult.put(
                            "internal_version",
                            internalVersion
                        )
                    }

                    // The returned metadata is the whole JSON object serialized as text.
                    return instanceId to jsonDataResult.toString()
                }
            }
        }
        return null to null
    }

    /**
     * Tries the intent extras while that route still works; the first miss switches this instance
     * to reflection for good.
     */
    private fun findAdOverlayParcel(adActivity: AdActivity): Parcelable? {
        return if (useBundleLookup.get()) {
            findParcelableInBundle(adActivity.intent.extras) ?: run {
                // if bundle lookup failed, turn it off
                useBundleLookup.set(false)

                findParcelViaReflection(adActivity)?.also {
                    log("AdOverlayInfoParcel successfully extracted from the ad activity bundle")
                }
            }
        } else {
            findParcelViaReflection(adActivity)?.also {
                log("AdOverlayInfoParcel successfully extracted from the ad activity through reflection")
            }
        }
    }

    /**
     * Scans the activity's fields whose type implements IInterface; for each one it looks on its
     * binder object for a field whose type is AdOverlayInfoParcel, and the first Parcelable found
     * wins.
     */
    private fun findParcelViaReflection(activity: AdActivity): Parcelable? {
        return if (activityParcelPath.isEmpty()) {
            activity::class.java.getFieldsInHierarchy {
                interfaceClassLazy.value in it.type.interfaces
            }.forEach { iInterfaceField ->
                val iInterface = getFieldValue(iInterfaceField.name, activity) as? IInterface
                val iBinderField = iInterface?.let {
                    iInterface.asBinder()::class.java.getFieldsInHierarchy {
                        it.type.name == AdOverlayInfoParcel::class.java.name
                    }.firstOrNull()
                }
                if (iInterface != null && iBinderField != null) {
                    val iBinder = iInterface.asBinder()
                    (getFieldValue(iBinderField.name, iBinder) as? Parcelable)?.let { parcelable ->
                        activityParcelPath = listOf(
                            "f:${iInterfaceField.name}",
                            "m:asBinder",
                            "f:${iBinderField.name}",
                        )
                        // The three cached steps (interface field, asBinder call, parcel field)
                        // let followPath reach the parcel on later activities without scanning.
                        return parcelable
                    }
                }
            }
            // A miss leaves the path empty, so the next activity scans again.
            null
        } else {
            followPath(activity, activityParcelPath) as Parcelable?
        }
    }

    /**
     * Looks up to three levels deep for the object holding the "_mb" ad-type string.
     */
    private fun findWebViewHolder(adOverlayParcel: Parcelable): Any? =
        if (webViewHolderPath.isEmpty()) {
            var holder = searchAdTypeHolder(0, 3, adOverlayParcel, listOf(), mutableSetOf())
            // On failure searchAdTypeHolder returns an empty path, so the cache stays unset and
            // the search is repeated next time.
            webViewHolderPath = holder.first
            holder.second
        } else {
            followPath(adOverlayParcel, webViewHolderPath)
        }.also {
            if (it != null) log("Web view holder successfully extracted")
        }

    override fun storeMetadataForInstance(
        adType: AdType,
        instanceId: String,
        webMetadata: String?
    ) {
        // When metadata is switched off for this network and format, nothing is stored and no
        // waiting callback is answered.
        if (!AdTransparencyHolder.configuration.metadata.forNetworkAndFormat(network, adType)) return

        val instance = adType to instanceId
        (pendingCallbacks[instance])?.also { waitingCallback ->
            if (!webMetadata.isNullOrEmpty()) {
                // A waiting callback is completed right away and is not stored, so the same
                // metadata is not handed out twice.
                log("Metadata received for $instance with a callback already waiting.")
                waitingCallback.onSuccess(
                    MetadataReport(
                        null,
                        webMetadata
                    )
                )
            } else {
                // Empty or null metadata fails the waiting callback instead of leaving it pending.
                log("Metadata received for $instance with a callback already waiting, but with empty content.")
                waitingCallback.onError(MissingMetadataException.adNotInterceptedException)
            }
            // We reached this point because we were waiting for this metadata. We don't want to save the empty json either way.
            if (pendingCallbacks.remove(instance) != null) return
        }

        // Reached only when no callback was waiting; empty content is ignored, so any value stored
        // earlier for the key remains.
        if (!webMetadata.isNullOrEmpty()) {
            log("Metadata received for $instance, storing it")
            metadataByInstance[instance] = webMetadata
        }
    }

    /**
     * Stored metadata is not removed when read, so repeated requests for the same key get the same
     * report.
     */
    final override fun getMetadataForInstanceInternal(adType: AdType, instanceId: String, callback: MetadataCallback) {
        val instance = adType to instanceId
        val instanceMetadata = metadataByInstance[instance]
        if (!instanceMetadata.isNullOrEmpty()) {
            callback.onSuccess(
                MetadataReport(
                    null,
                    instanceMetadata
                )
            )
            // Clears any callback parked earlier for this key, since the request is now answered.
            pendingCallbacks.remove(instance)
        } else {
            log("There was no metadata for $instance at this time. Waiting for the metadata until the timeout")
            // Parks the callback; storeMetadataForInstance answers it when metadata for the same
            // key arrives.
            pendingCallbacks[instance] = callback
        }
    }

    /**
     * Resolves the parcel, then the web view holder, then the ad type; any missing step gives
     * UNKNOWN.
     */
    fun getAdTypeFromActivity(activity: Activity): AdType {
        if (activity !is AdActivity) return AdType.UNKNOWN

        val methodName = "$TAG - getAdTypeFromActivity"

        // This branch does the same lookup but measures it in wall-clock milliseconds and logs the
        // duration.
        if (BenchmarkLogger.lazyBenchmark.value) {
            val startTime = System.currentTimeMillis()
            val adType = findAdOverlayParcel(activity)?.let { adOverlayParcel ->
                findWebViewHolder(adOverlayParcel)?.let { webViewHolder ->
                    extractAdType(webViewHolder)
                }
            } ?: AdType.UNKNOWN
            val endTime = System.currentTimeMillis()
            Logger.debug(BenchmarkLogger.durationSection(methodName, startTime, endTime).toTreeString())
            return adType
        } else {
            findAdOverlayParcel(activity)?.let { adOverlayParcel ->
                findWebViewHolder(adOverlayParcel)?.let { webViewHolder ->
                    return extractAdType(webViewHolder)
                }
            }
            return AdType.UNKNOWN
        }
    }

    /**
     * Stores a result only when an instance id was found; a null metadata then fails any callback
     * waiting for that key.
     */
    fun processAdActivity(activity: Activity, adType: AdType, adUnitIds: Lazy<List<String>>) {
        val methodName = "$TAG - processAdActivity"

        if (BenchmarkLogger.lazyBenchmark.value) {
            val startTime = System.currentTimeMillis()
            val (instanceId, metadata) = extractMetadata(activity, adUnitIds)
            if (instanceId != null) {
                storeMetadataForInstance(adType, instanceId, metadata)
            }
            val endTime = System.currentTimeMillis()
            Logger.debug(BenchmarkLogger.durationSection(methodName, startTime, endTime).toTreeString())
        } else {
            val (instanceId, metadata) = extractMetadata(activity, adUnitIds)
            if (instanceId != null) {
                storeMetadataForInstance(adType, instanceId, metadata)
            }
        }
    }

    /**
     * Maps the first string field ending in "_mb" to an ad type: "interstitial_mb" gives
     * INTERSTITIAL, "reward_mb" gives REWARDED, and any other "_mb" value gives UNKNOWN but still
     * caches the field.
     */
    private fun extractAdType(webViewHolder: Any): AdType {
        val adType = if (adTypePath.isEmpty()) {
            //extract ad type
            webViewHolder.getStringFieldsMap()
                .filter {
                    val value = it.value
                    value.endsWith("_mb")
                }.entries.firstOrNull()
                ?.let { (key, value) ->
                    adTypePath = listOf("f:${key.name}")
                    when (value) {
                        "interstitial_mb" -> AdType.INTERSTITIAL
                        "reward_mb" -> AdType.REWARDED
                        else -> AdType.UNKNOWN
                    }
                } ?: run {
                log("extractAdTypeFromWebViewHolder couldn't find ad type in the ad activity")
                // Caches the "none" marker so later activities skip the search and report UNKNOWN.
                adTypePath = listOf("none")
                AdType.UNKNOWN
            }
        } else {
            log("extractAdTypeFromWebViewHolder path is cached, not performing deep search now")
            if (adTypePath.first() == "none") {
                AdType.UNKNOWN
            } else {
                when (followPath(webViewHolder, adTypePath) as String?) {
                    "interstitial_mb" -> AdType.INTERSTITIAL
                    "reward_mb" -> AdType.REWARDED
                    else -> AdType.UNKNOWN
                }
            }
        }
        log("Ad type [$adType] extracted from the ad activity")
        return adType
    }

    /**
     * Each cached path is empty when not yet found, "none" when a search found nothing (used only
     * for the ad type and internal version), or otherwise the steps to replay; the paths are
     * shared by every activity this instance handles.
     */
    private var adTypePath: List<String> = listOf()
    private var webViewHolderPath: List<String> = listOf()
    private var metadataPath: List<String> = listOf()
    private var instanceIdPath: List<String> = listOf()
    private var jsonDataPath: List<String> = listOf()
    private var internalVersionPath: List<String> = listOf()

    private val interfaceClassLazy = lazy {
        IInterface::class.java
    }

    private var activityParcelPath: List<String> = listOf()

    /**
     * Logs only in builds where DEBUG_CHECKS is set.
     */
    private fun log(message: String) {
        if (BuildConfig.DEBUG_CHECKS) {
            Log.i("Snoopy", "$TAG - $message")
        }
    }

    companion object {
        // Walks a cached path of "f:<field>" and "m:<method>" steps starting from the target object
        private fun followPath(target: Any, path: List<String>): Any? {
            if (path.isNotEmpty()) {
                val pathItem = path.first()
                when (pathItem.firstOrNull()) {
                    // field name
                    'f' -> {
                        // Drops the two-character prefix, so "f:mField" reads field "mField" and
                        // "m:asBinder" calls asBinder with no arguments.
                        val fieldName = pathItem.substring(2)
                        val nextObject = getFieldValue(fieldName, target)
                        if (nextObject != null) {
                            return followPath(nextObject, path.drop(1))
                        }
                    }
                    // method name
                    'm' -> {
                        val methodName = pathItem.substring(2)
                        val method = target.javaClass.findMethodInHierarchy(methodName)
                        if (method != null) {
                            val nextObject = method.invoke(target)
                            if (nextObject != null) {
                                return followPath(nextObject, path.drop(1))
                            }
                        }
                    }
                }
                // A missing field, a null value, a missing method or an unknown prefix ends the
                // walk with null.
                return null
            } else {
                // An empty remaining path means every step succeeded, so the last object reached
                // is the result.
                return target
            }
        }

        /**
         * Checks only the first key ending in AD_OVERLAY_KEY; if its value is not a Parcelable of
         * the AdOverlayInfoParcel class, or reading it throws, the value is treated as a nested
         * Bundle and searched the same way.
         */
        private fun findParcelableInBundle(bundle: Bundle?): Parcelable? {
            if (bundle == null) return null
            val key = bundle.keySet().firstOrNull { it.endsWith(AD_OVERLAY_KEY) } ?: return null
            return runCatching {
                (bundle.get(key) as? Parcelable)
                    ?.takeIf { it.javaClass.name == AdOverlayInfoParcel::class.java.name }
            }.getOrNull()
                ?: bundle.getBundle(key)?.let { findParcelableInBundle(it) }
        }

        /**
         * Looks for a string containing "afma" in objects whose class lies under the gms ads
         * internal package, and returns the path to it plus the string.
         */
        private fun searchInternalVersion(
            depth: Int,
            maxDepth: Int,
            current: Any,
            path: List<String>,
            searched: MutableSet<Class<*>>
        ): Pair<List<String>, String>? {
            // Example: called with depth 0 and maxDepth 2, it inspects the parcel's fields and
            // then one level below; the call at depth 2 returns null.
            if (depth >= maxDepth) {
                return null
            }

            val toInspect = current.javaClass.getFieldsInHierarchy {
                !searched.contains(it.type)
                        && it.type.name.startsWith("com.google.android.gms.ads.internal")
            }

            toInspect.forEach { field ->
                if (!searched.contains(field.type)) {
                    // Marks the type as visited so each class is inspected at most once across the
                    // whole recursion.
                    searched.add(field.type)
                    // Only classes with at least one String and at least two int fields are opened
                    // for an "afma" string.
                    if (field.type.hasStringAndIntFields()) {
                        getFieldValue(field.name, current)?.let { fieldValue ->
                            val traversedPath = path + "f:${field.name}"
                            fieldValue.getStringFieldsMap().filter { fieldEntry ->
                                fieldEntry.value.contains("afma")
                            }.entries.firstOrNull()?.let { entry ->
                                return traversedPath + "f:${entry.key.name}" to entry.value
                            }
                        }
                    }
                }
            }

            // Descends into each field with a non-null value in turn, and returns the first
            // branch's result that found something.
            toInspect.forEach { field ->
                getFieldValue(field.name, current)?.let { fieldValue ->
                    searchInternalVersion(
                        depth + 1,
                        maxDepth,
                        fieldValue,
                        path + "f:${field.name}",
                        searched
                    )?.let { return it }
                }
            }
            return null
        }

        /**
         * Breadth-first at each level: it first checks the current fields for a web view class
         * carrying an "_mb" string, then recurses into each field in turn.
         */
        private fun searchAdTypeHolder(
            depth: Int,
            maxDepth: Int,
            current: Any,
            path: List<String>,
            searched: MutableSet<Class<*>>
        ): Pair<List<String>, Any?>  {
            if (depth >= maxDepth) {
                return path to null
            }

            // Keeps fields whose type is under com.google.android.gms and has "internal" in its
            // name, and drops values whose class was already visited.
            val toInspect = current.getFilteredFieldValues(
                { field ->
                    field.type.name.startsWith("com.google.android.gms")
                            && field.type.name.contains("internal")
                },
                { fieldValue -> fieldValue.javaClass !in searched }
            )

            toInspect.forEach { map ->
                val field = map.key
                val fieldValue = map.value
                // searched.add is true only for a class not seen before, so each class is tested
                // once, and it must also pass isWebViewClass.
                if (searched.add(fieldValue.javaClass) && fieldValue.javaClass.isWebViewClass()) {
                    val metadataEntries = fieldValue.getStringFieldsMap().filter {
                        it.value.endsWith("_mb")
                    }
                    if (metadataEntries.isNotEmpty()) {
                        return (path + "f:${field.name}") to fieldValue
                    }
                }
            }

            toInspect.forEach { map ->
                val field = map.key
                val fieldValue = map.value
                // Tries every child in turn and returns the first branch that produced a holder.
                val next = searchAdTypeHolder(
                        depth + 1,
                        maxDepth,
                        fieldValue,
                        path + "f:${field.name}",
                        searched
                    )
                if (next.second != null) return next
            }
            // A failure returns an empty path rather than the partial one, which keeps the
            // caller's cache unset.
            return listOf<String>() to null
        }

        /**
         * Example: a class for which getFieldsInHierarchy reports one String field and two int
         * fields qualifies; with one int field it does not.
         */
        private fun Class<*>.hasStringAndIntFields(): Boolean {
            val stringFieldCount = getFieldsInHierarchy { it.type.name == "java.lang.String" }.size
            val intFieldCount = getFieldsInHierarchy { it.type.name == "int" }.size
            return stringFieldCount >= 1 && intFieldCount >= 2
        }
    }
}

/**
 * Matched with endsWith, so any key that ends in this text is accepted.
 */
private const val AD_OVERLAY_KEY = "AdOverlayInfo"

/**
 * Maps each String-valued field of the parcel to its value; these pairs are what the metadata and
 * instance id searches filter.
 */
private fun mapParcelableFields(parcelable: Parcelable): Map<Field, String> {
    return parcelable.getStringFieldsMap()
}

/**
 * Depth-first search with no depth limit: it returns the path to the first JSONObject field that
 * has an "ad_html" key or whose text contains an HTML doctype or html tag, ignoring case.
 */
private fun findMetadataJson(
    obj: Any,
    visitedObjects: MutableSet<Any>,
    path: List<String>
): Pair<List<String>, JSONObject>? {
    val jsonToCheck = obj.getJsonObjectFieldsMap().filter { jsonEntry ->
        val adHtmlJsonValue = jsonEntry.value
        adHtmlJsonValue.has("ad_html") || adHtmlJsonValue.toString().let { stringJson ->
            stringJson.contains("<!DOCTYPE html>", ignoreCase = true)
                    || stringJson.contains("<html>", ignoreCase = true)
        }
    }

    jsonToCheck.entries.firstOrNull()?.let { entry ->
        return (path + "f:${entry.key.name}") to entry.value
    }

    // Descends only into non-null, not yet visited values of fields whose types are GMS ads
    // classes.
    val toInspect = obj.mapObjectFields()
        .filterValues { fieldValue ->
            fieldValue != null && fieldValue !in visitedObjects
        }

    // All children are marked visited before any recursion, so a deeper level cannot walk back
    // into a sibling or an ancestor.
    visitedObjects.addAll(toInspect.values.filterNotNull())

    toInspect.forEach { entry ->
        val field = entry.key
        val fieldValue = entry.value
        // The non-null assertion holds because the filter above removed null values.
        findMetadataJson(fieldValue!!, visitedObjects, path + "f:${field.name}")?.also {
            return it
        }
    }

    return null
}

/**
 * Maps the fields whose types are GMS `ads` classes to their values.
 */
private fun Any.mapObjectFields(): Map<Field, Any?> =
    getFieldsMap({ field ->
        field.type.name.startsWith("com.google.android.gms")
            && field.type.name.contains("ads")
    }, this)

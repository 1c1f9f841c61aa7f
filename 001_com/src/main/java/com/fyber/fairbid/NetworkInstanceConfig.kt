/*
 * The settings of one network instance for one ad type (fill cache, no-fill backoff, no-response
 * cache, ...), read by key. A missing setting is asked of the network's configuration for the ad
 * type, and from there of the SDK configuration. Arrays of numbers, such as the no-fill backoff
 * scale, are held as IntArray.
 */
package com.fyber.fairbid

import org.json.JSONArray
import org.json.JSONObject

class NetworkInstanceConfig : ParameterStore() {
    companion object {
        /** Settings with no values of their own, for instances made outside the configuration. */
        @JvmField
        val DEFAULT = NetworkInstanceConfig()

        /** Settings holding every key of the object; a null object gives empty settings. */
        @JvmStatic
        fun fromJson(json: JSONObject?): NetworkInstanceConfig = NetworkInstanceConfig().apply {
            json?.keys()?.forEach { key ->
                val value = json.opt(key)
                put(key, if (value is JSONArray) IntArray(value.length()) { value.optInt(it) } else value)
            }
        }

        @JvmStatic
        fun from(json: JSONObject?): NetworkInstanceConfig = fromJson(json)

        @JvmStatic
        fun parse(json: JSONObject?): NetworkInstanceConfig = fromJson(json)
    }
}

/** The instance settings a waterfall entry carries. */
internal fun parseNetworkInstanceConfig(json: JSONObject): NetworkInstanceConfig = NetworkInstanceConfig.fromJson(json)

typealias ExtraData = NetworkInstanceConfig

typealias NetworkInstanceFactory = NetworkInstanceConfig

typealias DefaultPlacementConfig = NetworkInstanceConfig

typealias AdTypeConfigParser = NetworkInstanceConfig

/** The configuration of one network: its instance settings per ad type and its start timeout. */
internal typealias NetworkConfig = MediationSettings

/** The configurations of all networks, by network name. */
internal typealias DefaultNetworkConfig = NetworksConfig

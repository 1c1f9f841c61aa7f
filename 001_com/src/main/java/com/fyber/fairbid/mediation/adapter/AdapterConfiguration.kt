/*
 * One entry of the configuration's networks array as its adapter sees it: the network's canonical
 * name, the other names its instances may appear under, and the credentials and options of its
 * configuration object, read as strings by key.
 */
package com.fyber.fairbid.mediation.adapter

import com.fyber.fairbid.mediation.Network
import org.json.JSONObject

class AdapterConfiguration @Throws(AdapterConfigurationError::class) constructor(json: JSONObject) {

    val canonicalName: String = json.optString("name").takeIf { it.isNotEmpty() }
        ?: throw AdapterConfigurationError("The network configuration has no name: $json")

    /** Other names instances of this network are listed under; empty when none are configured. */
    val aliases: List<String> = json.optJSONArray("aliases")?.let { array ->
        (0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotEmpty) }
    } ?: emptyList()

    private val values: JSONObject = json.optJSONObject("configuration") ?: JSONObject()

    /** The configured value for the key as a string, or null when it is missing. */
    fun getValue(key: String): String? =
        if (values.has(key) && !values.isNull(key)) values.optString(key) else null

    /** The configured value for the key, or defaultValue when it is missing. */
    fun optValue(key: String, defaultValue: String?): String? = getValue(key) ?: defaultValue

    override fun toString(): String = "AdapterConfiguration{name=$canonicalName, aliases=$aliases}"

    class AdapterConfigurationError(message: String) : Exception(message)

    companion object {
        /** The configuration used for the marketplace adapter when the networks array lists none. */
        @JvmField
        val FBAdHocAdapterCfg: JSONObject = JSONObject().put("name", Network.FYBERMARKETPLACE.canonicalName)

        @JvmField
        val marketplaceConfigJson: JSONObject = FBAdHocAdapterCfg
    }
}

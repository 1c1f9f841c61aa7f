/*
 * Fills the store with one JsonParameter per top-level key of the given JSON object, after setting
 * the default value provider.
 */
package com.fyber.fairbid

import org.json.JSONObject

/**
 * An extension of a ParameterStore, which is initialized using a [JSONObject].
 */
internal class JsonObjectMap(obj: JSONObject?, defaultValueProvider: ParentConfigDefaultProvider) : ParameterStore() {

    init {
        setDefaultValueProvider(defaultValueProvider)
        obj?.let {
            val keys = obj.keys() ?: return@let
            while (keys.hasNext()) {
                val key = keys.next()
                // Every value must itself be a JSON object, because getJSONObject throws
                // otherwise.
                val objectValue = obj.getJSONObject(key)
                put(key, JsonParameter(objectValue))
            }
        }
    }
}

/**
 * The value of each key: the ad formats metadata of one network.
 */
internal typealias JsonParameter = AdFormatsMetadata

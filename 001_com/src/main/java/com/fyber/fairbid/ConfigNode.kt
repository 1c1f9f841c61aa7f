/*
 * One node of a nested configuration: the values of a JSON object by key, falling back to the
 * parent node for keys it does not set.
 */
package com.fyber.fairbid

import org.json.JSONObject

class ConfigNode(json: JSONObject?, parentConfig: ConfigNode?) : ParameterStore() {
    init {
        json?.keys()?.forEach { key -> put(key, json.get(key)) }
        parentConfig?.let { setDefaultValueProvider(it) }
    }
}

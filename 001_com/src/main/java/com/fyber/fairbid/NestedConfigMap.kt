/*
 * Builds named config nodes from a JSON object whose values are JSON objects, each node inheriting
 * from the given parent; keys not found fall back to the parent.
 */
package com.fyber.fairbid

import org.json.JSONException
import org.json.JSONObject

class NestedConfigMap(json: JSONObject?, protected val parentConfig: ConfigNode?) :
    ParameterStore() {

    init {
        setDefaultValueProvider(ParentConfigDefaultProvider(parentConfig))

        if (json != null) {
            val iterator: Iterator<String>? = json.keys()
            while (iterator != null && iterator.hasNext()) {
                val key: String = iterator.next()
                val jsonObject: JSONObject = json.getJSONObject(key)

                val configNode = try {
                    ConfigNode(jsonObject, parentConfig)
                } catch (e: JSONException) {
                    // A node whose JSON cannot be parsed becomes an empty node with no parent, so
                    // the key is still present.
                    ConfigNode(null, parentConfig = null)
                }
                put(key, configNode)
            }
        }
    }
}

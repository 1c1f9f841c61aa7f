package com.fyber.fairbid

import org.json.JSONObject

/**
 * Copies max_num_sessions and background_timeout from an optional JSON config into the ValueStore,
 * filtering each through a non-negative check. A null config stores nothing.
 */
internal class SessionConfig(config: JSONObject?) :
    ValueStore() {
    init {
        config?.run {
            put("max_num_sessions", optIntFiltered("max_num_sessions", maxNumSessionsValidator))
            put("background_timeout", optIntFiltered("background_timeout", backgroundTimeoutValidator))
        }
    }

    companion object {
        /**
         * The check uses toInt, which truncates, so for example -0.5 becomes 0 and passes.
         */
        private val maxNumSessionsValidator: (Number) -> Boolean = { value: Number -> value.toInt() >= 0 }
        private val backgroundTimeoutValidator: (Number) -> Boolean = { value: Number -> value.toInt() >= 0 }
    }
}

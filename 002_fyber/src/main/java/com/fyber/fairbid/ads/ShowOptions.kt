package com.fyber.fairbid.ads

import com.fyber.fairbid.internal.Logger
import java.util.Locale

/**
 * Show options for the ad type. This is meant to be extended by the specialized options types
 * with more specific modifiers.
 */
open class ShowOptions {
    var customParameters: Map<String, String> = emptyMap()
        set(customParameters) {
            // The limit counts all keys and values together. For example, 3000 key chars plus 1200
            // value chars is 4200, which is over 4096, so every entry is dropped rather than
            // truncated.
            if (customParameters.entries.map { it.key.length + (it.value?.length ?: 0) }.sum() > 4096) {
                Logger.warn(String.format(Locale.US, "Custom parameters keys and values combined exceeded the limit of %d characters.", 4096))
                field = emptyMap()
            } else {
                // The copy keeps later changes to the caller's map out of these options.
                field = customParameters.toMap()
            }
        }

    companion object
}

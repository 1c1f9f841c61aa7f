package com.fyber.fairbid.plugin.adtransparency.utils

object Helpers {
    // Returns the whole matched version, or only the pre-release tag when one is present; "other" otherwise.
    fun sanitizeVersion(version: String): String {
        val regex = Regex("\\d+(?:(?:.\\d+)+)?(?:-(alpha|beta|rc)(?:\\d+)?)?")

        // The whole string must match, otherwise the result is "other".
        val matches = regex.matchEntire(version)

        return matches?.let {
            // Group 0 is always present, so a second non-null group means a tag: "1.2.3-beta4"
            // gives "beta".
            it.groups.filterNotNull().let {
                when (it.size) {
                    1 -> matches.groups.first()?.value ?: "other"
                    2 -> matches.groups.last()?.value ?: "other"
                    else -> "other"
                }
            }
        } ?: "other"
    }
}

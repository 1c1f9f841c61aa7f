/*
 * Turns brace-wrapped strings into insertion-ordered maps by cutting the text into entries and
 * then into key and value at the first colon. Entries are separated only at commas matched by the
 * delimiter pattern. Anything without surrounding braces yields an empty map, and entries with
 * no colon are dropped.
 */
package com.fyber.fairbid

object JsonStringParser {
    /**
     * Parses a string into a Map<String, String> while retaining the "key":"value" format.
     */
    fun parseJsonToMap(jsonString: String): LinkedHashMap<String, String> {
        // Returns an empty map unless the text starts with `{` and ends with `}`.
        if (!jsonString.startsWith("{") || !jsonString.endsWith("}")) return LinkedHashMap() // ✅ Validate JSON-like format

        return jsonString.removeSurrounding("{", "}")
            .split(Regex(",(?=\\w+=\"|\"\\w+:)")) // The delimiter is matched as a regex pattern
            .filter { it.isNotBlank() }
            .mapNotNull { entry ->
                val parts = entry.split(":", limit = 2)
                if (parts.size == 2) {
                    val key = parts[0].trim()
                    val value = parts[1].trim()
                    key to value
                } else null
            }
            .toMap(LinkedHashMap<String, String>())
    }

    /**
     * Parses a brace-enclosed string of key:value entries into a Map<String, String>.
     */
    fun parseKeyValueMap(keyValueString: String): Map<String, String> {
        // For `{}`, removing the braces leaves an empty string; its single blank entry is filtered
        // out, giving an empty map.
        if (!keyValueString.startsWith("{") || !keyValueString.endsWith("}")) return emptyMap()

        return keyValueString.removeSurrounding("{", "}")
            .split(Regex(",(?=\\w+=\"|\"\\w+:)")) // The delimiter is matched as a regex pattern
            .filter { it.isNotBlank() }
            .mapNotNull { entry ->
                val parts = entry.split(":", limit = 2)
                if (parts.size == 2) {
                    val key = parts[0].trim()
                    val value = parts[1].trim()
                    key to value
                } else null
            }
            .toMap(LinkedHashMap<String, String>())
    }

    /**
     * Parses a string in JSON format where keys map to comma-separated values.
     */
    fun parseEventsMap(eventsString: String): Map<String, List<String>> {
        if (!eventsString.startsWith("{") || !eventsString.endsWith("}")) return emptyMap()

        // Uses a different delimiter pattern from the other two parsers.
        return eventsString.removeSurrounding("{", "}")
            .split(Regex(",(?=\\w+=\"|\")")) // The delimiter is matched as a regex pattern
            .filter { it.isNotBlank() }
            .mapNotNull { entry ->
                val parts = entry.split(":", limit = 2)
                if (parts.size == 2) {
                    val key = parts[0].trim()
                    // Splits each value on every comma, without trimming the parts. For example,
                    // `{k:a,b}` gives `k` -> `[a, b]`, and blank parts such as those in `a,,b` are
                    // dropped.
                    val values = parts[1].trim()
                        .split(",") // Split values into a list
                        .filter { it.isNotBlank() } // Remove empty values
                    key to values
                } else null
            }
            .toMap(LinkedHashMap<String, List<String>>())
    }
}

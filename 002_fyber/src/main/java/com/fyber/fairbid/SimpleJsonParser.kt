/*
 * Splits brace-wrapped key:value text into maps without a JSON library. Each function checks for
 * braces, strips them, cuts the body into pairs with a lookahead regex and splits each pair at its
 * first colon; parseEventsJson also splits each value on commas.
 */
package com.fyber.fairbid

import kotlin.collections.LinkedHashMap

internal object SimpleJsonParser {

    /**
     * Parses generic JSON format with string keys and string values
     */
    @JvmStatic
    @Suppress("NestedBlockDepth")
    fun parseStringPairs(jsonString: String): LinkedHashMap<String, String> {
        val result = LinkedHashMap<String, String>()

        // Input lacking either brace gives an empty map, and "{}" does too, since its blank
        // remainder is filtered out.
        if (!jsonString.startsWith("{") || !jsonString.endsWith("}")) {
            return result
        }

        // The body is cut only at a comma followed by word=" or by a quote, word characters and a
        // colon. Keys and values are trimmed but quotes kept; a repeated key keeps its first
        // position with the last value.
        jsonString
            .removeSurrounding(
                "{",
                "}"
            )
            .split(",(?=\\w+=\"|\"\\w+:)".toRegex())
            .filter(String::isNotBlank)
            .forEach { pair ->
                pair.split(":", limit = 2).let {
                    if (it.size == 2) {
                        result[it[0].trim()] =
                            it[1].trim()
                    }
                }
            }

        return result
    }

    /**
     * Parses generic JSON format with string keys and string values
     */
    @JvmStatic
    @Suppress("NestedBlockDepth")
    fun parseJsonObject(keyValueString: String): Map<String, String> {
        val result = mutableMapOf<String, String>()

        // Same splitting as parseStringPairs, but invalid input returns emptyMap() rather than a
        // new mutable map.
        if (!keyValueString.startsWith("{") || !keyValueString.endsWith("}")) {
            return emptyMap()
        }
        keyValueString
            .removeSurrounding(
                "{",
                "}"
            )
            .split(",(?=\\w+=\"|\"\\w+:)".toRegex())
            .filter(String::isNotBlank)
            .forEach { pair ->
                pair.split(":", limit = 2).let {
                    if (it.size == 2) {
                        result[it[0].trim()] =
                            it[1].trim()
                    }
                }
            }
        return result
    }

    /**
     * Specialized parser for an events map
     */
    @JvmStatic
    @Suppress("NestedBlockDepth")
    fun parseEventsJson(eventsString: String): Map<String, List<String>> {
        val result = mutableMapOf<String, List<String>>()

        if (!eventsString.startsWith("{") || !eventsString.endsWith("}")) {
            return emptyMap()
        }

        // This lookahead also accepts a lone quote; other commas stay in the value, which becomes
        // a list. Example: {a:x,y} has no split point, giving key a with values [x, y].
        eventsString
            .removeSurrounding(
                "{",
                "}"
            )
            .split(",(?=\\w+=\"|\")".toRegex())
            .filter(String::isNotBlank)
            .forEach { pair ->
                pair.split(":", limit = 2).let { parts ->
                    if (parts.size == 2) {
                        val key = parts[0].trim()
                        val values = parts[1].trim()
                            .split(",")
                            .filter(String::isNotBlank)
                        result[key] = values
                    }
                }
            }

        return result
    }
}

/*
 * Reads Android debug system properties by running the getprop command.
 */
package com.fyber.fairbid

import java.io.BufferedReader
import java.io.InputStreamReader

internal object SystemProperties {
    // Reads the "debug."-prefixed system property through getprop; null if that fails
    @JvmStatic
    fun getSystemProperty(property: String): String? {
        // For the property foo, this runs getprop debug.foo. Only the first output line is read,
        // and readLine gives null when there is no output.
        return try {
            val process = Runtime.getRuntime().exec("getprop debug.$property")
            try {
                BufferedReader(
                    InputStreamReader(process.inputStream, Charsets.UTF_8)
                ).use { it.readLine() }
            } finally {
                process.destroy()
            }
        } catch (ignore: Throwable) {
            null
        }
    }
}

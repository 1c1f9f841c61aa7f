/*
 * Reads debug system properties through the getprop shell command so a device can be set up with a
 * dtid result and an artificial delay.
 */
package com.fyber.fairbid

object DebugProperties {

    @JvmStatic
    fun isDtidResultSet(): Boolean {
        val result = readSystemProperty("dtid_result")

        println(
            """
            |all properties set in this device:
            |dtid_result = $result 
            |dtid_delay = ${readSystemProperty("dtid_delay")}
            |make sure you delete all properties by running:
            |adb shell setprop debug.[propKey] \"\"
        """.trimMargin()
        )

        // A missing line, a failed command or an empty value all count as unset.
        return !result.isNullOrEmpty()
    }

    @JvmStatic
    fun getDtidDelay(): Long {
        // Unset or non-numeric values give 0 and negatives are clamped, so "-5" and "abc" both
        // yield 0 while "250" yields 250.
        return (readSystemProperty("dtid_delay")?.toLongOrNull() ?: 0L)
            .coerceAtLeast(0L)
    }

    @JvmStatic
    fun readSystemProperty(propertyName: String): String? {
        // Any exception yields null; only the first output line is read, and finally destroys the
        // process even when reading throws.
        return runCatching {
            val process = Runtime.getRuntime()
                .exec("getprop debug.$propertyName")
            try {
                process.inputStream
                    .bufferedReader()
                    .use { it.readLine() }
            } finally {
                process.destroy()
            }
        }.getOrNull()
    }

}

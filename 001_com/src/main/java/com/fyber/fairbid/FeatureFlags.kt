/*
 * Switches read from the device's debug system properties (adb shell setprop debug.<name>): whether
 * the one-DT id comes from the debug source driven by debug.dtid_result instead of Ignite, and
 * whether adapters log how long their SDK's start takes (debug.time_measurement=true).
 */
package com.fyber.fairbid

internal object FeatureFlags {
    val useTransactionIdManager: Boolean by lazy {
        !SystemProperties.getSystemProperty("dtid_result").isNullOrEmpty()
    }

    val timeMeasurementEnabled: Lazy<Boolean> = lazy {
        SystemProperties.getSystemProperty("time_measurement").toBoolean()
    }
}

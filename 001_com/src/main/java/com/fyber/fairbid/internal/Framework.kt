/*
 * The app framework the SDK runs in: "native" unless a plugin (the Unity bridge) says otherwise,
 * with the framework's and the plugin's versions; start events and crash reports carry them.
 */
package com.fyber.fairbid.internal

object Framework {
    @JvmField
    var framework: String? = "native"

    @JvmField
    var frameworkVersion: String? = null

    @JvmField
    var pluginVersion: String? = null
}

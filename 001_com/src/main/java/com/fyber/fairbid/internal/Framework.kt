/*
 * The app framework the SDK runs in: "native" unless a plugin (the Unity bridge) says otherwise,
 * with the framework's and the plugin's versions; start events and crash reports carry them. The
 * offer wall reaches the SDK's services through instance (the FairBidInternal facade).
 */
package com.fyber.fairbid.internal

object Framework {
    @JvmField
    var framework: String? = "native"

    @JvmField
    var frameworkVersion: String? = null

    @JvmField
    var pluginVersion: String? = null

    // The offer wall reaches the SDK's services under these names.
    internal val instance get() = FairBidInternal
    internal val contextReference get() = FairBidInternal.contextReference
}

/*
 * The engine plugin the SDK runs under (set by the plugin through Framework), with the engine and
 * plugin versions, as reported in the start and crash events.
 */
package com.fyber.fairbid

data class FrameworkInfo(
    val framework: FrameworkRegistry,
    val frameworkVersion: String?,
    val pluginVersion: String?
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "framework" to framework.frameworkName,
        "framework_version" to frameworkVersion,
        "plugin_version" to pluginVersion
    )
}

/**
 * The engine plugins the SDK knows, by the name a plugin sets in Framework.framework.
 */
enum class FrameworkRegistry(val frameworkName: String) {
    UNITY3D("unity3d");

    companion object {
        @JvmField
        val byName: Map<String, FrameworkRegistry> = values().associateBy { it.frameworkName }
    }
}

typealias PluginFramework = FrameworkRegistry

/*
 * Extension helpers for a Gradle build that match transform jar inputs against collected network
 * coordinates and check requested dependencies against the known mediation package list.
 */
package com.fyber.fairbid.plugin.adtransparency.utils

import com.android.build.api.transform.JarInput
import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.TpnMappings
import org.gradle.api.artifacts.DependencyResolveDetails

internal fun JarInput.shouldProcess(list: List<TpnInfoCollector.TpnInfo>): Boolean =
    this.file?.shouldProcess(list) ?: false

/**
 * Returns the first network, in map iteration order, with any entry that matches this jar, or null
 * when the file is null or nothing matches.
 */
internal fun JarInput.getMediationNetwork(tpnInfoCollector: TpnInfoCollector): MediationNetwork? {
    if (this.file != null) {
        for ((mediationNetwork, list) in tpnInfoCollector.tpnInfoMap) {
            for (tpnInfo in list) {
                // For example, name "ads" and version "2.1" give "ads-2.1" for the file name, and
                // group "g" gives "g:ads:2.1" for the input name.
                val inJarName = "${tpnInfo.name}-${tpnInfo.version}"
                val inJarGroup = "${tpnInfo.group}:${tpnInfo.name}:${tpnInfo.version}"
                val isInJarName =
                    this.file.name.contains(inJarName) || this.name.contains(inJarGroup)
                // A file name like "fairbid-sdk-release….jar" carries no version, so it matches
                // only for the com.fyber fairbid-sdk entry.
                val isDownloadedFairBidSdk =
                    Regex(".*${tpnInfo.name}-release.*\\.jar").matches(this.file.name)
                            && tpnInfo.name == "fairbid-sdk" && tpnInfo.group == "com.fyber"

                if (isInJarName || isDownloadedFairBidSdk) {
                    return mediationNetwork
                }
            }
        }
    }
    return null
}

/**
 * Only group and name are compared, so any requested version matches.
 */
internal fun DependencyResolveDetails.isFairBidMediation(): Boolean {
    return TpnMappings.packageToTpn.any {
        it.first == "${this.requested.group}:${this.requested.name}"
    }
}

internal fun JarInput.getListOfClasses(): List<String> = this.file.getListOfClasses()

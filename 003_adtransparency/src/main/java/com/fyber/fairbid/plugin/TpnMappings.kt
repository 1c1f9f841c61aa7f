/*
 * Maps each Maven artifact of a network SDK to its MediationNetwork; the injection entry point
 * matches jar file names against these artifacts.
 */
package com.fyber.fairbid.plugin

/**
 * Several artifacts can map to one network. A jar matches an entry when its name starts with the
 * artifact name followed by a dash.
 */
object TpnMappings {
    // "group:name" of the Maven artifacts of each network's SDK; Mintegral ships several.
    val packageToTpn: List<Pair<String, MediationNetwork>> = listOf(
        "com.applovin:applovin-sdk" to MediationNetwork.APPLOVIN,
        "com.chartboost:chartboost-sdk" to MediationNetwork.CHARTBOOST,
        "com.ironsource.sdk:mediationsdk" to MediationNetwork.IRONSOURCE,
        "com.mbridge.msdk.oversea:reward" to MediationNetwork.MINTEGRAL,
        "com.mbridge.msdk.oversea:mbbid" to MediationNetwork.MINTEGRAL,
        "com.mbridge.msdk.oversea:newinterstitial" to MediationNetwork.MINTEGRAL,
        "com.unity3d.ads:unity-ads" to MediationNetwork.UNITYADS,
        "com.vungle:vungle-ads" to MediationNetwork.VUNGLE,
        "com.pangle.global:ads-sdk" to MediationNetwork.PANGLE
    )
}

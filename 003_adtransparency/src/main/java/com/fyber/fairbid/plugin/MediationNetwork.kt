package com.fyber.fairbid.plugin

/**
 * The networks whose SDKs the plugin injects. canonicalName is the runtime's name of the network
 * and names its fields in InjectionStatus; tpnName is the name the failIfInjectionProblemWithNetwork
 * setting gives.
 */
enum class MediationNetwork(val canonicalName: String, val tpnName: String) {
    APPLOVIN("applovin", "AppLovin"),
    CHARTBOOST("chartboost", "Chartboost"),
    IRONSOURCE("ironsource", "IronSource"),
    MINTEGRAL("mintegral", "Mintegral"),
    UNITYADS("unityads", "UnityAds"),
    VUNGLE("vungle", "Vungle"),
    PANGLE("pangle", "Pangle")
}

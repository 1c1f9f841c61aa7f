/*
 * The ad networks the SDK mediates. canonicalName is the network's name in the configuration and in
 * the build plugin's InjectionStatus fields, marketingName the readable name shown to people,
 * vendorId the network's id in the IAB global vendor list (null where none is used) and
 * consumeIabTcString whether the network's SDK reads the IAB TCF consent string from the shared
 * preferences itself instead of being handed the consent.
 */
package com.fyber.fairbid.mediation

enum class Network(
    val canonicalName: String,
    val marketingName: String,
    val vendorId: Int? = null,
    val consumeIabTcString: Boolean = false
) {
    FYBERMARKETPLACE("fybermarketplace", "Marketplace"),
    ADMOB("admob", "AdMob", GOOGLE_VENDOR_ID, true),
    GAM("gam", "Google Ad Manager", GOOGLE_VENDOR_ID, true),
    NEXTGEN("nextgen", "Google Mobile Ads Next-Gen", GOOGLE_VENDOR_ID, true),
    UNITYADS("unityads", "Unity Ads"),
    VUNGLE("vungle", "Liftoff Monetize"),
    PANGLE("pangle", "Pangle"),
    MINTEGRAL("mintegral", "Mintegral"),
    APPLOVIN("applovin", "AppLovin"),
    AMAZON("amazon", "Amazon"),
    VERVE("verve", "Verve"),
    OGURY("ogury", "Ogury"),
    META("meta", "Meta"),
    IRONSOURCE("ironsource", "ironSource"),
    INMOBI("inmobi", "InMobi"),
    BIGO_ADS("bigoads", "Bigo Ads"),
    CHARTBOOST("chartboost", "Chartboost"),
    HYPRMX("hyprmx", "HyprMX"),
    BID_MACHINE("bidmachine", "BidMachine"),
    MYTARGET("mytarget", "myTarget"),
    ADCOLONY("adcolony", "AdColony"),
    TAPJOY("tapjoy", "Tapjoy");
}

/** Google's id in the IAB global vendor list. */
private const val GOOGLE_VENDOR_ID = 755

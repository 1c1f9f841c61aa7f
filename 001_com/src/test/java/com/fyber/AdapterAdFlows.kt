package com.fyber

import android.app.Activity
import android.view.ViewGroup
import com.fyber.fairbid.ads.Banner
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.Rewarded

/**
 * The app's part of a network adapter test: starts the SDK against the stand-in server with one
 * network's placements, with listenToAll recording what each listener of the public API is told.
 */
internal fun startWithNetwork(network: String, vararg placements: String): Pair<StartHarness, Activity> {
    val harness = StartHarness(placements.toList(), listOf(network))
    val activity = harness.start()
    harness.await { "started" in it }
    listenToAll(harness.reported)
    return harness to activity
}

/**
 * Requests and shows an interstitial (or, with rewarded, a rewarded ad) and awaits its show and
 * close, and its click where the network reports clicks.
 */
internal fun StartHarness.showFullscreen(
    activity: Activity, placementId: String, demandSource: String, rewarded: Boolean = false, clicks: Boolean = true
) {
    if (rewarded) Rewarded.request(placementId) else Interstitial.request(placementId)
    await { "available $placementId" in it }
    if (rewarded) Rewarded.show(placementId, activity) else Interstitial.show(placementId, activity)
    await {
        "show $placementId $demandSource" in it && "hide $placementId" in it &&
            (!clicks || "click $placementId" in it) && (!rewarded || "completion $placementId true" in it)
    }
}

/**
 * Shows a banner in the activity and awaits its load, show and click, then destroys it and awaits
 * its removal from the content frame.
 */
internal fun StartHarness.showBanner(activity: Activity, placementId: String, demandSource: String) {
    Banner.show(placementId, activity)
    await { "load $placementId" in it && "show $placementId $demandSource" in it && "click $placementId" in it }
    Banner.destroy(placementId)
    val frame = activity.findViewById<ViewGroup>(android.R.id.content)
    await { (0 until frame.childCount).all { (frame.getChildAt(it) as? ViewGroup)?.childCount == 0 } }
}

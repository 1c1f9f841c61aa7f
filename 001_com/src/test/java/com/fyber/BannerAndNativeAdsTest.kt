/*
 * Drives banners and native ads through the public API after a full start. Each listener callback
 * is recorded as a short string in the harness's shared list, and each step waits on that list for
 * the lines it expects. Every test starts its own harness with the same two networks, so the
 * placement strings alone pick the adapter entry behind each placement. Banner checks count and
 * inspect the views the SDK attaches to the Activity's content frame, and the native test finds
 * its NativeAdView there too. Steps must run in order, since later awaits count lines left by
 * earlier ones.
 */
package com.fyber

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.fyber.fairbid.ads.Banner
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Native
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.ads.banner.BannerOptions
import com.fyber.fairbid.ads.banner.BannerView
import com.fyber.fairbid.ads.nativead.NativeAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Builds a harness from the given placement strings, starts it and blocks until "started" is
 * reported, so callers get the Activity only after start has completed; each call makes a fresh
 * harness and list.
 */
private fun startWith(vararg placements: String): Pair<StartHarness, Activity> {
    val harness = StartHarness(placements.toList(), listOf("unityads:game_id=1234567", "admob"))
    val activity = harness.start()
    harness.await { "started" in it }
    return harness to activity
}

/** The banners in the Activity's content frame, beside the app's own (empty) layout. */
private fun banners(activity: Activity): List<View> {
    val frame = activity.findViewById<ViewGroup>(android.R.id.content)
    // Keeps plain views and view groups that have at least one child, so an empty layout container
    // is not counted; one banner beside an empty app layout gives a size of 1.
    return (0 until frame.childCount).map { frame.getChildAt(it) }.filter { it !is ViewGroup || it.childCount > 0 }
}

/**
 * Each callback appends one line naming the event and the placement, and onShow adds the demand
 * source, giving lines such as "show 1003 Unity Ads" that the awaits below match exactly.
 */
private fun recordingBannerListener(reported: MutableList<String>) = object : BannerListener {
    override fun onError(placementId: String, error: BannerError) { reported += "error $placementId" }
    override fun onLoad(placementId: String) { reported += "load $placementId" }
    override fun onShow(placementId: String, impressionData: ImpressionData) {
        reported += "show $placementId ${impressionData.demandSource}"
    }
    override fun onClick(placementId: String) { reported += "click $placementId" }
    override fun onRequestStart(placementId: String, requestId: String) { reported += "request $placementId" }
}

/**
 * Banners and native ads after FairBid.start: banners through the Unity Ads adapter and its
 * stand-in's banner view, native ads through the AdMob adapter and the Google stand-in's ad, and
 * one won by the exchange.
 */
@RunWith(RobolectricTestRunner::class)
class BannerAdsTest {
    @Test
    fun bannerIsShownRefreshedHiddenAndDestroyedAndANoFillIsAnError() {
        val (harness, activity) = startWith(
            "1003:banner:unityads=Banner_Android", "1007:banner:unityads=Banner_nofill",
            "1008:banner:unityads=Banner_Top"
        )
        val reported = harness.reported
        Banner.setBannerListener(recordingBannerListener(reported))
        // Manual refresh mode keeps the banner from refreshing by itself, so the second show line
        // awaited below comes only from the explicit refresh call.
        Banner.show("1003", BannerOptions().setRefreshMode(BannerOptions.RefreshMode.MANUAL), activity)
        harness.await { "show 1003 Unity Ads" in it && "click 1003" in it }
        assertTrue(reported.contains("load 1003"))
        assertEquals(1, banners(activity).size)

        Banner.refresh("1003")
        harness.await { it.count { line -> line == "show 1003 Unity Ads" } == 2 }
        // The first show and the refresh leave the banner impression depth at 2.
        assertEquals(2, Banner.impressionDepth)

        // Shown again with other options at the slot of another placement's banner, 1003 is refused.
        Banner.show("1008", BannerOptions().placeAtTheTop(), activity)
        harness.await { "show 1008 Unity Ads" in it }
        Banner.show("1003", BannerOptions().placeAtTheTop(), activity)
        harness.await { "error 1003" in it }
        // The refused show adds no view, so the frame still holds just the banners of 1003 and
        // 1008.
        assertEquals(2, banners(activity).size)
        Banner.destroy("1008")
        harness.await { banners(activity).size == 1 }

        Banner.hide("1003")
        // Hiding keeps the banner in the frame but sets it to GONE, so single() still finds
        // exactly one view.
        harness.await { banners(activity).single().visibility == View.GONE }
        Banner.destroy("1003")
        harness.await { banners(activity).isEmpty() }

        // Placement 1007 is configured with a no-fill entry, so showing it ends in the error
        // callback.
        Banner.show("1007", activity)
        harness.await { "error 1007" in it }
    }
}

/**
 * A BannerView that the app adds to its own layout: loading gives the view one child and
 * destroying empties it, and a view that is GONE while loading attaches its banner only once it
 * becomes visible.
 */
@RunWith(RobolectricTestRunner::class)
class BannerViewTest {
    @Test
    fun bannerViewInTheLayoutLoadsShowsAndIsDestroyed() {
        val (harness, activity) = startWith("1005:banner:unityads=Banner_View", "1008:banner:unityads=Banner_Later")
        val view = BannerView(activity, "1005")
        view.bannerListener = recordingBannerListener(harness.reported)
        (activity.findViewById<ViewGroup>(android.R.id.content)).addView(view)
        view.load()
        harness.await { "show 1005 Unity Ads" in it && "click 1005" in it }
        assertTrue(harness.reported.contains("load 1005"))
        assertEquals(1, view.childCount)
        view.destroy()
        harness.await { view.childCount == 0 }

        // A view that is gone while its banner loads shows it once it is made visible.
        val later = BannerView(activity, "1008")
        later.bannerListener = recordingBannerListener(harness.reported)
        later.visibility = View.GONE
        (activity.findViewById<ViewGroup>(android.R.id.content)).addView(later)
        later.load()
        harness.await { "load 1008" in it }
        // Loaded while GONE, the view has reported the load but has no banner child yet.
        assertEquals(0, later.childCount)
        later.visibility = View.VISIBLE
        harness.await { "show 1008 Unity Ads" in it }
    }
}

/**
 * Native ads rendered into a NativeAdView via requestAndRenderNative, first from the AdMob entry
 * and then from the exchange once its bid is set above the waterfall.
 */
@RunWith(RobolectricTestRunner::class)
class NativeAdsTest {
    @Test
    fun nativeAdIsRenderedShownAndClickedAndANoFillFailsToLoad() {
        val (harness, activity) = startWith("1006:native:admob=ca-native-1", "1008:native:admob=ca-native-nofill")
        val reported = harness.reported
        requestAndRenderNative("1006", activity, reported)
        requestAndRenderNative("1008", activity, reported)
        // Both requests are in flight together, and the await holds until 1006 has rendered and
        // the no-fill 1008 has reported its failure.
        harness.await { "native 1006" in it && "native failed 1008" in it }

        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // single() also checks that only one NativeAdView was added, since the failed 1008 request
        // attaches none.
        val view = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<NativeAdView>().single()
        assertEquals("ca-native-1", view.titleView!!.text.toString())
        assertEquals("An ad of ca-native-1", view.bodyView!!.text.toString())
        assertEquals("Open", view.callToActionView!!.text.toString())
        assertNotNull(view.iconView!!.drawable)
        harness.await { "show 1006 AdMob" in it }

        view.callToActionView!!.performClick()
        harness.await { "click 1006" in it }
        // The single native impression so far gives a depth of 1.
        assertEquals(1, Native.getImpressionDepth())
        view.destroy()
        // Removing the view lets the single() lookup after the exchange request find only the new
        // view.
        content.removeView(view)

        // Won by the exchange, the ad's assets come from the auction's JSON markup.
        harness.server.exchangeBid = 3.0
        requestAndRenderNative("1006", activity, reported)
        harness.await { it.count { line -> line == "native 1006" } == 2 }
        val exchangeView = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<NativeAdView>().single()
        assertEquals("Exchange ad for placement 1006", exchangeView.titleView!!.text.toString())
        assertEquals("Won the auction at 2.01", exchangeView.bodyView!!.text.toString())
        assertEquals("Install", exchangeView.callToActionView!!.text.toString())
        // The await needs a second click line for 1006, which must come from the exchange ad
        // because the first came from performClick above.
        harness.await { "show 1006 Marketplace" in it && it.count { line -> line == "click 1006" } == 2 }
    }
}

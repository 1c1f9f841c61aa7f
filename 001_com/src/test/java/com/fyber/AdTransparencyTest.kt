package com.fyber

import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import java.util.Base64
import org.robolectric.RobolectricTestRunner

/** The event category and id a Unity Ads web view sends when an ad request completes. */
private enum class Category { REQUEST }
private enum class Event { COMPLETE }

/**
 * Ad transparency with the configuration's ad_transparency section: the plugin's injected Unity Ads
 * class hands the ad's metadata to the runtime's interceptor, and each show is reported with it (or
 * with why it is missing) and with a screenshot of the shown Activity.
 */
@RunWith(RobolectricTestRunner::class)
class AdTransparencyTest {
    @Test
    fun shownAdsAreReportedWithTheirInterceptedMetadataOrItsAbsenceAndAScreenshot() {
        val harness = StartHarness(
            listOf("1001:interstitial:unityads=Interstitial_Android", "1004:interstitial:unityads=Interstitial_Other"),
            listOf("unityads:game_id=1234567")
        )
        harness.server.adTransparency = true
        val activity = harness.start()
        harness.await { "started" in it }
        Interstitial.setInterstitialListener(object : InterstitialListener {
            override fun onShow(placementId: String, impressionData: ImpressionData) {}
            override fun onClick(placementId: String) {}
            override fun onHide(placementId: String) { harness.reported += "hide $placementId" }
            override fun onShowFailure(placementId: String, impressionData: ImpressionData) {}
            override fun onAvailable(placementId: String) { harness.reported += "available $placementId" }
            override fun onUnavailable(placementId: String) {}
            override fun onRequestStart(placementId: String, requestId: String) {}
        })

        // The Unity Ads web view's request-complete event, as the SDK sends it through the class
        // that the plugin injected (built by the plugin's tests).
        val webViewApp = Class.forName("com.unity3d.services.core.webview.WebViewApp")
        val payload = JSONObject()
            .put("placementsV2", JSONObject().put("Interstitial_Android", JSONObject().put("mediaId", JSONArray().put("m1"))))
            .put("media", JSONObject().put("m1", JSONObject().put("creative", "https://ads.example/m1.mp4")))
        webViewApp.getMethod("sendEvent", Enum::class.java, Enum::class.java, Array<Any>::class.java)
            .invoke(webViewApp.getDeclaredConstructor().newInstance(), Category.REQUEST, Event.COMPLETE, arrayOf<Any?>(payload.toString()))

        Interstitial.request("1001")
        harness.await { "available 1001" in it }
        activity.setContentView(View(activity).apply { setBackgroundColor(Color.RED) })
        Interstitial.show("1001", activity)
        harness.await { "hide 1001" in it && events(harness, 2900).isNotEmpty() && events(harness, 2901).size == 2 }
        val metadata = events(harness, 2900).single()
        assertEquals("Interstitial_Android", metadata.getJSONObject("network").getString("instance_id"))
        val media = metadata.getJSONObject("ad_metadata").getJSONObject("load_interceptor").getJSONArray("media")
        assertEquals("https://ads.example/m1.mp4", JSONObject(media.getString(0)).getString("creative"))

        // The impression's and the click's screenshots: the Activity, its shortest side 100 pixels.
        val screenshots = events(harness, 2901).map { it.getJSONObject("custom_params") }
        assertEquals(listOf("impression", "click"), screenshots.map { it.getString("triggered_by") })
        val png = Base64.getDecoder().decode(screenshots[0].getString("screenshot_data"))
        val image = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals("png", screenshots[0].getString("screenshot_format"))
        assertEquals(100, image.width)
        assertEquals(Color.RED, image.getPixel(50, image.height / 2))

        // An ad that no request-complete event listed is reported as not intercepted.
        Interstitial.request("1004")
        harness.await { "available 1004" in it }
        Interstitial.show("1004", activity)
        harness.await { events(harness, 2902).isNotEmpty() }
        val missing = events(harness, 2902).single()
        assertEquals("Interstitial_Other", missing.getJSONObject("network").getString("instance_id"))
        assertEquals("AD_NOT_INTERCEPTED", missing.getJSONObject("custom_params").getString("reason"))
        assertEquals(1, events(harness, 2900).size)
    }

    private fun events(harness: StartHarness, id: Int) =
        harness.server.eventBodies.map { JSONObject(it) }.filter { it.getInt("event_id") == id }
}

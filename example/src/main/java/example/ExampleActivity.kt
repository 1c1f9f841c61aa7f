/*
 * The example host app: it starts the stand-in server, points the SDK at it through the HTTP
 * client's request overrider and starts FairBid with listeners that print what they are told.
 */
package example

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import com.fyber.FairBid
import com.fyber.fairbid.ads.FairBidListener
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.ads.rewarded.RewardedListener
import com.fyber.fairbid.ads.mediation.MediatedNetwork
import com.fyber.fairbid.http.connection.HttpClient
import standin.StandInServer
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

class ExampleActivity : Activity() {
    lateinit var server: StandInServer
    val reported = CopyOnWriteArrayList<String>()

    private fun report(line: String) {
        println(line)
        reported.add(line)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))

        server = StandInServer(PLACEMENTS, NETWORKS)
        server.start()
        println("stand-in server at ${server.baseUrl()}")
        HttpClient.setRequestOverrider { _, url ->
            val original = URL(url)
            server.baseUrl() + original.path + (original.query?.let { "?$it" } ?: "")
        }

        FairBid.configureForAppId(APP_ID)
            .enableLogs()
            .withFairBidListener(object : FairBidListener {
                override fun mediationStarted() {
                    report("mediationStarted")
                    requestAds()
                }

                override fun mediationFailedToStart(errorMessage: String, errorCode: Int) =
                    report("mediationFailedToStart: $errorCode $errorMessage")

                override fun onNetworkStarted(network: MediatedNetwork) =
                    report("onNetworkStarted: ${network.name} ${network.version}")

                override fun onNetworkFailedToStart(network: MediatedNetwork, errorMessage: String) =
                    report("onNetworkFailedToStart: ${network.name}: $errorMessage")
            })
            .start(this)
    }

    /** Requests an interstitial and a rewarded ad and shows each once it is available. */
    fun requestAds() {
        Interstitial.setInterstitialListener(object : InterstitialListener {
            override fun onShow(placementId: String, impressionData: ImpressionData) =
                report("interstitial onShow: $placementId ${describe(impressionData)}")
            override fun onClick(placementId: String) = report("interstitial onClick: $placementId")
            override fun onHide(placementId: String) {
                report("interstitial onHide: $placementId")
                Rewarded.request("1002")
            }
            override fun onShowFailure(placementId: String, impressionData: ImpressionData) =
                report("interstitial onShowFailure: $placementId")
            override fun onAvailable(placementId: String) {
                report("interstitial onAvailable: $placementId")
                Interstitial.show(placementId, this@ExampleActivity)
            }
            override fun onUnavailable(placementId: String) {
                report("interstitial onUnavailable: $placementId")
                if (placementId == "1004") Interstitial.show(placementId, this@ExampleActivity)
            }
            override fun onRequestStart(placementId: String, requestId: String) =
                report("interstitial onRequestStart: $placementId")
        })
        Rewarded.setRewardedListener(object : RewardedListener {
            override fun onShow(placementId: String, impressionData: ImpressionData) =
                report("rewarded onShow: $placementId ${describe(impressionData)}")
            override fun onClick(placementId: String) = report("rewarded onClick: $placementId")
            override fun onHide(placementId: String) {
                report("rewarded onHide: $placementId")
                report("impression depth: interstitial ${Interstitial.getImpressionDepth()} rewarded ${Rewarded.getImpressionDepth()}")
                // Capped by its frequency limit, a no-fill, and an id that is not a number.
                Interstitial.request("1001")
                Interstitial.request("1004")
                Interstitial.request("first")
            }
            override fun onShowFailure(placementId: String, impressionData: ImpressionData) =
                report("rewarded onShowFailure: $placementId")
            override fun onAvailable(placementId: String) {
                report("rewarded onAvailable: $placementId")
                Rewarded.show(placementId, this@ExampleActivity)
            }
            override fun onUnavailable(placementId: String) = report("rewarded onUnavailable: $placementId")
            override fun onCompletion(placementId: String, userRewarded: Boolean) =
                report("rewarded onCompletion: $placementId $userRewarded")
            override fun onRequestStart(placementId: String, requestId: String) =
                report("rewarded onRequestStart: $placementId")
        })
        Interstitial.request("1001")
    }

    private fun describe(data: ImpressionData) =
        "network=${data.demandSource} price=${data.netPayout} placement=${data.placementType} " +
            "instance=${data.networkInstanceId} depth=${data.impressionDepth}"

    companion object {
        const val APP_ID = "12345"
        val PLACEMENTS = listOf(
            "1001:interstitial:unityads=Interstitial_Android:1/3600",
            "1004:interstitial:unityads=Interstitial_nofill",
            "1002:rewarded:unityads=Rewarded_Android",
            "1003:banner"
        )
        val NETWORKS = listOf(
            "admob", "gam", "nextgen", "ironsource", "meta", "vungle", "pangle", "bigoads",
            "applovin:sdk_key=applovin-key", "chartboost:app_signature=chartboost-signature",
            "inmobi:account_id=inmobi-account", "unityads:game_id=1234567", "mintegral:app_key=mintegral-key",
            "ogury:asset_key=OGY-123", "hyprmx:distributor_id=hyprmx-distributor",
            "verve:app_token=verve-token;bidder_app_id=verve-bidder"
        )
    }
}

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
                override fun mediationStarted() = report("mediationStarted")

                override fun mediationFailedToStart(errorMessage: String, errorCode: Int) =
                    report("mediationFailedToStart: $errorCode $errorMessage")

                override fun onNetworkStarted(network: MediatedNetwork) =
                    report("onNetworkStarted: ${network.name} ${network.version}")

                override fun onNetworkFailedToStart(network: MediatedNetwork, errorMessage: String) =
                    report("onNetworkFailedToStart: ${network.name}: $errorMessage")
            })
            .start(this)
    }

    companion object {
        const val APP_ID = "12345"
        val PLACEMENTS = listOf(
            "1001:interstitial:applovin=inter-1,admob=ca-inter-2,gam=/gam/inter-3,chartboost=Default,unityads=Interstitial_Android,mintegral=inter-5,pangle=inter-6,nextgen=ca-inter-8",
            "1002:rewarded:ironsource=0,meta=rw-1,vungle=REWARDED-1,ogury=rw-2,inmobi=1234567890,hyprmx=rw-3,bigoads=rw-4,verve=rw-5",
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

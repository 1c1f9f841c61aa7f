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
        val PLACEMENTS = listOf("1001:interstitial:applovin=inter-1", "1002:rewarded", "1003:banner")
        val NETWORKS = listOf(
            "admob", "amazon", "applovin", "bigoads", "chartboost", "gam", "hyprmx", "inmobi", "ironsource",
            "meta", "mintegral", "ogury", "pangle", "unityads", "verve", "vungle", "nextgen"
        )
    }
}

package com.fyber

import android.Manifest
import android.app.Activity
import android.os.Looper
import com.fyber.fairbid.ads.FairBidListener
import com.fyber.fairbid.ads.mediation.MediatedNetwork
import com.fyber.fairbid.http.connection.HttpClient
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Does the host app's part for a start test: the stand-in server, the request overrider, the
 * install-time permissions, an activity, and a listener that records what it is told.
 */
class StartHarness(placements: List<String>, networks: List<String>) {
    val server = StandInServer(placements, networks).apply { start() }
    val reported = CopyOnWriteArrayList<String>()

    val listener = object : FairBidListener {
        override fun mediationStarted() {
            reported += "started"
        }

        override fun mediationFailedToStart(errorMessage: String, errorCode: Int) {
            reported += "failed $errorCode $errorMessage"
        }

        override fun onNetworkStarted(network: MediatedNetwork) {
            reported += "network started ${network.name}"
        }

        override fun onNetworkFailedToStart(network: MediatedNetwork, errorMessage: String) {
            reported += "network failed ${network.name}: $errorMessage"
        }
    }

    init {
        HttpClient.setRequestOverrider { _, url ->
            val original = URL(url)
            server.baseUrl() + original.path + (original.query?.let { "?$it" } ?: "")
        }
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
    }

    fun start(appId: String = "12345"): Activity {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        FairBid.configureForAppId(appId).withFairBidListener(listener).start(activity)
        return activity
    }

    /**
     * Runs the main looper, its clock moving with the real one, until the reports satisfy done;
     * fails after 20 seconds.
     */
    fun await(done: (List<String>) -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done(reported)) {
            if (System.currentTimeMillis() > deadline) fail("not reported in time: $reported")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }
}

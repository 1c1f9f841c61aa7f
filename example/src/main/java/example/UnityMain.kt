/*
 * The second run of the example: a Unity game under Robolectric. It calls the Unity bridge's static
 * methods (UnityHelper, OfferWallUnityHelper, and the ad classes the game's C# calls directly) in
 * the order a game does, by class and method name as Unity's AndroidJavaClass.CallStatic does;
 * every answer reaches the UnityPlayer stand-in, which prints it.
 */
package example

import android.Manifest
import android.app.Activity
import com.fyber.FairBid
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.http.connection.HttpClient
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import java.net.URL
import kotlin.system.exitProcess

fun main() {
    val result = JUnitCore.runClasses(UnityRun::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class UnityRun {
    @Test
    fun run() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        val server = StandInServer(ExampleActivity.PLACEMENTS, ExampleActivity.NETWORKS)
        server.start()
        HttpClient.setRequestOverrider { _, url ->
            val original = URL(url)
            server.baseUrl() + original.path + (original.query?.let { "?$it" } ?: "")
        }
        // The Unity player's Activity.
        val player = Robolectric.buildActivity(Activity::class.java).setup()
        UnityPlayer.currentActivity = player.get()
        val device = Device(player)
        // A game waits for the SDK's messages; this run gives each step the time they take.
        fun waitSeconds(seconds: Int) = System.currentTimeMillis().let { start ->
            device.runUntil { System.currentTimeMillis() - start > seconds * 1000L }
        }

        unity("UnityHelper", "setGdprConsent", true)
        unity("UnityHelper", "setUserId", "unity-user-7")
        unity("UnityHelper", "setUserGender", "female")
        unity("UnityHelper", "start", ExampleActivity.APP_ID, 0, """{"plugin_framework_version":"2022.3.1","plugin_sdk_version":"3.68.1"}""")
        device.runUntil { FairBid.hasStarted() }
        waitSeconds(1)

        Interstitial.request("1001")
        device.runUntil { Interstitial.isAvailable("1001") }
        unity("UnityHelper", "showInterstitial", "1001", null)
        waitSeconds(2)

        Rewarded.request("1002")
        device.runUntil { Rewarded.isAvailable("1002") }
        unity("UnityHelper", "showRewarded", "1002", """{"level":"3"}""")
        waitSeconds(2)

        unity("UnityHelper", "showBanner", "1003", "BOTTOM", false, "AUTO")
        waitSeconds(2)

        unity("OfferWallUnityHelper", "start", "ofw-app-7", "ofw-security-token", "salt", false)
        unity("OfferWallUnityHelper", "show", """{"CloseOnRedirect":true,"CustomParams":{"level":"3"}}""", "ofw-placement")
        waitSeconds(2)
        unity("OfferWallUnityHelper", "requestVirtualCurrency", false, null)
        waitSeconds(1)
        server.stop()
    }
}

/** Calls a static method of the Unity bridge by its class and method name, as Unity's C# does. */
private fun unity(helper: String, method: String, vararg args: Any?) {
    Class.forName("com.fyber.fairbid.sdk.extensions.unity3d.$helper").methods
        .first { it.name == method && it.parameterCount == args.size && java.lang.reflect.Modifier.isStatic(it.modifiers) }
        .invoke(null, *args)
}

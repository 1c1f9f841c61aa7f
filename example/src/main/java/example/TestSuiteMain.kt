/*
 * The third run of the example: the Test Suite. A host Activity starts the SDK against the
 * stand-in server and opens the Test Suite; the run walks its screens as a person would, prints
 * what each shows and writes a PNG of each under example/target/.
 */
package example

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.fyber.FairBid
import com.fyber.fairbid.http.connection.HttpClient
import com.fyber.fairbid.sdk.R
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import standin.StandInServer
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlin.system.exitProcess

fun main() {
    val result = JUnitCore.runClasses(TestSuiteRun::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * Native graphics mode makes view.draw into a Bitmap produce real pixels, which screen() needs for
 * its PNGs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TestSuiteRun {
    /**
     * Numbers the PNGs in the order the screens are taken. It is incremented before use, so the
     * first file is 1 and the files sort in walk order.
     */
    private var screens = 0

    @Test
    fun run() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        val server = StandInServer(ExampleActivity.PLACEMENTS, ExampleActivity.NETWORKS)
        server.start()
        // A Test Suite request takes the auction's answer alone, without falling back to the
        // waterfall: the exchange bids above the waterfall so that it fills.
        server.exchangeBid = 3.0
        HttpClient.setRequestOverrider { _, url ->
            val original = URL(url)
            server.baseUrl() + original.path + (original.query?.let { "?$it" } ?: "")
        }
        // A bare Activity is enough as host, because Device stacks the Activity the Test Suite
        // starts on top of it.
        val host = Robolectric.buildActivity(Activity::class.java).setup()
        val device = Device(host)
        ShadowLog.stream = System.out
        FairBid.configureForAppId(ExampleActivity.APP_ID).enableLogs().start(host.get())
        device.runUntil { FairBid.hasStarted() }
        // Gives the SDK three more seconds of looper time after it reports started, before the
        // suite opens.
        wait(device, 3)

        FairBid.showTestSuite(host.get())
        // Device registers the started Activity while it runs the looper, and that is when top
        // becomes non-null. If that takes more than a minute, runUntil gives up and the !! on the
        // next line throws, failing the run.
        device.runUntil { device.top != null }
        val suite = device.top!!
        screen(suite.window.decorView, "splash")
        // The splash is captured at once; the main screen counts as shown only once its status
        // frame exists.
        device.runUntil { suite.findViewById<View>(R.id.TestSuite_StatusFrame) != null }
        screen(suite.window.decorView, "main")

        suite.findViewById<View>(R.id.TestSuite_StatusFrame).performClick()
        device.runUntil { suite.findViewById<View>(R.id.TestSuite_NetworkList) != null }
        wait(device, 1)
        screen(suite.window.decorView, "networks")
        // Opens the first network in the list; the back button and then R.id.back return to the
        // main screen.
        click(suite.findViewById(R.id.TestSuite_NetworkList), 0)
        wait(device, 1)
        screen(suite.window.decorView, "network-status")
        suite.findViewById<View>(R.id.TestSuite_Network_BackImageButton).performClick()
        wait(device, 1)
        suite.findViewById<View>(R.id.back).performClick()
        wait(device, 1)

        suite.findViewById<View>(R.id.TestSuite_Placements).performClick()
        device.runUntil { suite.findViewById<View>(R.id.placements_list) != null }
        wait(device, 1)
        screen(suite.window.decorView, "placements")
        // The list filters a second after typing stops.
        suite.findViewById<EditText>(R.id.placement_name_search).setText("interstitial 1001")
        // Two seconds covers the one-second filter delay, so position 0 below is the first match
        // for the typed name.
        wait(device, 2)
        screen(suite.window.decorView, "placements-search")
        click(suite.findViewById(R.id.placements_list), 0)
        wait(device, 1)
        screen(suite.window.decorView, "interstitial-details")
        suite.findViewById<View>(R.id.request_button).performClick()
        wait(device, 2)
        screen(suite.window.decorView, "interstitial-requested")
        suite.findViewById<View>(R.id.show_button).performClick()
        wait(device, 3)
        screen(suite.window.decorView, "interstitial-shown")
        suite.findViewById<View>(R.id.back).performClick()
        wait(device, 1)

        suite.findViewById<EditText>(R.id.placement_name_search).setText("banner 1003")
        wait(device, 2)
        click(suite.findViewById(R.id.placements_list), 0)
        wait(device, 1)
        screen(suite.window.decorView, "banner-details")
        // The banner goes straight to show, with no request step.
        suite.findViewById<View>(R.id.show_button).performClick()
        wait(device, 2)
        screen(suite.window.decorView, "banner-shown")
        suite.findViewById<View>(R.id.back).performClick()
        wait(device, 1)

        suite.findViewById<EditText>(R.id.placement_name_search).setText("native 1006")
        wait(device, 2)
        click(suite.findViewById(R.id.placements_list), 0)
        wait(device, 1)
        screen(suite.window.decorView, "native-details")
        suite.findViewById<View>(R.id.request_button).performClick()
        wait(device, 2)
        screen(suite.window.decorView, "native-requested")
        suite.findViewById<View>(R.id.show_button).performClick()
        wait(device, 2)
        screen(suite.window.decorView, "native-shown")
        server.stop()
    }

    /**
     * Keeps the device running (looper, Activities started and finished) until more than the given
     * seconds have passed. For example, 2 waits until over 2000 ms have elapsed. The Long multiply
     * avoids Int overflow, and runUntil's one-minute cap still bounds the wait.
     */
    private fun wait(device: Device, seconds: Int) {
        val start = System.currentTimeMillis()
        device.runUntil { System.currentTimeMillis() - start > seconds * 1000L }
    }

    private fun click(list: ListView, position: Int) {
        // Builds the row's view through the adapter, with no view to recycle, so that the list's
        // item-click listener gets the same view, position and id a tap would give.
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
    }

    /** Prints the texts a screen shows and writes its PNG. */
    private fun screen(view: View, name: String) {
        // The view must already be laid out; Bitmap.createBitmap throws on a width or height of
        // zero.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val texts = mutableListOf<String>()
        // Depth-first walk in screen order. A view that is not VISIBLE is skipped along with its
        // whole subtree, and blank texts are dropped. EditText is a TextView, so typed search text
        // is printed as well.
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(view)
        println("Test Suite screen $name: ${texts.joinToString(" | ")}")
        // For example, the third capture, "networks", is written as testsuite-3-networks.png,
        // relative to the working directory.
        val file = File("example/target/testsuite-${++screens}-$name.png")
        file.parentFile.mkdirs()
        // PNG is lossless, so the quality of 100 is ignored.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote ${file.path}")
    }
}

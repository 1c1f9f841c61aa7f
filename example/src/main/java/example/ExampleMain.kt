/*
 * Runs the example host app under Robolectric, which plays the Android device: it launches
 * ExampleActivity and lets the main thread run until the start has been reported.
 */
package example

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import kotlin.system.exitProcess

fun main() {
    val result = JUnitCore.runClasses(ExampleRun::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleRun {
    @Test
    fun run() {
        // The SDK's log lines go to the console too.
        ShadowLog.stream = System.out
        // The device grants the install-time permissions the app's manifest asks for.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        val host = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val activity = host.get()
        // The SDK works on its own threads; its callbacks come through the main looper. The run
        // ends two seconds after the last report once mediation has started or failed to.
        var last = System.currentTimeMillis()
        var count = 0
        var captured = false
        Device(host).runUntil {
            if (activity.reported.size != count) {
                count = activity.reported.size
                last = System.currentTimeMillis()
            }
            if (!captured && activity.reported.any { it.startsWith("native onClick") }) {
                captured = true
                capture(activity, File("example/target/example-activity.png"))
            }
            activity.reported.any { it.startsWith("mediation") } && System.currentTimeMillis() - last > 2_000
        }
        activity.server.stop()
    }

    /** Draws the Activity's window, as the screen shows it, into a PNG. */
    private fun capture(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote ${file.path}")
    }
}

/**
 * Plays the device for a host Activity: runs the main looper with its clock moving with the real
 * one, so delayed tasks run when they are due, and brings each Activity the app starts (the offer
 * wall's) over the host's, which resumes once it finishes.
 */
class Device(private val host: ActivityController<out Activity>) {
    private val opened = mutableListOf<ActivityController<out Activity>>()

    /** The Activity on top of the host's, if one is open. */
    val top: Activity? get() = opened.lastOrNull()?.get()

    /** Runs until done() holds; false when a minute passes first. */
    fun runUntil(done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { intent ->
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                host.pause()
                opened += Robolectric.buildActivity(type, intent).setup()
            }
            opened.filter { it.get().isFinishing }.forEach {
                it.pause()
                host.resume()
                it.stop().destroy()
                opened.remove(it)
            }
            Thread.sleep(50)
            if (done()) return true
        }
        return false
    }
}

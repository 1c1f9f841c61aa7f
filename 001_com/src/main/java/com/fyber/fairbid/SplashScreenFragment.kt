/*
 * A splash screen that, after a minimum delay, reveals the progress group and the close button,
 * and after a longer delay switches the progress text to an extended message. onResume registers
 * messageCallback on the event bus for both message codes and posts both as delayed empty messages
 * on the bus's main-thread handler. onPause unregisters and removes any still pending, so each
 * resume restarts both timers.
 */
package com.fyber.fairbid

import android.app.Fragment
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.testsuite.bus.EventBus

internal class SplashScreenFragment : Fragment() {

    val messageCallback = Handler.Callback { message ->
        val decorView = view
        // The view can be gone when a message arrives, in which case the message is ignored.
        if (decorView != null) {
            when (message.what) {
                // sent after the minimum splash duration
                3 -> {
                    decorView
                        .findViewById<View>(R.id.progress_group)
                        .visibility = View.VISIBLE
                    decorView
                        .findViewById<View>(R.id.TestSuite_CloseImageButton)
                        .visibility = View.VISIBLE
                }

                // sent after the extended splash duration
                7 -> {
                    decorView
                        .findViewById<TextView>(R.id.progress_message)
                        .setText(R.string.fb_ts_configuration_fetching_extended)
                }
            }
        }
        // Returning false leaves the message unconsumed, per the Handler.Callback contract.
        false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fb_fragment_splash_screen, container, false).also {
            it.findViewById<TextView>(R.id.sdk_version).text =
                getString(R.string.fb_ts_sdk_version, "3.68.1")
            // The close button finishes the hosting activity; it stays hidden until the
            // minimum-duration message arrives.
            it.findViewById<View>(R.id.TestSuite_CloseImageButton).setOnClickListener(::onCloseClick)
        }
    }

    override fun onResume() {
        super.onResume()
        EventBus.registerReceiver(3, messageCallback)
        EventBus.registerReceiver(7, messageCallback)
        val mainThread = EventBus.eventBusMainThread
        // Both delays come from integer resources and are taken in milliseconds.
        mainThread.sendEmptyMessageDelayed(
            3,
            resources.getInteger(R.integer.fb_splash_screen_min_duration).toLong(),
        )
        mainThread.sendEmptyMessageDelayed(
            7,
            resources.getInteger(R.integer.fb_splash_screen_extended_duration).toLong(),
        )
    }

    override fun onPause() {
        EventBus.unregisterReceiver(3, messageCallback)
        EventBus.unregisterReceiver(7, messageCallback)
        EventBus.eventBusMainThread.apply {
            removeMessages(3)
            removeMessages(7)
        }
        super.onPause()
    }

    private fun onCloseClick(view: View) {
        activity?.finish()
    }
}

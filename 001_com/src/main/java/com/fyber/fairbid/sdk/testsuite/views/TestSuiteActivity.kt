/*
 * The Test Suite screen. It hosts the Test Suite fragments in one full-screen frame, starting with
 * the splash screen, which slides in from below. Once the placements are known it swaps the splash
 * for the main screen, which is given the app id. While the activity exists the SDK knows that the
 * Test Suite is open. Opening it (with the way it was opened, the "opening_method" extra) and
 * closing it are reported to analytics.
 */
package com.fyber.fairbid.sdk.testsuite.views

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import com.fyber.fairbid.AnalyticsEventType
import com.fyber.fairbid.PlacementsRepository
import com.fyber.fairbid.SenderUtils
import com.fyber.fairbid.SplashScreenFragment
import com.fyber.fairbid.SplashSlideInListener
import com.fyber.fairbid.TestSuiteMainFragment
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.mediation.MediationManager
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.testsuite.bus.EventBus

class TestSuiteActivity : Activity() {

    /**
     * Set by SplashSlideInListener once the splash has started sliding in, and kept across
     * recreation so the splash slides in only once.
     */
    var splashAnimationStarted = false

    /**
     * Message 2 tells that the placements are loaded; the splash then gives way to the main screen.
     */
    private val placementsLoadedCallback = Handler.Callback {
        if (fragmentManager.findFragmentById(R.id.fragment_frame) is SplashScreenFragment) {
            fragmentManager.beginTransaction()
                .replace(R.id.fragment_frame, TestSuiteMainFragment().apply {
                    arguments = Bundle().apply {
                        putString("FB_APPID", FairBidInternal.privacyState().sessionKey)
                    }
                })
                .commitAllowingStateLoss()
        }
        false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val fragmentFrame = FrameLayout(this).apply { id = R.id.fragment_frame }
        setContentView(fragmentFrame)

        FairBidInternal.serviceLocator.testSuiteUtils.value.testSuiteOpenedState = true

        if (savedInstanceState == null) {
            reportEvent(AnalyticsEventType.TEST_SUITE_OPENED, intent.getStringExtra("opening_method"))
            // The placements with all their variants, which the Test Suite lists, come with a full refresh.
            (FairBidInternal.analyticsRegistry.mediationProvider() as MediationManager).refreshMediateEndpointWithFastFirst()
            fragmentManager.beginTransaction()
                .add(R.id.fragment_frame, SplashScreenFragment())
                .commit()
        } else {
            splashAnimationStarted = savedInstanceState.getBoolean("splash_animation_started")
        }

        if (!splashAnimationStarted) {
            // Hidden until the listener has a height to slide it in from.
            fragmentFrame.visibility = View.INVISIBLE
            fragmentFrame.addOnLayoutChangeListener(SplashSlideInListener(fragmentFrame, this))
        }

        EventBus.registerReceiver(2, placementsLoadedCallback)
        PlacementsRepository.instance.dispatchUpdate()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("splash_animation_started", splashAnimationStarted)
    }

    override fun onDestroy() {
        EventBus.unregisterReceiver(2, placementsLoadedCallback)
        if (isFinishing) {
            FairBidInternal.serviceLocator.testSuiteUtils.value.testSuiteOpenedState = false
            reportEvent(AnalyticsEventType.TEST_SUITE_CLOSED, null)
        }
        super.onDestroy()
    }

    private fun reportEvent(type: AnalyticsEventType, openingMethod: String?) {
        val analyticsReporter = FairBidInternal.getAnalyticsReporter()
        val event = analyticsReporter.eventFactory.createEvent(type)
        openingMethod?.let { event.customParams["opening_method"] = it }
        SenderUtils.dispatch(analyticsReporter.eventSender, event, "event", event, false)
    }
}

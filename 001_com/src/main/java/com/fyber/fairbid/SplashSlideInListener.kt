/*
 * Starts the Test Suite splash slide-in the first time the view has a height. The layout listener
 * makes the view visible, animates it up from below, detaches itself and marks the animation as
 * started on the activity.
 */
package com.fyber.fairbid

import android.animation.ObjectAnimator
import android.view.View
import android.view.View.OnLayoutChangeListener
import android.view.animation.DecelerateInterpolator
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.testsuite.views.TestSuiteActivity

/**
 * Slide in animation for the Test Suite splash view
 */
class SplashSlideInListener(
    private val view: View, private val activity: TestSuiteActivity
) : OnLayoutChangeListener {

    override fun onLayoutChange(
        v: View,
        left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        // Zero-height layouts are skipped and the listener stays attached, waiting for a later
        // layout pass.
        if (top == bottom) {
            // view has no height yet
            return
        }

        v.visibility = View.VISIBLE
        // The start offset is 5% past top plus bottom: with top 0 and bottom 1000 the view starts
        // 1050 pixels down and decelerates to 0.
        ObjectAnimator.ofFloat(view, "translationY", (top + bottom) * 1.05f, 0f).apply {
            duration =
                activity.resources.getInteger(R.integer.fb_splash_screen_slide_in_duration)
                    .toLong()
            interpolator = DecelerateInterpolator()
            start()
        }
        // Removing the listener keeps later layout passes from restarting the animation.
        v.removeOnLayoutChangeListener(this)

        activity.splashAnimationStarted = true
    }
}

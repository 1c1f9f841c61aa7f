/*
 * Forwards each activity resume and pause reported by the activity provider to ironSource, once
 * initializeSdk has registered this listener.
 */
package com.fyber.fairbid.sdk.mediation.adapter.ironsource

import android.app.Activity

import com.fyber.fairbid.AbstractCallbackListener
import com.ironsource.mediationsdk.IronSource

class IronSourceLifecycleCallbacks : AbstractCallbackListener() {

    override fun onActivityResumed(activity: Activity) {
        IronSource.onResume(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        IronSource.onPause(activity)
    }
}

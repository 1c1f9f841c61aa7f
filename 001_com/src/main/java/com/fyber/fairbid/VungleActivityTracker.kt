/*
 * Keeps the adapter pointed at the current Vungle ad activity by using activity lifecycle
 * callbacks and matching on the activity's local class name.
 */
package com.fyber.fairbid

import android.app.Activity
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.sdk.mediation.adapter.vungle.VungleAdapter
import java.lang.ref.SoftReference

internal class VungleActivityTracker(private val adapter: VungleAdapter) : AbstractCallbackListener() {

    override fun onActivityResumed(activity: Activity) {
        if (VungleErrorMapper.vungleActivityClasses.contains(activity.localClassName)) {
            Logger.warn("LiftOffMonetizeAdapter [Snoopy] - onActivityResumed: $activity - setting most current ad activity")
            // A SoftReference keeps the activity reclaimable under memory pressure while the
            // adapter can still reach it.
            adapter.activity = SoftReference(activity)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (VungleErrorMapper.vungleActivityClasses.contains(activity.localClassName)) {
            Logger.warn("LiftOffMonetizeAdapter [Snoopy] - onActivityDestroyed: $activity, clearing the reference")
            // Clears the stored reference's referent, which may belong to a different ad activity
            // than the one being destroyed. A null reference means nothing was tracked.
            adapter.activity?.clear()
        }
    }
}

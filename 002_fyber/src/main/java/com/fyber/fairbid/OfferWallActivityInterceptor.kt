/*
 * Watches activity lifecycle events to report when the offer wall screen closes. When the offer
 * wall activity is created, it records the request id from that activity's intent. When that
 * activity is destroyed, it completes a future whose listener runs on the shared executor and
 * passes the placement id and request id to the callback dispatcher, and then it unregisters
 * itself. Creation must come before destruction, because the listener reads the request id that is
 * set at creation.
 */
package com.fyber.fairbid

import android.app.Activity
import android.os.Bundle
import com.fyber.ads.ofw.OfferWallActivity
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.ServiceLocator
import com.fyber.utils.FyberLogger

class OfferWallActivityInterceptor(
    private val placementId: String?,
    ofwCallbackDispatcher: OfferWallCallbackDispatcher,
    private val activityProvider: ActivityProvider,
) : ActivityLifecycleBase() {
    private val callbackDispatcher: OfferWallCallbackListener = ofwCallbackDispatcher
    private val destroyedFuture = SettableFuture.create<Boolean>()
    private lateinit var requestId: String

    init {
        destroyedFuture.addListener(
            SettableFuture.Listener<Boolean> { _, _ ->
                callbackDispatcher.onOfferWallClosed(placementId, requestId)
            },
            ServiceLocator.instance.getExecutorService(),
        )
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Activities are matched by canonical class name, so every other activity is ignored. The
        // .also below binds to the empty fallback literal, so the error is logged only when the
        // extra is missing, not when it holds an empty string.
        if (activity.javaClass.canonicalName != OfferWallActivity::class.java.canonicalName) return
        // Grab the requestId from the OfferWallActivity intent
        requestId = activity.intent.extras?.getString("EXTRA_REQUEST_ID") ?: ""
            .also {
                // this should not happen really, but let's at least log any failures
                if (it.isEmpty()) FyberLogger.e(
                    "OfferWallActivityInterceptor",
                    "Unable to obtain the requestId from the activity, falling back to an empty value",
                )
            }
    }

    override fun onActivityDestroyed(activity: Activity) {
        // If the OfferWallActivity instance was destroyed, we notify the callback dispatcher
        if (activity.javaClass.canonicalName == OfferWallActivity::class.java.canonicalName) {
            destroyedFuture.set(true)

            // Because it unregisters after the first close, this instance does not track later
            // offer wall activities.
            activityProvider.unregisterLifecycleCallbacks(this)
        }
    }
}

/*
 * Acts only on resume, and at most once: after condition passes and onAction runs, the listener
 * unregisters itself.
 */
package com.fyber.fairbid

import android.app.Activity
import com.fyber.fairbid.internal.ActivityProvider
import java.util.concurrent.ScheduledExecutorService

/**
 * Utility class that intercepts Activities of given names and, if they satisfy a certain condition, execute logic
 * on them.
 */
class ActivityInterceptor(
    val activityNames: List<String>,
    val activityProvider: ActivityProvider,
    val onAction: (Activity) -> Unit,
    val condition: (Activity) -> Boolean,
    val executor: ScheduledExecutorService
) : AbstractCallbackListener() {
    override fun onActivityResumed(activity: Activity) {
        // Classes with no canonical name, such as anonymous ones, are skipped.
        val name = activity.javaClass.canonicalName ?: return
        // A failed condition leaves the listener registered for later resumes.
        if (activityNames.contains(name)) executor.execute {
            if (condition(activity)) {
                onAction(activity)
                activityProvider.removeActivityLifecycleCallbacks(this)
            }
        }
    }
}

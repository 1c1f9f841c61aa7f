/*
 * Waits for a resumed activity whose class is listed in activityClassNames. It then checks
 * shouldHandle on executor and, if that passes, calls onResumed and removes its own callbacks from
 * activityProvider.
 */
package com.fyber.fairbid

import android.app.Activity

import com.fyber.fairbid.internal.ActivityProvider

import java.util.concurrent.ScheduledExecutorService

class ActivityResumeHandler(
  val activityClassNames: List<String>,
  val activityProvider: ActivityProvider,
  val onResumed: (Activity) -> Unit,
  val shouldHandle: (Activity) -> Boolean,
  val executor: ScheduledExecutorService
) : ActivityLifecycleBase() {

  private fun handleResumedActivity(activity: Activity) {
    if (shouldHandle(activity)) {
      onResumed(activity)
      activityProvider.removeActivityCallbacks(this)
    }
  }

  override fun onActivityResumed(activity: Activity) {
    // Anonymous and local classes have a null canonical name, so their resumes are ignored.
    activity.javaClass.canonicalName?.let { className ->
      if (className in activityClassNames) {
        executor.execute { handleResumedActivity(activity) }
      }
    }
  }
}

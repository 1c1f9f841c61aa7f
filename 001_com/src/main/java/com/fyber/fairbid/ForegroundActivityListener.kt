/*
 * Told when the activity in the foreground changes (null when none is).
 */
package com.fyber.fairbid

import android.app.Activity
import com.fyber.fairbid.internal.ActivityProvider

interface ForegroundActivityListener {
    fun onForegroundActivityChanged(activityProvider: ActivityProvider, activity: Activity?)
}

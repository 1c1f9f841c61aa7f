/*
 * Declares how callers track the host app's activities: get the current foreground activity if
 * any, read a foreground/background signal, and register or unregister Android lifecycle callbacks
 * and foreground-activity-change listeners in add/remove pairs.
 */
package com.fyber.fairbid.internal

import android.app.Activity
import android.app.Application
import com.fyber.fairbid.BackgroundSignal
import com.fyber.fairbid.ForegroundActivityListener

@Suppress("unused", "FunctionName")
/**
 * The class that provides the activity of the host application that is about to be used.
 */
interface ActivityProvider {
    /**
     * Nullable, so callers must handle there being no foreground activity.
     */
    fun getForegroundActivity(): Activity?

    /**
     * Provides a [BackgroundSignal] telling whether the host app is in the foreground or not.
     */
    val backgroundSignal: BackgroundSignal

    fun addActivityLifecycleCallbacks(listener: Application.ActivityLifecycleCallbacks)

    fun removeActivityLifecycleCallbacks(listener: Application.ActivityLifecycleCallbacks)

    fun addOnForegroundActivityChangedListener(listener: ForegroundActivityListener)

    fun removeOnForegroundActivityChangedListener(listener: ForegroundActivityListener)
}

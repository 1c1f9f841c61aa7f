/*
 * The SDK's hold on the app: the application context from the context the SDK was started with,
 * and, through the application's activity lifecycle callbacks, the activity in the foreground and
 * the background signal.
 */
package com.fyber.fairbid.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.fyber.fairbid.BackgroundSignal
import com.fyber.fairbid.ForegroundActivityListener
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Registers itself and backgroundSignal with the Application when the first context arrives;
 * lifecycle callbacks added before that wait in pendingCallbacks.
 */
internal class ContextReference(override val backgroundSignal: BackgroundSignal) :
    ContextProvider, ActivityProvider, Application.ActivityLifecycleCallbacks {

    /**
     * Assigned only once, by the first updateContext, under the lock; volatile so readers that
     * skip the lock still see it.
     */
    @Volatile
    override var applicationContext: Context? = null
        private set

    /**
     * Null when the kept context is not an Application; then nothing is registered with the app
     * and callbacks stay pending.
     */
    val application: Application? get() = applicationContext as? Application

    /**
     * Weak so a finished activity can still be collected; get then gives null.
     */
    private var foregroundActivityRef = WeakReference<Activity>(null)
    private val foregroundListeners = CopyOnWriteArrayList<ForegroundActivityListener>()
    private val pendingCallbacks = mutableListOf<Application.ActivityLifecycleCallbacks>()

    @Synchronized
    override fun updateContext(context: Context) {
        if (context is Activity) setForegroundActivity(context)
        // Only the first context registers the callbacks, so later calls never register them
        // twice.
        if (applicationContext == null) {
            applicationContext = context.applicationContext ?: context
            application?.let { app ->
                app.registerActivityLifecycleCallbacks(this)
                app.registerActivityLifecycleCallbacks(backgroundSignal)
                pendingCallbacks.forEach { app.registerActivityLifecycleCallbacks(it) }
                pendingCallbacks.clear()
            }
        }
    }

    /**
     * Before any call has handed the SDK a context (the start, or a setter that takes one), the
     * process's Application stands in, as Android's ActivityThread knows it.
     */
    override fun requireContext(): Context =
        applicationContext ?: currentApplication()?.also { updateContext(it) }
            ?: throw IllegalStateException("FairBid has no context yet: call FairBid.start first")

    /**
     * Any failure of the reflective lookup (class or method missing, wrong type) gives null, and
     * requireContext then throws.
     */
    private fun currentApplication(): Application? = runCatching {
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application?
    }.getOrNull()

    override fun getForegroundActivity(): Activity? = foregroundActivityRef.get()

    private fun setForegroundActivity(activity: Activity?) {
        // The same activity, or null to null, is a no-op, so listeners hear only real changes,
        // synchronously on the caller's thread.
        if (foregroundActivityRef.get() === activity) return
        foregroundActivityRef = WeakReference(activity)
        foregroundListeners.forEach { it.onForegroundActivityChanged(this, activity) }
    }

    @Synchronized
    override fun addActivityLifecycleCallbacks(listener: Application.ActivityLifecycleCallbacks) {
        // Registering returns Unit, so the elvis falls back to the pending list only when there is
        // no Application yet.
        application?.registerActivityLifecycleCallbacks(listener) ?: pendingCallbacks.add(listener)
    }

    @Synchronized
    override fun removeActivityLifecycleCallbacks(listener: Application.ActivityLifecycleCallbacks) {
        // Before the start this drops the callback from the pending list, so it is never
        // registered.
        application?.unregisterActivityLifecycleCallbacks(listener) ?: pendingCallbacks.remove(listener)
    }

    override fun addOnForegroundActivityChangedListener(listener: ForegroundActivityListener) {
        foregroundListeners.add(listener)
    }

    override fun removeOnForegroundActivityChangedListener(listener: ForegroundActivityListener) {
        foregroundListeners.remove(listener)
    }

    override fun onActivityResumed(activity: Activity) = setForegroundActivity(activity)

    /**
     * Clears only when the pausing activity is the current one, so a late pause leaves an activity
     * that has since resumed in place.
     */
    override fun onActivityPaused(activity: Activity) {
        if (foregroundActivityRef.get() === activity) setForegroundActivity(null)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}

/*
 * Turns Activity lifecycle callbacks into a debounced app-level pause state. An Activity pause
 * schedules a delayed message on a main-thread Handler, and any Activity resume cancels it; only a
 * timeout that actually fires flips the inherited paused flag and notifies listeners. Resuming
 * after a real pause flips the flag back and notifies listeners again. For example, with
 * pauseDelayMs 1000, switching from one Activity to another within 300 ms removes the message
 * before it fires, so listeners see nothing.
 */
package com.fyber.fairbid;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.internal.Logger;

import java.util.Iterator;
import java.util.Locale;

/**
 * A PauseSignal implementation that listens to the Activity lifecycle
 * and pauses itself when no Activity has been resumed within the given delay.
 *
 * It MUST be registered by calling {@link Application#registerActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks)}.
 */
public class ActivityPauseSignal extends PauseSignal implements Application.ActivityLifecycleCallbacks {

    private static final int MSG_PAUSE_TIMEOUT_REACHED = 123;

    public final int pauseDelayMs;

    public final Handler handler;

    public ActivityPauseSignal(int pauseDelayMs, String identifier) {
        super(identifier);
        this.pauseDelayMs = pauseDelayMs;
        // Bound to the main looper, so handlePauseTimeout and the listeners' onPause calls run on
        // the main thread.
        this.handler = new Handler(Looper.getMainLooper(), this::handlePauseTimeout);
    }

    private boolean handlePauseTimeout(Message message) {
        if (message.what == MSG_PAUSE_TIMEOUT_REACHED) {
            // Only a false-to-true transition of the flag lets listeners be notified.
            if (paused.compareAndSet(false, true)) {
                Logger.info(String.format(Locale.ENGLISH, "PauseSignal \"%s\" is pausing...", name));
                long now = System.currentTimeMillis();
                pauseStartTime = now;
                lastStateChangeTime = now;
                Iterator iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    ((PauseSignal.PauseListener) iterator.next()).onPause(this);
                }
            }
            // Returning true marks the message as handled; other what codes return false and get
            // default Handler handling.
            return true;
        }

        return false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // no-op
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // no-op
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Cancels any pending timeout first, so a resume inside the delay window never lets the
        // pause fire.
        handler.removeMessages(MSG_PAUSE_TIMEOUT_REACHED);

        if (paused.compareAndSet(true, false)) {
            lastStateChangeTime = System.currentTimeMillis();
            long pausedDuration;
            if (paused.get()) {
                pausedDuration = System.currentTimeMillis() - pauseStartTime;
            } else {
                pausedDuration = lastStateChangeTime - pauseStartTime;
            }
            Logger.info(String.format(Locale.ENGLISH, "PauseSignal \"%s\" is resuming after %dms", name, pausedDuration));
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                ((PauseSignal.PauseListener) iterator.next()).onResume(this);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Schedules at most one timeout, and skips it when one is already pending or the signal is
        // already paused.
        if (!handler.hasMessages(MSG_PAUSE_TIMEOUT_REACHED) && !paused.get()) {
            handler.sendEmptyMessageDelayed(MSG_PAUSE_TIMEOUT_REACHED, pauseDelayMs);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // no-op
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // no-op
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // no-op
    }
}

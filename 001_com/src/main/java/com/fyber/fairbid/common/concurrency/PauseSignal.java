/*
 * A named on/off signal for the app going to the background and coming back: it records when it
 * paused and last changed, and tells its listeners on each pause and resume.
 */
package com.fyber.fairbid.common.concurrency;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PauseSignal {
    public interface PauseListener {
        void onPause(PauseSignal pauseSignal);

        void onResume(PauseSignal pauseSignal);
    }

    public final String name;
    public final AtomicBoolean paused = new AtomicBoolean(false);
    public volatile long pauseStartTime;
    public volatile long lastStateChangeTime;
    public final Collection<PauseListener> listeners = new CopyOnWriteArrayList<>();

    protected PauseSignal(String name) {
        this.name = name;
    }
}

/*
 * What a network's ad reports while it is shown: display results, clicks, the ad being displayed,
 * the billable impression, the reward and the close, and which of its activities started.
 */
package com.fyber.fairbid.common.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.ActivityProvider;

import java.util.List;

public class AdDisplay {
    public final EventStream<DisplayResult> displayEventStream = EventStream.create();
    public final EventStream<Boolean> clickEventStream = EventStream.create();
    public final SettableFuture<Boolean> adDisplayedListener = SettableFuture.create();
    public final SettableFuture<Boolean> billableImpressionListener = SettableFuture.create();
    public final SettableFuture<Boolean> rewardListener = SettableFuture.create();
    public final SettableFuture<Boolean> closeListener = SettableFuture.create();
    public final SettableFuture<String> activityStarted = SettableFuture.create();

    private final boolean supportsBillableImpressionCallback;
    private boolean waitingForActivity;

    public static class Builder {
        private boolean supportsBillableImpressionCallback;

        public Builder supportsBillableImpressionCallback(boolean supported) {
            this.supportsBillableImpressionCallback = supported;
            return this;
        }

        public AdDisplay build() {
            return new AdDisplay(this);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    protected AdDisplay(Builder builder) {
        this.supportsBillableImpressionCallback = builder.supportsBillableImpressionCallback;
        // A success shows the ad; any error but a timeout, after which a success may still come, fails it.
        // A banner's view is shown when its container attaches it, which sets the flag there.
        displayEventStream.addListener(result -> {
            if (!result.isBannerResult() && !result.wasBannerDestroyed && (result.isSuccess() || result.error.errorType != DisplayResult.ErrorType.TIMEOUT)) {
                adDisplayedListener.set(result.isSuccess());
            }
        }, Runnable::run);
    }

    public boolean supportsBillableImpressionCallback() {
        return supportsBillableImpressionCallback;
    }

    public boolean isWaitingForActivity() {
        return waitingForActivity;
    }

    public void setWaitingForActivity(boolean waitingForActivity) {
        this.waitingForActivity = waitingForActivity;
    }

    /**
     * Completes with true once the ad is displayed, with false once it failed to display.
     */
    public SettableFuture<Boolean> showResultFuture() {
        SettableFuture<Boolean> result = SettableFuture.create();
        displayEventStream.getFirstEventFuture().addListener(
                (displayResult, error) -> result.set(displayResult != null && displayResult.isSuccess()),
                Runnable::run);
        return result;
    }

    /**
     * Sets activityStarted to the class name of the first of the given activities that starts.
     */
    public void listenForActivities(List<String> activities, ActivityProvider activityProvider) {
        Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                String name = activity.getClass().getName();
                if (activities.contains(name) && activityStarted.set(name)) {
                    activityProvider.removeActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
        activityProvider.addActivityLifecycleCallbacks(callbacks);
        activityStarted.addListener((name, error) -> activityProvider.removeActivityLifecycleCallbacks(callbacks), Runnable::run);
        closeListener.addListener((closed, error) -> activityProvider.removeActivityLifecycleCallbacks(callbacks), Runnable::run);
        adDisplayedListener.addListener((displayed, error) -> {
            if (!Boolean.TRUE.equals(displayed)) {
                activityProvider.removeActivityLifecycleCallbacks(callbacks);
            }
        }, Runnable::run);
    }
}

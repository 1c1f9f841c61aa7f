/*
 * Checks that fifteen SDK dependencies are present before they are used, pairing each value with
 * the name to report if it is missing. Each check hands off to the Kotlin runtime, which throws on
 * a null value and puts the given name in the message. A normal return therefore means none of the
 * fifteen values is null.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.internal.utils.DeviceUtils
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.analytics.IAdImageReporter
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import kotlin.jvm.internal.Intrinsics

/**
 * Null checks for the SDK's dependencies; each value is reported under the parameter name passed after it.
 */
internal object DependencyChecks {

    /**
     * Arguments come in value-then-name pairs. The name only builds the error message, so a wrong
     * or swapped name gives a misleading report rather than a different check.
     */
    @JvmStatic
    fun requireNonNullDependencies(
        context: Context?,
        contextName: String?,
        activityProvider: ActivityProvider?,
        activityProviderName: String?,
        clockHelper: Utils.ClockHelper?,
        clockHelperName: String?,
        fetchResultFactory: FetchResult.Factory?,
        fetchResultFactoryName: String?,
        adImageReporter: IAdImageReporter?,
        adImageReporterName: String?,
        screenUtils: ScreenUtils?,
        screenUtilsName: String?,
        backgroundExecutor: ScheduledExecutorService?,
        backgroundExecutorName: String?,
        uiThreadExecutor: ExecutorService?,
        uiThreadExecutorName: String?,
        locationProviderFactory: LocationProvider?,
        locationProviderFactoryName: String?,
        base64Wrapper: Utils?,
        base64WrapperName: String?,
        deviceUtils: DeviceUtils?,
        deviceUtilsName: String?,
        listenerHandler: FairBidListenerHandler?,
        listenerHandlerName: String?,
        placementsHandler: IPlacementsHandler?,
        placementsHandlerName: String?,
        onScreenAdTracker: OnScreenAdTracker?,
        onScreenAdTrackerName: String?,
        user: IUser?,
        userName: String?
    ) {
        // Checks run top to bottom and stop at the first null. If both context and user are null,
        // only the context name is reported, so reordering these lines changes which missing
        // dependency is named.
        Intrinsics.checkNotNullParameter(context, contextName)
        Intrinsics.checkNotNullParameter(activityProvider, activityProviderName)
        Intrinsics.checkNotNullParameter(clockHelper, clockHelperName)
        Intrinsics.checkNotNullParameter(fetchResultFactory, fetchResultFactoryName)
        Intrinsics.checkNotNullParameter(adImageReporter, adImageReporterName)
        Intrinsics.checkNotNullParameter(screenUtils, screenUtilsName)
        // Both executors are checked only for presence; nothing here looks at whether they are
        // shut down or which thread they use.
        Intrinsics.checkNotNullParameter(backgroundExecutor, backgroundExecutorName)
        Intrinsics.checkNotNullParameter(uiThreadExecutor, uiThreadExecutorName)
        Intrinsics.checkNotNullParameter(locationProviderFactory, locationProviderFactoryName)
        Intrinsics.checkNotNullParameter(base64Wrapper, base64WrapperName)
        Intrinsics.checkNotNullParameter(deviceUtils, deviceUtilsName)
        Intrinsics.checkNotNullParameter(listenerHandler, listenerHandlerName)
        Intrinsics.checkNotNullParameter(placementsHandler, placementsHandlerName)
        Intrinsics.checkNotNullParameter(onScreenAdTracker, onScreenAdTrackerName)
        // Returns nothing and keeps no state. The dependencies are not stored, so callers keep
        // their own references after the checks pass.
        Intrinsics.checkNotNullParameter(user, userName)
    }
}

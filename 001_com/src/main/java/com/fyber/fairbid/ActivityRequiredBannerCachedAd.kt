/*
 * Combines an activity-requiring cached ad with `ActivityAwareAd` for banners, passing the
 * display, activity provider and scheduler straight through to the parent constructor.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.mediation.abstr.ActivityRequiredCachedAd
import java.util.concurrent.ScheduledExecutorService

abstract class ActivityRequiredBannerCachedAd (
    adDisplay: AdDisplay,
    activityProvider: ActivityProvider,
    executorService: ScheduledExecutorService
) : ActivityRequiredCachedAd(adDisplay, activityProvider, executorService), ActivityAwareAd

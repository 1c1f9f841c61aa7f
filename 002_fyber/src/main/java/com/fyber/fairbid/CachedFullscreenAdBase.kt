package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.mediation.abstr.ActivityRequiredCachedAd
import com.fyber.fairbid.internal.ActivityProvider

import java.util.concurrent.ScheduledExecutorService

/**
 * Adds no members. It joins ActivityRequiredCachedAd's constructor state with the CachedAd3 type.
 */
abstract class CachedFullscreenAdBase(
  adDisplay: AdDisplay,
  activityProvider: ActivityProvider,
  executorService: ScheduledExecutorService
) : ActivityRequiredCachedAd(adDisplay, activityProvider, executorService), CachedAd3

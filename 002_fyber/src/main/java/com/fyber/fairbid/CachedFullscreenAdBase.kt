package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.ActivityProvider

import java.util.concurrent.ScheduledExecutorService

/**
 * Adds no members. It joins AbstractCachedAd's constructor state with the CachedAd3 type.
 */
abstract class CachedFullscreenAdBase(
  adDisplay: AdDisplay,
  activityProvider: ActivityProvider,
  executorService: ScheduledExecutorService
) : AbstractCachedAd(adDisplay, activityProvider, executorService), CachedAd3

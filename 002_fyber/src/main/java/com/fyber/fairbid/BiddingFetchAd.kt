/*
 * Adapts BidLoadHandler for rewarded bids. It passes the shared fetch future, executors, context,
 * provider, availability wrapper and price lookup up to the base class, wrapping fetchOptions in a
 * FetchOptionsAdapter. It supplies an AmazonRewardedAdapter per bid, which also gets this class's
 * scheduled executorService.
 */
package com.fyber.fairbid

import android.content.Context

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

class BiddingFetchAd(
  fetchResultFuture: SettableFuture<DisplayableFetchResult>,
  uiThreadExecutorService: ExecutorService,
  context: Context,
  activityProvider: ActivityProvider,
  apsApiWrapper: AdAvailability,
  fetchOptions: FetchOptions,
  val executorService: ScheduledExecutorService,
  decodePricePoint: AmazonPricePointLookup
) : BidLoadHandler(
  fetchResultFuture,
  uiThreadExecutorService,
  context,
  activityProvider,
  apsApiWrapper,
  decodePricePoint,
  FetchOptionsAdapter(fetchOptions)
) {
  /**
   * Builds the adapter for one bid from its relative price and bid info. The adapter shares the
   * handler's fetchResultFuture and uiExecutor and gets its own display from AdDisplayFactory.
   */
  override fun createAdAdapter(relativePrice: Double, bidInfo: String) =
    AmazonRewardedAdapter(
      relativePrice, bidInfo,
      fetchResultFuture,
      uiExecutor,
      context, activityProvider, apsApiWrapper, executorService,
      AdDisplayFactory.create("newBuilder().build()")
    )
}

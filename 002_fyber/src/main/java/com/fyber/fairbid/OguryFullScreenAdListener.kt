/*
 * Connects Ogury's callbacks to one cached ad. A load completes the fetch future with that ad,
 * while display, click, close and impression callbacks are forwarded to the ad and its display
 * event stream. The adLoaded flag is the only state: it keeps repeated loads from setting the
 * fetch result again. It also decides whether an error becomes a show error on the display stream
 * or a fetch failure on the future. Subclasses can extend the listener, but every callback here is
 * final.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.ogury.core.OguryError
import com.ogury.ed.OguryAdImpressionListener
import com.ogury.ed.OguryAdListener
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Listener for Ogury full-screen ads.
 */
internal open class OguryFullScreenAdListener<Ad : BaseCachedAd4>(
        private val fetchResult: SettableFuture<DisplayableFetchResult>,
        private val oguryCachedAd: Ad
): OguryAdListener, OguryAdImpressionListener {

    /**
     * Set once by the first load and never reset, so every error after that point is treated as a
     * display error.
     */
    private val adLoaded: AtomicBoolean = AtomicBoolean(false)

    final override fun onAdLoaded() {
        // Only the first onAdLoaded completes the fetch future. Repeated calls are ignored without
        // logging.
        if (adLoaded.compareAndSet(false, true)) {
            Logger.debug("OguryFullScreenAdListener - onAdLoaded")
            fetchResult.set(DisplayableFetchResult(oguryCachedAd))
        }
    }

    /**
     * Nothing guards this callback, so each call sends another SUCCESS event.
     */
    final override fun onAdDisplayed() {
        oguryCachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    final override fun onAdClicked() {
        oguryCachedAd.onClick()
    }

    final override fun onAdClosed() {
        oguryCachedAd.onClose()
    }

    final override fun onAdError(error: OguryError) {
        // After a successful load, the error code selects a display error type. Every branch
        // prefers the SDK's message and falls back to fixed text only when that message is null.
        if (adLoaded.get()) {
            oguryCachedAd.adDisplay.displayEventStream
                    .sendEvent(
                            DisplayResult(
                                    when (error?.errorCode) {
                                        null -> {
                                            DisplayResult.Error(
                                                DisplayResult.ErrorType.INTERNAL_ERROR,
                                                "Some unknown error occurred",
                                                null
                                            )
                                        }
                                        0 -> {
                                            DisplayResult.Error(
                                                DisplayResult.ErrorType.INTERNAL_ERROR,
                                                error.message ?: "No Internet connection",
                                                null
                                            )
                                        }
                                        // Example: code 2003 with a null message becomes
                                        // AD_EXPIRED, carrying the fixed text about showing within
                                        // 4 hours.
                                        2003 -> {
                                            DisplayResult.Error(
                                                DisplayResult.ErrorType.AD_EXPIRED,
                                                error.message ?: "The loaded ad is expired. You must call the show method within 4 hours after the load.",
                                                null
                                            )
                                        }
                                        2005 -> {
                                            DisplayResult.Error(
                                                DisplayResult.ErrorType.NOT_READY,
                                                error.message ?: "Another ad is already displayed on the screen.",
                                                null
                                            )
                                        }
                                        2007 -> {
                                            DisplayResult.Error(
                                                DisplayResult.ErrorType.APP_NOT_FOREGROUND,
                                                error.message ?: "You tried to show an ad while the application was in background. Make sure to only call the show method when the application is visible to the user.",
                                                null
                                            )
                                        }
                                        else -> {
                                            // Any code not listed above, including undocumented
                                            // ones, is reported as INTERNAL_ERROR.
                                            DisplayResult.Error(
                                                DisplayResult.ErrorType.INTERNAL_ERROR,
                                                error.message ?: "Some unknown error occurred.",
                                                null
                                            )
                                        }
                                    }
                            )
                    )
            Logger.debug("OguryFullScreenAdListener - onShowError")
            return
        }

        // Before any load, a null error or codes 2001, 2008 and 2009 complete the fetch as
        // NO_FILL, using the SDK message or "No fill".
        if (error == null ||
            error.errorCode == 2001 ||
            error.errorCode == 2008 ||
            error.errorCode == 2009
        ) {
            fetchResult.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.NO_FILL,
                            error.message ?: "No fill"
                        )
                    )
            )
            Logger.debug("OguryFullScreenAdListener - isNoFill")
        } else {
            // Other pre-load codes map to request failures. For example, 0 becomes NETWORK_ERROR,
            // 2002, 2005 and 2007 become INTERNAL, 2003 becomes UNAVAILABLE, 2004 and 2006 become
            // ADAPTER_NOT_STARTED, and anything else becomes UNKNOWN.
            fetchResult.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            when (error?.errorCode) {
                                null -> {
                                    RequestFailure.UNKNOWN
                                }
                                0 -> {
                                    RequestFailure.NETWORK_ERROR
                                }
                                2001, 2008, 2009 -> {
                                    RequestFailure.NO_FILL
                                }
                                2002, 2005, 2007 -> {
                                    RequestFailure.INTERNAL
                                }
                                2003 -> {
                                    RequestFailure.UNAVAILABLE
                                }
                                2004, 2006 -> {
                                    RequestFailure.ADAPTER_NOT_STARTED
                                }
                                else -> {
                                    RequestFailure.UNKNOWN
                                }
                            },
                            error?.message ?: "Unknown error"
                        )
                    )
            )
            Logger.debug("OguryFullScreenAdListener - Unknown")
        }
    }

    /**
     * Ogury's impression callback is what marks the cached ad's billable impression.
     */
    final override fun onAdImpression() {
        oguryCachedAd.markBillableImpression()
    }
}

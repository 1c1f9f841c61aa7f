/*
 * The outcome of showing an ad: success (with the banner for a banner), or an error with its type,
 * message and request failure.
 */
package com.fyber.fairbid.common.lifecycle

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.banner.BannerWrapper

/**
 * Private so results come only from the public constructors and constants; none of them sets both
 * bannerWrapper and error, and SUCCESS and BANNER_DESTROYED set neither.
 */
open class DisplayResult private constructor(
    @JvmField val bannerWrapper: BannerWrapper?,
    @JvmField val error: Error?,
    @JvmField val wasBannerDestroyed: Boolean
) {
    enum class ErrorType {
        INTERNAL_ERROR, NOT_READY, TIMEOUT, REQUEST_ERROR, AD_EXPIRED, APP_NOT_FOREGROUND, AD_REUSED
    }

    class Error(
        @JvmField val errorType: ErrorType,
        @JvmField val errorMessage: String?,
        @JvmField val requestFailure: RequestFailure?
    ) {
        override fun toString(): String = "Error{type=$errorType, message='$errorMessage', failure=$requestFailure}"
    }

    /**
     * A banner success: isBannerResult is true, so AdDisplay's display listener never sets
     * adDisplayedListener from it.
     */
    constructor(bannerWrapper: BannerWrapper) : this(bannerWrapper, null, false)

    constructor(error: Error) : this(null, error, false)

    /**
     * The display did not finish within timeoutSeconds.
     */
    constructor(timeoutSeconds: Int) : this(
        null, Error(ErrorType.TIMEOUT, "The ad was not shown within $timeoutSeconds seconds", RequestFailure.TIMEOUT), false
    )

    /**
     * True for SUCCESS, every banner success and BANNER_DESTROYED alike, as none of them carries
     * an error; wasBannerDestroyed tells the last one apart.
     */
    val isSuccess: Boolean get() = error == null

    val errorMessage: String? get() = error?.errorMessage

    val fetchFailure: RequestFailure? get() = error?.requestFailure

    open fun isBannerResult(): Boolean = bannerWrapper != null

    /**
     * A banner success prints the same as SUCCESS.
     */
    override fun toString(): String = if (isSuccess) "DisplayResult{success}" else "DisplayResult{$error}"

    companion object {
        @JvmField
        val SUCCESS = DisplayResult(null, null, false)
        @JvmField
        val NOT_READY = DisplayResult(Error(ErrorType.NOT_READY, "The ad is not ready", RequestFailure.UNAVAILABLE))
        @JvmField
        val EXPIRED = DisplayResult(Error(ErrorType.AD_EXPIRED, "The ad has expired", RequestFailure.UNAVAILABLE))
        /**
         * Shares the NOT_READY type, so only its message tells it apart from NOT_READY when code
         * matches on errorType.
         */
        @JvmField
        val CONCURRENT_FS_AD_ON_SCREEN =
            DisplayResult(Error(ErrorType.NOT_READY, "Another full screen ad is already on screen", RequestFailure.UNAVAILABLE))
        /**
         * Counts as a success since it has no error, yet AdDisplay skips it through
         * wasBannerDestroyed.
         */
        @JvmField
        val BANNER_DESTROYED = DisplayResult(null, null, true)
    }
}

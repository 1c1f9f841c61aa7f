package com.fyber.fairbid.ads.banner

import com.fyber.fairbid.ads.RequestFailure

/**
 * The banner failure details.
 *
 * @property errorMessage a brief description of the error
 * @property failure classification of the error as a [RequestFailure]
 */
data class BannerError(val errorMessage: String?, val failure: RequestFailure?)

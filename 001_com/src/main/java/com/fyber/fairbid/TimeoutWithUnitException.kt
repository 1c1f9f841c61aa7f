/*
 * Carries a timeout's length and unit alongside the TimeoutException message.
 */
package com.fyber.fairbid

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class TimeoutWithUnitException(
    val timeout: Long,
    val unit: TimeUnit,
    message: String
) : TimeoutException(message)

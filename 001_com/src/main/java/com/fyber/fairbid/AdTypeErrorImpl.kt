/*
 * An ad type error with a fixed message that is never retryable.
 */
package com.fyber.fairbid

class AdTypeErrorImpl(private val errorMessage: String) : AdTypeError {

    override val message: String
        get() = errorMessage

    override val isRetryable: Boolean
        get() = false
}

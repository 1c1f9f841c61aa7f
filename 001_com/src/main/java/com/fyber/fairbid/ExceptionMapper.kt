/*
 * Turns the failure of an auction HTTP call into the exception the auction result is failed with:
 * the HTTP callback wraps the specific failure, which is unwrapped here.
 */
package com.fyber.fairbid

object ExceptionMapper {
    fun map(throwable: Throwable): Throwable = throwable.cause ?: throwable
}

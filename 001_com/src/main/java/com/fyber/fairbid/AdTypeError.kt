/*
 * An error about the ad type of an auction answer: its message and whether asking again may help.
 */
package com.fyber.fairbid

interface AdTypeError {
    val message: String
    val isRetryable: Boolean
}

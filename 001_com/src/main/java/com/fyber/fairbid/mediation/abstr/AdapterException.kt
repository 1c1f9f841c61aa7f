/*
 * Exception carrying an AdapterErrorCode; the message defaults to that code's default message.
 */
package com.fyber.fairbid.mediation.abstr

import com.fyber.fairbid.AdapterErrorCode

class AdapterException @JvmOverloads constructor(
    val reason: AdapterErrorCode, override val message: String = reason.defaultMessage
) : Exception(message)

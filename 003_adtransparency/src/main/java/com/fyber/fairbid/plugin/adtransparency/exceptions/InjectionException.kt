/*
 * Unchecked exception for failed injection, keeping an optional underlying cause.
 */
package com.fyber.fairbid.plugin.adtransparency.exceptions

class InjectionException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

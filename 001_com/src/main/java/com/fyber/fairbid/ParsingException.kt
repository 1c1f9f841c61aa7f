/*
 * Thrown by a response handler when the body of an HTTP response cannot be parsed into the type
 * the handler produces; HttpConnection turns it into the response's error message.
 */
package com.fyber.fairbid

class ParsingException(message: String?, cause: Throwable? = null) : Exception(message, cause)

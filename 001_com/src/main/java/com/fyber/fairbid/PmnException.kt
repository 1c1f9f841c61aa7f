/*
 * Adapter exception that always carries FallbackReason.PMN along with its message.
 */
package com.fyber.fairbid

class PmnException(message: String): AdapterException2(message, FallbackReason.PMN)

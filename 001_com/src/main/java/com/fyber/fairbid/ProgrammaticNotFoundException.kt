/*
 * Thrown when an auction's programmatic winner matches none of the programmatic networks the
 * request was sent with.
 */
package com.fyber.fairbid

class ProgrammaticNotFoundException :
    AdapterException2("No programmatic network matches the auction response", FallbackReason.PMN)

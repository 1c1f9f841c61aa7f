/*
 * Which demand answered an auction, from the response's X-IA-Ad-Type header: the exchange (DTX),
 * a programmatic network (PMN), a tracked third-party network (TMN), or an unknown type.
 */
package com.fyber.fairbid

enum class DemandSourceType {
    DTX,
    PMN,
    TMN,
    UNKNOWN
}

/*
 * Why an interceptor could not hand over the metadata of a shown ad. The reporters pass the reason
 * on in the missing-metadata analytics event; the shared instances cover the cases they tell apart:
 * the ad was not intercepted, the wait for it timed out, its metadata could not be parsed, or
 * something else went wrong.
 */
package com.fyber.fairbid.adtransparency.common

class MissingMetadataException(val reason: MissingMetadataReason) : Exception("Missing ad metadata: $reason") {

    enum class MissingMetadataReason {
        AD_NOT_INTERCEPTED,
        METADATA_READ_TIMEOUT,
        METADATA_PARSING_ERROR,
        UNKNOWN
    }

    companion object {
        val adNotInterceptedException = MissingMetadataException(MissingMetadataReason.AD_NOT_INTERCEPTED)
        val metadataReadTimeoutException = MissingMetadataException(MissingMetadataReason.METADATA_READ_TIMEOUT)
        val metadataParsingException = MissingMetadataException(MissingMetadataReason.METADATA_PARSING_ERROR)
        val unknownException = MissingMetadataException(MissingMetadataReason.UNKNOWN)
    }
}

/*
 * Where a network's GDPR consent came from: the publisher through the API, the vendor consents
 * of the stored IAB TC string, the stored additional consent string, or nowhere.
 */
package com.fyber.fairbid

enum class ConsentSource {
    IAB_TCF_TCString,
    IAB_TCF_AddtlString,
    Publisher,
    None
}

/*
 * Lists five reasons a loss notification can carry, starting with Unknown.
 */
package com.fyber.fairbid.ads

public enum class LossNotificationReason {
    Unknown,
    LostOnPrice,
    ImpressionOpportunityExpired,
    FilteredAdvertiser,
    FilteredNetwork
}

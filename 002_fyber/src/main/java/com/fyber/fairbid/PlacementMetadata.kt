/*
 * Holds the identifying details of one ad placement instance for a network, with value equality
 * over every field except data, so two instances that differ only in their data compare and hash
 * alike.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.sdk.placements.Placement

class PlacementMetadata(
    @JvmField val networkName: String,
    @JvmField val instanceId: String,
    @JvmField val type: Constants.AdType,
    @JvmField val placement: Placement,
    @JvmField val adUnit: AdUnit,
    @JvmField val id: Int,
    @JvmField val data: Map<String, Any>
) {

    override fun toString(): String {
        return "TPNPlacementMetadata{networkName=$networkName, instanceId='$instanceId', type=$type, " +
            "placement=$placement, adUnit=$adUnit, id=$id, data=$data}"
    }

    // data is intentionally left out of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // The exact runtime class is required, so a subclass instance never equals a base instance
        // even when all fields match.
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        other as PlacementMetadata
        if (networkName != other.networkName) {
            return false
        }
        if (instanceId != other.instanceId) {
            return false
        }
        if (type != other.type) {
            return false
        }
        if (placement != other.placement) {
            return false
        }
        if (adUnit != other.adUnit) {
            return false
        }
        return id == other.id
    }

    override fun hashCode(): Int {
        // data is omitted here too, which keeps hash codes consistent with equals; the seed is
        // instanceId, which is then folded in again like the other fields.
        var result = instanceId.hashCode()
        result = 31 * result + networkName.hashCode()
        result = 31 * result + instanceId.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + placement.hashCode()
        result = 31 * result + adUnit.hashCode()
        result = 31 * result + id.hashCode()
        return result
    }
}

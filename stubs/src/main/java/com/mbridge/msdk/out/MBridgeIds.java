/* Stand-in for the Mintegral SDK's MBridgeIds (ad SDK): the placement and unit ids a callback reports. */
package com.mbridge.msdk.out;

public class MBridgeIds {
    private final String placementId;
    private final String unitId;

    public MBridgeIds(String placementId, String unitId) {
        this.placementId = placementId;
        this.unitId = unitId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getUnitId() {
        return unitId;
    }

    @Override
    public String toString() {
        return "MBridgeIds{placementId=" + placementId + ", unitId=" + unitId + "}";
    }
}

/* Stand-in for the Verve HyBid SDK's ImpressionTrackingMethod (ad SDK); only the members this project calls. */
package net.pubnative.lite.sdk.models;

public enum ImpressionTrackingMethod {
    AD_VIEWABLE
}

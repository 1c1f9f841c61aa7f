/* Stand-in for the Verve HyBid SDK's AudioState (ad SDK); only the members this project calls. */
package net.pubnative.lite.sdk.vpaid.enums;

public enum AudioState {
    MUTED, ON
}

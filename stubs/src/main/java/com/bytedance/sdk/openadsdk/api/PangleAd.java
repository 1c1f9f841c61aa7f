/* Stand-in for the Pangle SDK's PangleAd (ad SDK): the common type of the loaded ads. */
package com.bytedance.sdk.openadsdk.api;

public interface PangleAd {
}

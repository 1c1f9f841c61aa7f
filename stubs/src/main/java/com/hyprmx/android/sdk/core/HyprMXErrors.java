/* Stand-in for the HyprMX SDK's HyprMXErrors (ad SDK); only the members this project calls. */
package com.hyprmx.android.sdk.core;

public enum HyprMXErrors {
    NO_FILL, DISPLAY_ERROR, AD_SIZE_NOT_SET, SDK_NOT_INITIALIZED, PLACEMENT_DOES_NOT_EXIST, PLACEMENT_NAME_NOT_SET,
    INVALID_BANNER_PLACEMENT_NAME, AD_FAILED_TO_RENDER
}

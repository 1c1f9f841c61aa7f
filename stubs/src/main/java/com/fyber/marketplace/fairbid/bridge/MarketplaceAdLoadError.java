/* Stand-in for the Marketplace bridge's MarketplaceAdLoadError (the maker's Marketplace SDK); only the members this project calls.
 * The constant set is exactly the one the 3.68.1 error mapper matches (an exhaustive `when`). */
package com.fyber.marketplace.fairbid.bridge;

public enum MarketplaceAdLoadError {
    MISSING_ADM("The auction response has no ad markup"),
    IMAGE_DOWNLOAD_FAILED("An image of the ad could not be downloaded"),
    UNSUPPORTED_PLACEMENT_TYPE("The placement type is not supported"),
    DSP_HOST_MISSING("The DSP host is missing"),
    WEBVIEW_RENDERING_FAILED("The ad markup could not be rendered"),
    UNKNOWN("Unknown error"),
    BANNER_VIDEO_AD_NOT_SUPPORTED("Video ads are not supported in banners");

    private final String errorMessage;

    MarketplaceAdLoadError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

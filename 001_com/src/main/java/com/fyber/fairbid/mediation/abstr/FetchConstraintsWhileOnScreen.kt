/*
 * Whether an adapter may request an ad (or a bidding token) while an ad of its own is on screen:
 * NONE allows it always, ANY checks every ad type against what is on screen, BANNER_ONLY checks
 * only banner requests and FULLSCREEN_ONLY only full-screen ones.
 */
package com.fyber.fairbid.mediation.abstr

enum class FetchConstraintsWhileOnScreen {
    NONE,
    ANY,
    BANNER_ONLY,
    FULLSCREEN_ONLY;

    companion object {
        @JvmField
        val ALL = ANY

        @JvmField
        val BANNER_INSTANCE = BANNER_ONLY
    }
}

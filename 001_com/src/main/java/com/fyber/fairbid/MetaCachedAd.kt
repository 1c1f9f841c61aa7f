/*
 * Base of Meta's full-screen cached ads, the interstitial and the rewarded video: each shows its own
 * loaded Meta ad and reports whether it is still loaded.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.abstr.CachedAd

abstract class MetaCachedAd : CachedAd

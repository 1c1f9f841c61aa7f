/*
 * Base of a cached rewarded video that shows itself through its network's video handler.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.abstr.CachedAd

abstract class CachedRewardedAd : CachedAd

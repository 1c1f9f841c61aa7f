/*
 * Fully qualified Pangle class names, visible only within this file.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

/**
 * One of two class names under the core model package.
 */
private const val PANGLE_AD_METADATA_CLASS_P = "com.bytedance.sdk.openadsdk.core.model.p"

private const val PANGLE_AD_METADATA_CLASS_A = "com.bytedance.sdk.openadsdk.core.model.a"

/**
 * The rewarded and interstitial ad classes share the reward component package.
 */
private const val PANGLE_REWARDED_AD = "com.bytedance.sdk.openadsdk.component.reward.h"

private const val PANGLE_INTERSTITIAL_AD = "com.bytedance.sdk.openadsdk.component.reward.f"

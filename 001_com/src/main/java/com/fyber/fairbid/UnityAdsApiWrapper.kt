/*
 * What the Unity Ads adapter is given to reach the SDK through; the same stateless holder as
 * NoOpHolder, since the adapter calls the SDK's static API directly.
 */
package com.fyber.fairbid

typealias UnityAdsApiWrapper = NoOpHolder

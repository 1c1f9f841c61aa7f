/*
 * The settings of one ad unit, read by key; a missing setting is asked of the SDK configuration of
 * the ad unit's ad type.
 */
package com.fyber.fairbid

class AdUnitDefaults : ParameterStore()

/*
 * What the SDK's components know the mediation manager as; they cast it to MediationManager to
 * request placements.
 */
package com.fyber.fairbid

interface MediationProvider

/*
 * The adapter disabled reason under the package name some adapters import it from.
 */
package com.fyber.fairbid

typealias AdapterDisabledReason = com.fyber.fairbid.mediation.AdapterDisabledReason

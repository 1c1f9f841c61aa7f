/*
 * Why a network adapter failed to start, under its 3.54.0 name.
 */
package com.fyber.fairbid

typealias StartFailureReason = AdapterErrorCode

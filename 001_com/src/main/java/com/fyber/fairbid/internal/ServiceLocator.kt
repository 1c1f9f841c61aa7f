/*
 * The name some 3.68.1 callers give the SDK's service locator (ServiceLocator.instance...); it is
 * FairBidServiceLocator.
 */
package com.fyber.fairbid.internal

internal typealias ServiceLocator = FairBidServiceLocator

/*
 * The Amazon APS wrapper the Amazon loaders and adapters are handed: the member-less NoOpBridge.
 */
package com.fyber.fairbid

typealias ApsApiWrapper = NoOpBridge

/*
 * The banner factory an AppLovin banner is built with: the member-less EmptyShell.
 */
package com.fyber.fairbid

typealias AppLovinBannerFactory = EmptyShell

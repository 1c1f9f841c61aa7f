/*
 * The outcome of one integration check on the Test Suite network status screen: passed, passed
 * with a warning, or failed. A failed check disables the network's placement lists.
 */
package com.fyber.fairbid

@Suppress("EnumEntryName")
enum class AdStateType {
    ok,
    warning,
    failure
}

/*
 * The user's gender as the app declares it, with the code sent in configuration and auction
 * requests. UNKNOWN is the value when none was given and is not sent.
 */
package com.fyber.fairbid.user

enum class Gender(val code: String) {
    MALE("m"),
    FEMALE("f"),
    UNKNOWN("u")
}

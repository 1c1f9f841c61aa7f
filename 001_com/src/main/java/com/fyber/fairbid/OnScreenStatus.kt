/*
 * Where the tracked full-screen placement is in its show: a show was attempted, the ad is up and
 * its close is awaited, or nothing is on screen. statusName is the name reported with the
 * placement id.
 */
package com.fyber.fairbid

enum class OnScreenStatus(val statusName: String) {
    NOT_ON_SCREEN("not_on_screen"),
    SHOW_ATTEMPT("show_attempt"),
    WAITING_CLOSE("waiting_close")
}

/*
 * How the Test Suite was opened: by the app through the API, or from the "issues found" popup.
 * The value goes to the Test Suite activity as its opening method.
 */
package com.fyber.fairbid

enum class InvocationSource(val value: String) {
    API("api"),
    POPUP("popup")
}

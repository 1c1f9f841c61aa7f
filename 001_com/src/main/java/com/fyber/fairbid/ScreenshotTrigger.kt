/*
 * What made the SDK take an ad screenshot: the ad's impression or a click on it. triggerName is
 * the value the screenshot event reports as triggered_by.
 */
package com.fyber.fairbid

enum class ScreenshotTrigger(val triggerName: String) {
    IMPRESSION("impression"),
    CLICK("click")
}

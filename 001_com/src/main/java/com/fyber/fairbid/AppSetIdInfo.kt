/*
 * The app set id of the device and its scope ("app" or "developer").
 */
package com.fyber.fairbid

data class AppSetIdInfo(
    val identifier: String,
    val scope: String?
)

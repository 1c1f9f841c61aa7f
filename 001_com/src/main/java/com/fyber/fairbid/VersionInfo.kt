/*
 * Holds the app's version string exactly as the caller gives it.
 */
package com.fyber.fairbid

class VersionInfo(val appVersion: String)

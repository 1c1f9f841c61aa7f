/*
 * SDK-wide values every analytics event reports: the init timestamp the server gave the start
 * event, and whether the Soomla SDK is integrated in the app.
 */
package com.fyber.fairbid

interface DataHolder {
    /**
     * -1 until the server answered the start event.
     */
    val sdkInitTimestamp: Long
    val isSoomlaDetected: Boolean
}
